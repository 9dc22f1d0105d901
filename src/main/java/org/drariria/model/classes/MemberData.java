/*
 * Holds a member row from the server, with the member and user ids kept side by side.
 */
package org.drariria.model.classes;

/**
 * A member of an organization as the server lists it.
 */
public class MemberData {
    /**
     * memberId names the membership in one organization, while userId names the account, so one
     * userId can come with different memberIds in different organizations.
     */
    private final String memberId;
    private final String userId;
    private final String firstName;
    private final String lastName;
    private final String userName;
    private final String email;

    public MemberData(String memberId, String userId, String firstName, String lastName, String userName, String email) {
        this.memberId = memberId;
        this.userId = userId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.userName = userName;
        this.email = email;
    }

    public String getMemberId() { return memberId; }

    public String getUserId() { return userId; }

    public String getFirstName() { return firstName; }

    public String getLastName() { return lastName; }

    public String getUserName() { return userName; }

    public String getEmail() { return email; }
}
