package com.lorsatix.cybersecure.android;

import static com.lorsatix.cybersecure.android.AppPushApproveTest.open;
import static com.lorsatix.cybersecure.android.AppPushApproveTest.record;
import static com.lorsatix.cybersecure.android.AppPushApproveTest.request;
import static com.lorsatix.cybersecure.android.AppPushApproveTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.RadioButton;

import com.lorsatix.cybersecure.android.receivers.PhoneReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.BackendMorePart;

import start.Installed;

/** A request pushed during a call shows high risk; No is signed with the TOTP, then the reason chosen is sent. */
@RunWith(RobolectricTestRunner.class)
public class AppPushRejectTest {

  @Test
  public void noDuringACallIsSignedAndItsReasonRecorded() throws Exception {
    Installed phone = new Installed();
    phone.provision(false);
    new PhoneReceiver().onReceive(phone.app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
    shadowOf((TelephonyManager) phone.app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
    PushActivity push = open(phone, request(null));
    assertEquals(push.getString(R.string.verify_request_high_risk), text(push, R.id.lbl_request_safe));

    push.findViewById(R.id.btn_no).performClick();
    Installed.settle(() -> push.getString(R.string.auth_rejected).equals(text(push, R.id.lbl_you)));
    assertEquals("REJECTED", record(push).status);
    assertEquals("I made it by mistake", text(push, R.id.option2));

    ((RadioButton) push.findViewById(R.id.option2)).setChecked(true);
    push.findViewById(R.id.btn_report).performClick();
    Installed.settle(() -> shadowOf(phone.app).peekNextStartedActivity() != null);
    assertEquals("MISTAKE", record(push).rejectReason);
    assertEquals(MainActivity.class.getName(), shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());

    // with a single reason from the backend, No shows that one and hides the second option
    BackendMorePart.rejectReasons.remove(1);
    PushActivity single = open(phone, request(null));
    single.findViewById(R.id.btn_no).performClick();
    Installed.settle(() -> single.getString(R.string.auth_rejected).equals(text(single, R.id.lbl_you)));
    assertEquals(View.INVISIBLE, single.findViewById(R.id.option2).getVisibility());
  }
}
