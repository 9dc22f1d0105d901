/*
 * Realm-persisted push registration holding the push service's registration id and the device and
 * smartphone ids, keyed by platform.
 */
package org.drariria.model.db;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class PushServiceRegistration extends RealmObject {
    private String pushRegistrationId;

    private String deviceId;

    /**
     * Because platform is the primary key, the table holds at most one registration per platform.
     * A second device on the same platform cannot get its own row.
     */
    @PrimaryKey
    private String platform;

    private String smartphoneId;

    public String getPushRegistrationId() {
        return pushRegistrationId;
    }

    public void setPushRegistrationId(String pushRegistrationId) {
        this.pushRegistrationId = pushRegistrationId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getSmartphoneId() {
        return smartphoneId;
    }

    public void setSmartphoneId(String smartphoneId) {
        this.smartphoneId = smartphoneId;
    }

}
