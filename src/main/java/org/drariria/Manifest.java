package org.drariria;

/**
 * Custom Manifest für zusätzlich notwendige Manifestpermissions.
 */
public final class Manifest
{
    /**
     * Lowercase nested name mirrors the platform Manifest.permission layout.
     */
    public static final class permission
    {
        /* Notwendig für Push */
        public static final java.lang.String C2D_MESSAGE = "org.drariria.permission.C2D_MESSAGE";
    }
}
