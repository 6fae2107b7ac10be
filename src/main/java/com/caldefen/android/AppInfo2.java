package com.caldefen.android;

/**
 * Public app identity and version strings, each tagged with a snake_case key. All start null.
 */
public final class AppInfo2 {
  @c.d.f.b0.b_2("app_bundle_id")
  public String appBundleId;
  @c.d.f.b0.b_2("app_signatory_hash")
  public String appSignatoryHash;
  @c.d.f.b0.b_2("additional_info")
  public String additionalInfo;
  @c.d.f.b0.b_2("vg_ver")
  public String vgVersion;
  @c.d.f.b0.b_2("ta_otp_ver")
  public String taOtpVersion;
  @c.d.f.b0.b_2("ta_pki_ver")
  public String taPkiVersion;
  @c.d.f.b0.b_2("vtap_ver")
  public String vtapVersion;
}
