package com.caldefen.android;

import com.caldefen.android.vguard.OTAUpdateCheck;

/**
 * Maps OTAUpdateCheck constants to switch case indices.
 */
public final class OtaUpdateCheckSwitchMap {
    public static final int[] $SwitchMap$com$vkey$android$vguard$OTAUpdateCheck;

    static {
        OTAUpdateCheck.values();
        $SwitchMap$com$vkey$android$vguard$OTAUpdateCheck = new int[3];
        try {
            $SwitchMap$com$vkey$android$vguard$OTAUpdateCheck[OTAUpdateCheck.SIGNATURE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$vkey$android$vguard$OTAUpdateCheck[OTAUpdateCheck.PROFILE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$vkey$android$vguard$OTAUpdateCheck[OTAUpdateCheck.FIRMWARE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
