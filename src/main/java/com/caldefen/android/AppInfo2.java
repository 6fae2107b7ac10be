/*
 * Block naming the app and its component versions; Gson writes each public field under the
 * snake_case key in its SerializedName, and AuthRequest nests it under app_info.
 */
package com.caldefen.android;

public final class AppInfo2 {
  @com.google.gson.annotations.SerializedName("app_bundle_id")
  public String appBundleId;
  @com.google.gson.annotations.SerializedName("app_signatory_hash")
  public String appSignatoryHash;
  @com.google.gson.annotations.SerializedName("additional_info")
  public String additionalInfo;
  @com.google.gson.annotations.SerializedName("vg_ver")
  public String vgVersion;
  @com.google.gson.annotations.SerializedName("ta_otp_ver")
  public String taOtpVersion;
  @com.google.gson.annotations.SerializedName("ta_pki_ver")
  public String taPkiVersion;
  @com.google.gson.annotations.SerializedName("vtap_ver")
  public String vtapVersion;
}
