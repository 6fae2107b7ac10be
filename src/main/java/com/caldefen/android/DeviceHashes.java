/*
 * Gson-mapped record pairing customer and device IDs with three hash strings, each written under
 * the snake_case key named in its SerializedName annotation.
 */
package com.caldefen.android;

public final class DeviceHashes {

  @com.google.gson.annotations.SerializedName("customer_id")
  public String customerId;

  @com.google.gson.annotations.SerializedName("device_id")
  public String deviceId;

  @com.google.gson.annotations.SerializedName("td_hash")
  public String tdHash;

  @com.google.gson.annotations.SerializedName("ad_hash")
  public String adHash;

  @com.google.gson.annotations.SerializedName("dd_hash")
  public String ddHash;

}
