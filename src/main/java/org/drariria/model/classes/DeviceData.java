/*
 * Holds one push registration of a member as the server reports it.
 */
package org.drariria.model.classes;

/**
 * A push registration of a member as the server holds it.
 */
public class DeviceData {
    private final String platform;
    private final String registrationId;
    private final String deviceId;
    /**
     * name is a display label for the device, separate from the two ids.
     */
    private final String name;

    public DeviceData(String platform, String registrationId, String deviceId, String name) {
        this.platform = platform;
        this.registrationId = registrationId;
        this.deviceId = deviceId;
        this.name = name;
    }

    public String getPlatform() { return platform; }

    public String getRegistrationId() { return registrationId; }

    public String getDeviceId() { return deviceId; }

    public String getName() { return name; }
}
