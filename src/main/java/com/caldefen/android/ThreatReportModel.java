package com.caldefen.android;

/**
 * Here fullList and customerId are ints, while DeviceInfoModel holds customerId as a String.
 */
public final class ThreatReportModel {

    @c.d.f.b0.b_2("c_hash")
    public String cHash;
    @c.d.f.b0.b_2("p_hash")
    public String pHash;
    @c.d.f.b0.b_2("device_id")
    public String deviceId;
    @c.d.f.b0.b_2("full_list")
    public int fullList;
    @c.d.f.b0.b_2("threat_info")
    public ThreatReport threatInfo;
    @c.d.f.b0.b_2("customer_id")
    public int customerId;

}
