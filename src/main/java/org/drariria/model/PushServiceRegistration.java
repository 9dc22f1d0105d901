/*
 * Holds a serializable push registration of the earlier version's user, naming the platform, the
 * push service's registration id and two ids of the device.
 */
package org.drariria.model;

import java.io.Serializable;

public class PushServiceRegistration implements Serializable {
    private final String platform;
    private final String pushRegistrationId;
    /**
     * deviceId and smartphoneId are separate values with no rule here tying one to the other.
     */
    private final String deviceId;
    private final String smartphoneId;

    public PushServiceRegistration(String platform, String pushRegistrationId, String deviceId, String smartphoneId) {
        this.platform = platform;
        this.pushRegistrationId = pushRegistrationId;
        this.deviceId = deviceId;
        this.smartphoneId = smartphoneId;
    }

    public String getPlatform() { return platform; }

    public String getPushRegistrationId() { return pushRegistrationId; }

    public String getDeviceId() { return deviceId; }

    public String getSmartphoneId() { return smartphoneId; }
}
