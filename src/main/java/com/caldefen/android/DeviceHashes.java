package com.caldefen.android;

/**
 * Customer id, device id and three hash strings. All start null.
 */
public final class DeviceHashes {

  @c.d.f.b0.b_2("customer_id")
  public String customerId;

  @c.d.f.b0.b_2("device_id")
  public String deviceId;

  @c.d.f.b0.b_2("td_hash")
  public String tdHash;

  @c.d.f.b0.b_2("ad_hash")
  public String adHash;

  @c.d.f.b0.b_2("dd_hash")
  public String ddHash;

}
