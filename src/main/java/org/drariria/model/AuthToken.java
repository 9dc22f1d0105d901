/*
 * Holds a serializable token string and its expiry date, kept inside the earlier version's User.
 */
package org.drariria.model;

import java.io.Serializable;
import java.util.Date;

public class AuthToken implements Serializable {
    private final String token;
    private final Date expireDate;

    public AuthToken(String token, Date expireDate) {
        this.token = token;
        this.expireDate = expireDate;
    }

    public String GetToken() { return token; }

    public Date GetExpireDate() { return expireDate; }
}
