/*
 * Stores in Realm one user's pending request to join an organization, with the name, user name and
 * email shown for it.
 */
package org.drariria.model.db;

import io.realm.RealmObject;

/**
 * A pending request of a user to join an organization.
 */
public class DepartmentJoinRequest extends RealmObject {
    private String id;
    private String firstName;
    private String lastName;
    private String username;
    private String email;

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getFirstName() { return firstName; }

    public void setFirstName(String firstName) { this.firstName = firstName; }

    public String getLastName() { return lastName; }

    public void setLastName(String lastName) { this.lastName = lastName; }

    public String getUsername() { return username; }

    public void setUsername(String username) { this.username = username; }

    public String getEmail() { return email; }

    public void setEmail(String email) { this.email = email; }
}
