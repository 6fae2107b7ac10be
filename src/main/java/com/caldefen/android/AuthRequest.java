/*
 * Gson-mapped body carrying customer, device and ad hash identifiers plus a nested AppInfo2
 * written under the app_info key.
 */
package com.caldefen.android;

public final class AuthRequest {

  @com.google.gson.annotations.SerializedName("customer_id")
  public String customerId;

  @com.google.gson.annotations.SerializedName("device_id")
  public String deviceId;

  @com.google.gson.annotations.SerializedName("ad_hash")
  public String adHash;

  @com.google.gson.annotations.SerializedName("app_info")
  public AppInfo2 appInfo;

}
