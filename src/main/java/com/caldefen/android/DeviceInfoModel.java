package com.caldefen.android;

/**
 * Device Information Model
 */
public final class DeviceInfoModel {

    /**
     * Public fields, each carrying the snake_case name given in its annotation.
     */
    @c.d.f.b0.b_2("misc_info")
    public String miscInfo;

    @c.d.f.b0.b_2("device_id")
    public String deviceId;

    @c.d.f.b0.b_2("customer_id")
    public String customerId;

}
