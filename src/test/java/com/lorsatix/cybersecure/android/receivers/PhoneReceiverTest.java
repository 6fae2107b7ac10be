package com.lorsatix.cybersecure.android.receivers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import app.security.auth.CallStateListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Call watch: a phone-state broadcast makes the app follow calls, which marks push requests high risk. */
@RunWith(RobolectricTestRunner.class)
public class PhoneReceiverTest {

  @Test
  public void callStateFollowsTheCallAfterThePhoneStateBroadcast() {
    Context context = RuntimeEnvironment.getApplication();
    new PhoneReceiver().onReceive(context, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
    TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

    Shadows.shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
    assertTrue(CallStateListener.callActive);
    Shadows.shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
    assertFalse(CallStateListener.callActive);
  }
}
