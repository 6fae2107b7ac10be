package com.caldefen.android;

/**
 * Three version strings, each tagged with a snake_case key. They are set only through the
 * constructor.
 */
public final class FirmwareInfo {
  @c.d.f.b0.b_2("vos_firmware_ver")
  private String vosFirmwareVersion;

  @c.d.f.b0.b_2("vos_processor_ver")
  private String vosProcessorVersion;

  @c.d.f.b0.b_2("tisf_ver")
  private String tisfVersion;

  public FirmwareInfo(String vosFirmwareVersion, String vosProcessorVersion, String tisfVersion) {
    this.vosFirmwareVersion = vosFirmwareVersion;
    this.vosProcessorVersion = vosProcessorVersion;
    this.tisfVersion = tisfVersion;
  }
}
