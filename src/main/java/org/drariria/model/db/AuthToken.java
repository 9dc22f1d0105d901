/*
 * Stores an auth token string and its expiry date in Realm.
 */
package org.drariria.model.db;

import io.realm.RealmObject;

import java.util.Date;

public class AuthToken extends RealmObject {
    private String token;
    /**
     * Unlike the serialized model's expireDate, this field is named expiryDate, so copying between
     * the two cannot rely on matching names.
     */
    private Date expiryDate;

    public String getToken() { return token; }

    public void setToken(String token) { this.token = token; }

    public Date getExpiryDate() { return expiryDate; }

    public void setExpiryDate(Date expiryDate) { this.expiryDate = expiryDate; }
}
