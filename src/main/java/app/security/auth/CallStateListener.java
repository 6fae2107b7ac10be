/*
 * Tracks whether a phone call is in progress in one static flag shared by every listener instance.
 */
package app.security.auth;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class CallStateListener extends PhoneStateListener {
    public static Boolean callActive = false;

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        // Ringing and off-hook both count as active, and idle clears the flag. Any other state
        // value leaves it unchanged.
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                callActive = true;
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                callActive = true;
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                callActive = false;
                break;

        }
    }
}
