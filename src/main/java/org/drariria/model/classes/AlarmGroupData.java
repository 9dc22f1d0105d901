/*
 * Holds the id and name of an alarm group as the server lists it.
 */
package org.drariria.model.classes;

public class AlarmGroupData {
    private final String id;
    private final String name;

    public AlarmGroupData(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() { return id; }

    public String getName() { return name; }
}
