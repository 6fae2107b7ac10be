/*
 * A Gson-serializable snapshot of a ThreatRecord that copies its six fields once, in the
 * constructor. The SerializedName annotations keep the JSON names fixed even if the fields are
 * renamed.
 */
package com.caldefen.android;

public final class ThreatResult {
    @com.google.gson.annotations.SerializedName("remark")
    private int remark;
    @com.google.gson.annotations.SerializedName("status")
    private boolean status;
    @com.google.gson.annotations.SerializedName("threatClass")
    private String threatClass;
    @com.google.gson.annotations.SerializedName("threatInfo")
    private String threatInfo;
    @com.google.gson.annotations.SerializedName("threatName")
    private String threatName;
    @com.google.gson.annotations.SerializedName("threatPackage")
    private String threatPackage;

    public ThreatResult(ThreatRecord threatRecord) {
        // A null record leaves every field at its default: 0, false and null strings. Gson omits
        // the null strings by default.
        if (threatRecord != null) {
            this.remark = threatRecord.remark;
            // The record's isActive flag is written out under the name status.
            this.status = threatRecord.isActive;
            this.threatPackage = threatRecord.threatPackage;
            this.threatInfo = threatRecord.threatInfo;
            this.threatName = threatRecord.threatName;
            this.threatClass = threatRecord.threatClass;
        }
    }
}
