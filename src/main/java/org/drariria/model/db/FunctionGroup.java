/*
 * Stores in Realm a function held by an alarmed member, with its name, its short code and the
 * colours used to draw it.
 */
package org.drariria.model.db;

import io.realm.RealmObject;

/**
 * A function of an alarmed member; the colours are as the server sends them (e.g. "#ff0000").
 */
public class FunctionGroup extends RealmObject {
    private String name;
    private String code;
    /**
     * Both colours stay as server strings; parsing them, for example "#ff0000", and handling a
     * null or bad value is left to the code that draws them.
     */
    private String backgroundColor;
    private String foregroundColor;

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getCode() { return code; }

    public void setCode(String code) { this.code = code; }

    public String getBackgroundColor() { return backgroundColor; }

    public void setBackgroundColor(String backgroundColor) { this.backgroundColor = backgroundColor; }

    public String getForegroundColor() { return foregroundColor; }

    public void setForegroundColor(String foregroundColor) { this.foregroundColor = foregroundColor; }
}
