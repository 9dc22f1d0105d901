/*
 * Holds a serializable user record as the earlier app version stored it, read back by
 * AlarmStore.getUser and deleted by AlarmStore.clear. It carries the name, the auth token, the one
 * fire department and the push registrations, and all of them must deserialize for the read to
 * succeed.
 */
package org.drariria.model;

import java.io.Serializable;
import java.util.List;

/**
 * The signed-in user of the earlier app version with its one fire department.
 */
public class User implements Serializable {
    private final String id;
    private final String firstName;
    private final String lastName;
    /**
     * If this is null or fails to deserialize, AlarmStore.getUser gives null for the whole user.
     */
    private final AuthToken authToken;
    private final FireDepartment fireDepartment;
    /**
     * Despite the singular name this is a list; it is kept as passed and may be empty.
     */
    private final List<PushServiceRegistration> pushServiceRegistration;

    public User(String id, String firstName, String lastName, AuthToken authToken, FireDepartment fireDepartment,
            List<PushServiceRegistration> pushServiceRegistration) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.authToken = authToken;
        this.fireDepartment = fireDepartment;
        this.pushServiceRegistration = pushServiceRegistration;
    }

    public String getId() { return id; }

    public String getFirstName() { return firstName; }

    public String getLastName() { return lastName; }

    public AuthToken getAuthToken() { return authToken; }

    public FireDepartment getFireDepartment() { return fireDepartment; }

    public List<PushServiceRegistration> getPushServiceRegistration() { return pushServiceRegistration; }
}
