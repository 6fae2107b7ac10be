package com.lorsatix.cybersecure.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.lorsatix.cybersecure.android.services.MyFirebaseMessagingService;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendMorePart;
import server.BackendPart;
import start.Installed;

/** Job A8: a push request from the backend, delivered to the app's messaging service, answered on PushActivity. */
@RunWith(RobolectricTestRunner.class)
public class AppPushApprovalTest {
  static final String TEXT = "Log in to Internet Banking?";
  Installed phone;

  @Before
  public void setUp() throws Exception {
    phone = new Installed();
    phone.provision(false);
  }

  /** The backend's request reaches the app as the push provider delivers it; returns the screen the app opens. */
  PushActivity deliver(String pkiData) throws Exception {
    int sent = BackendMorePart.outbox.size();
    String id = BackendMorePart.createPushRequest(phone.server.backend, BackendPart.DEMO_USER, TEXT, "Internet Banking", pkiData);
    Map<String, String> data = BackendMorePart.outbox.get(sent).data;
    Bundle bundle = new Bundle();
    data.forEach(bundle::putString);
    ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
    task.topActivity = new ComponentName(phone.app, MainActivity.class);
    shadowOf((ActivityManager) phone.app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
    Intent started = shadowOf(phone.app).getNextStartedActivity();
    assertEquals(PushActivity.class.getName(), started.getComponent().getClassName());
    assertEquals(id, started.getStringExtra("messageId"));
    PushActivity push = Robolectric.buildActivity(PushActivity.class, started).setup().get();
    Installed.settle(() -> push.findViewById(R.id.btn_yes).isEnabled());
    return push;
  }

  static String text(PushActivity push, int id) {
    return ((TextView) push.findViewById(id)).getText().toString();
  }

  @Test
  public void yesOnAPkiRequestApprovesItBySignature() throws Exception {
    PushActivity push = deliver(Base64.getEncoder().encodeToString("IBANK".getBytes(StandardCharsets.UTF_8)));
    assertEquals(TEXT, text(push, R.id.lbl_info));
    assertEquals("Internet Banking", text(push, R.id.lbl_app));
    String id = push.getIntent().getStringExtra("messageId");
    push.findViewById(R.id.btn_yes).performClick();
    Installed.settle(() -> push.getString(R.string.auth_successful).equals(text(push, R.id.lbl_you)));
    assertEquals(push.getString(R.string.auth_successful), text(push, R.id.lbl_you));
    assertEquals("APPROVED", BackendMorePart.pushRequests.get(id).status);
  }
}
