/*
 * Plain data object for one threat, mapped to JSON by Gson through @SerializedName keys.
 */
package com.caldefen.android;

import com.google.gson.annotations.SerializedName;

public final class ThreatRecord {
    /**
     * Gson runs the implicit no-argument constructor, so keys missing from the JSON keep these
     * initial values: unsynchronised, active, remark 1, index 0 and empty strings.
     */
    @SerializedName("synchronised")
    public boolean synchronised = false;
    @SerializedName("remark")
    public int remark = 1;
    @SerializedName("isActive")
    public boolean isActive = true;
    @SerializedName("threatPackage")
    public String threatPackage = "";
    @SerializedName("threatInfo")
    public String threatInfo = "";
    @SerializedName("threatName")
    public String threatName = "";
    @SerializedName("threatClass")
    public String threatClass = "";
    @SerializedName("threatHash")
    public String threatHash = "";
    @SerializedName("index")
    public int index = 0;
}
