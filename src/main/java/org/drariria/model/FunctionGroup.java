/*
 * Holds a serializable function a member holds for an operation, with a name, a short code and the
 * two colours used to draw it.
 */
package org.drariria.model;

import java.io.Serializable;

public class FunctionGroup implements Serializable {
    private final String name;
    private final String code;
    /**
     * Both colours stay strings as received; nothing here parses or checks them, so a caller that
     * turns them into colours has to handle bad values.
     */
    private final String backgroundColor;
    private final String foregroundColor;

    public FunctionGroup(String name, String code, String backgroundColor, String foregroundColor) {
        this.name = name;
        this.code = code;
        this.backgroundColor = backgroundColor;
        this.foregroundColor = foregroundColor;
    }

    public String getName() { return name; }

    public String getCode() { return code; }

    public String getBackgroundColor() { return backgroundColor; }

    public String getForegroundColor() { return foregroundColor; }
}
