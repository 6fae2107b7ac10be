package com.caldefen.android.vguard;

/**
 * The over-the-air assets VTrackWebService.getOTAUpdate can fetch.
 */
public enum OTAUpdateCheck {
    SIGNATURE,
    PROFILE,
    FIRMWARE
}
