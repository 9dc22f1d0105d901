/*
 * Throws IllegalArgumentException when the given argument is null.
 */
package org.drariria.util;

public class Ensure {
    public static void notNull(Object object) {
        if (object == null) {
            throw new IllegalArgumentException("Argument must not be null");
        }
    }
}
