package com.caldefen.android;

import com.google.gson.annotations.SerializedName;

/**
 * Request body; Gson writes each field under its snake_case serialized name.
 */
public final class DeviceRequest {
    @SerializedName("customer_id")
    public String customerId;
    @SerializedName("dd_hash")
    public String ddHash;
    @SerializedName("device_info")
    public DeviceInfo2 deviceInfo;

    public DeviceRequest() {
    }
}
