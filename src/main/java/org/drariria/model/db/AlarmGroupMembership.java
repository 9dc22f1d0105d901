/*
 * Stores an alarm group of an organization in Realm, with its id and name only.
 */
package org.drariria.model.db;

import io.realm.RealmObject;

/**
 * An alarm group of an organization.
 */
public class AlarmGroupMembership extends RealmObject {
    private String id;
    private String name;

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }
}
