package com.caldefen.android;

import com.google.gson.annotations.SerializedName;

/**
 * Nested in DeviceRequest as device_info; Gson uses the annotated names as JSON keys.
 */
public final class DeviceInfo2 {
    @SerializedName("os_ver")
    public String osVersion;
    @SerializedName("os")
    public String os;
    @SerializedName("model")
    public String model;
    @SerializedName("type")
    public String type;
    @SerializedName("architecture")
    public String architecture;
    @SerializedName("device_location")
    public String deviceLocation;
    @SerializedName("device_id")
    public String deviceId;

    public DeviceInfo2() {
    }
}
