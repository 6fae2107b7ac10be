package com.lorsatix.cybersecure.android;

import static com.lorsatix.cybersecure.android.AppPushApproveTest.open;
import static com.lorsatix.cybersecure.android.AppPushApproveTest.record;
import static com.lorsatix.cybersecure.android.AppPushApproveTest.request;
import static com.lorsatix.cybersecure.android.AppPushApproveTest.text;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.view.View;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.BackendMorePart;
import start.Installed;

/** A push opened after its request's time ran out shows the expired screen, with no answer to give. */
@RunWith(RobolectricTestRunner.class)
public class AppPushExpiredTest {

  @Test
  public void aLateRequestShowsExpired() throws Exception {
    Installed phone = new Installed();
    phone.provision(false);
    Bundle push = request(null);
    Field expiresAt = BackendMorePart.Request.class.getField("expiresAt");
    expiresAt.setAccessible(true);
    for (BackendMorePart.Request r : BackendMorePart.pushRequests.values()) {
      expiresAt.setLong(r, System.currentTimeMillis() - 1);
    }
    PushActivity activity = open(phone, push);
    assertEquals(activity.getString(R.string.auth_expired), text(activity, R.id.lbl_you));
    assertEquals(View.GONE, activity.findViewById(R.id.btn_yes).getVisibility());
    assertEquals("EXPIRED", record(activity).status);
  }
}
