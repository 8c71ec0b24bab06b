/*
 * This immutable record holds one receiver's address, name and three integer codes. All are fixed
 * in the constructor and read only through getters. What the code values mean is decided by the
 * code that builds and reads them.
 */
package com.pelnemex.screenrecord.model;

/**
 * A cast receiver as it introduced itself on the channel socket.
 */
public class DeviceInfo {
    private final String ip;
    private final String deviceName;
    private final int version;
    private final int castType;
    private final int deviceType;

    public DeviceInfo(String ip, String deviceName, int version, int castType, int deviceType) {
        this.ip = ip;
        this.deviceName = deviceName;
        this.version = version;
        this.castType = castType;
        this.deviceType = deviceType;
    }

    public String getIp() {
        return ip;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getVersion() {
        return version;
    }

    public int getCastType() {
        return castType;
    }

    public int getDeviceType() {
        return deviceType;
    }
}
