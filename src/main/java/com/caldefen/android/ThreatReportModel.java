/*
 * A threat report that Gson maps to JSON, holding two hash strings, a device id, an int full_list,
 * the nested ThreatReport and an int customer id, each under its annotated key.
 */
package com.caldefen.android;

public final class ThreatReportModel {

    @com.google.gson.annotations.SerializedName("c_hash")
    public String cHash;
    @com.google.gson.annotations.SerializedName("p_hash")
    public String pHash;
    @com.google.gson.annotations.SerializedName("device_id")
    public String deviceId;
    @com.google.gson.annotations.SerializedName("full_list")
    public int fullList;
    @com.google.gson.annotations.SerializedName("threat_info")
    public ThreatReport threatInfo;
    @com.google.gson.annotations.SerializedName("customer_id")
    public int customerId;

}
