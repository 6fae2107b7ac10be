/*
 * Immutable set of three version strings filled only by the constructor; Gson reads private fields
 * by reflection, so the values reach the annotated JSON keys without getters.
 */
package com.caldefen.android;

public final class FirmwareInfo {
  @com.google.gson.annotations.SerializedName("vos_firmware_ver")
  private String vosFirmwareVersion;

  @com.google.gson.annotations.SerializedName("vos_processor_ver")
  private String vosProcessorVersion;

  @com.google.gson.annotations.SerializedName("tisf_ver")
  private String tisfVersion;

  public FirmwareInfo(String vosFirmwareVersion, String vosProcessorVersion, String tisfVersion) {
    this.vosFirmwareVersion = vosFirmwareVersion;
    this.vosProcessorVersion = vosProcessorVersion;
    this.tisfVersion = tisfVersion;
  }
}
