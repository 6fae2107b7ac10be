package com.lorsatix.cybersecure.android;

import static com.lorsatix.cybersecure.android.AppPushApproveTest.TEXT;
import static com.lorsatix.cybersecure.android.AppPushApproveTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.lorsatix.cybersecure.android.services.NotificationPollingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendMorePart;
import server.BackendPart;
import start.Installed;

/** With the push lost, the app resuming with the service enabled polls PUSH_INFO and opens the waiting request. */
@RunWith(RobolectricTestRunner.class)
public class AppPushPollingTest {

  @Test
  public void resumingTheAppFindsTheWaitingRequest() throws Exception {
    Installed phone = new Installed();
    Intent main = phone.provision(false);
    String id = BackendMorePart.createPushRequest(phone.server.backend, BackendPart.DEMO_USER, TEXT, "Internet Banking", null);

    Robolectric.buildActivity(MainActivity.class, main).setup();
    Intent polling = shadowOf(phone.app).getNextStartedService();
    while (polling != null && !NotificationPollingService.class.getName().equals(polling.getComponent().getClassName())) {
      polling = shadowOf(phone.app).getNextStartedService();
    }
    assertTrue(polling != null);
    shadowOf(phone.app).clearNextStartedActivities();
    Robolectric.buildService(NotificationPollingService.class, polling).create().startCommand(0, 1);
    Installed.settle(() -> shadowOf(phone.app).peekNextStartedActivity() != null);
    Intent opened = shadowOf(phone.app).getNextStartedActivity();
    assertEquals(id, opened.getStringExtra("messageId"));
    PushActivity push = Robolectric.buildActivity(PushActivity.class, opened).setup().get();
    Installed.settle(() -> push.findViewById(R.id.pb_spinner).getVisibility() == View.GONE);
    assertEquals(TEXT, text(push, R.id.lbl_info));

    push.findViewById(R.id.btn_yes).performClick();
    Installed.settle(() -> push.getString(R.string.auth_successful).equals(text(push, R.id.lbl_you)));
    assertEquals(push.getString(R.string.auth_successful), text(push, R.id.lbl_you));
    assertEquals("APPROVED", BackendMorePart.pushRequests.get(id).status);
  }
}
