package com.caldefen.android;

/**
 * Customer id, device id, a hash string and nested app info.
 */
public final class AuthRequest {

  @c.d.f.b0.b_2("customer_id")
  public String customerId;

  @c.d.f.b0.b_2("device_id")
  public String deviceId;

  @c.d.f.b0.b_2("ad_hash")
  public String adHash;

  @c.d.f.b0.b_2("app_info")
  public AppInfo2 appInfo;

}
