package com.caldefen.android;

import c.d.f.b0.b_2;

/**
 * A new record starts unsynchronised and active, with remark 1, index 0 and empty strings rather
 * than nulls.
 */
public final class ThreatRecord {
    @b_2("synchronised")
    public boolean synchronised = false;
    @b_2("remark")
    public int remark = 1;
    @b_2("isActive")
    public boolean isActive = true;
    @b_2("threatPackage")
    public String threatPackage = "";
    @b_2("threatInfo")
    public String threatInfo = "";
    @b_2("threatName")
    public String threatName = "";
    @b_2("threatClass")
    public String threatClass = "";
    @b_2("threatHash")
    public String threatHash = "";
    @b_2("index")
    public int index = 0;
}
