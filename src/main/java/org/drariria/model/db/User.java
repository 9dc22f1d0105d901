/*
 * Realm-persisted account record keyed by user_id. It links names and contact fields to one
 * AuthToken and a list of Organizations, and also records which organization is current and
 * whether login has finished.
 */
package org.drariria.model.db;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class User extends RealmObject {
    private String member_id;
    private String username;
    private String email;
    private String firstName;
    private String lastName;
    private RealmList<Organization> organizations;
    private AuthToken authToken;
    @PrimaryKey
    private String user_id;
    /**
     * Set to 0 by the constructor, which matches the int default.
     */
    private int currentOrganizationIdx;
    /**
     * Boxed, so the column can hold null. isLoginCompleted treats null as false, so a user created
     * by MigrateUser, which never sets this field, reads as login not completed.
     */
    private Boolean loginCompleted;

    public User() {
        this.setCurrentOrganizationIdx(0);
    }

    public boolean isLoginCompleted() { return (this.loginCompleted != null && this.loginCompleted); }

    /**
     * The setter takes a primitive, so once it is called the field is never null again.
     */
    public void setLoginCompleted(boolean completed) { this.loginCompleted = completed; }

    public int getCurrentOrganizationIdx() { return currentOrganizationIdx; }

    public void setCurrentOrganizationIdx(int idx) { this.currentOrganizationIdx = idx; }

    public String getUserId() {
        return user_id;
    }

    public void setUserId(String user_id) {
        this.user_id = user_id;
    }

    public void setMemberId(String member_id) { this.member_id = member_id; }

    public String getMemberId() { return this.member_id; }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public RealmList<Organization> getOrganizations() {
        return organizations;
    }

    public void setOrganizations(RealmList<Organization> organizations) {
        this.organizations = organizations;
    }

    public AuthToken getAuthToken() {
        return authToken;
    }
    public void setAuthToken(AuthToken authToken) {
        this.authToken = authToken;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
