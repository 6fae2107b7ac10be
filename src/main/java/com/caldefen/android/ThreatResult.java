package com.caldefen.android;

public final class ThreatResult {
    @c.d.f.b0.b_2("remark")
    private int remark;
    @c.d.f.b0.b_2("status")
    private boolean status;
    @c.d.f.b0.b_2("threatClass")
    private String threatClass;
    @c.d.f.b0.b_2("threatInfo")
    private String threatInfo;
    @c.d.f.b0.b_2("threatName")
    private String threatName;
    @c.d.f.b0.b_2("threatPackage")
    private String threatPackage;

    public ThreatResult(ThreatRecord threatRecord) {
        if (threatRecord != null) {
            this.remark = threatRecord.remark;
            this.status = threatRecord.isActive;
            this.threatPackage = threatRecord.threatPackage;
            this.threatInfo = threatRecord.threatInfo;
            this.threatName = threatRecord.threatName;
            this.threatClass = threatRecord.threatClass;
        }
    }
}
