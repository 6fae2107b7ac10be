/*
 * Holds three string fields that Gson maps to and from the JSON keys misc_info, device_id and
 * customer_id.
 */
package com.caldefen.android;

/**
 * Device Information Model
 */
public final class DeviceInfoModel {

    @com.google.gson.annotations.SerializedName("misc_info")
    public String miscInfo;

    @com.google.gson.annotations.SerializedName("device_id")
    public String deviceId;

    @com.google.gson.annotations.SerializedName("customer_id")
    public String customerId;

}
