/*
 * Holds the serializable id and name of the single fire department linked to the earlier version's
 * User.
 */
package org.drariria.model;

import java.io.Serializable;

public class FireDepartment implements Serializable {
    private final int id;
    private final String name;

    public FireDepartment(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() { return id; }

    public String getName() { return name; }
}
