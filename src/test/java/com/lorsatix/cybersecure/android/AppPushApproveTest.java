package com.lorsatix.cybersecure.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.lorsatix.cybersecure.android.services.MyFirebaseMessagingService;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendMorePart;
import server.BackendPart;
import server.StandInServer;
import start.Installed;

/** A push request from the backend, delivered to the app in front, approved on PushActivity by the PKI token. */
@RunWith(RobolectricTestRunner.class)
public class AppPushApproveTest {
  static final String TEXT = "Log in to Internet Banking?";

  /** The backend asks the provisioned user to confirm a login (PKI-signed when pkiData is set); returns its push. */
  static Bundle request(String pkiData) throws Exception {
    int sent = BackendMorePart.outbox.size();
    BackendMorePart.createPushRequest(StandInServer.start().backend, BackendPart.DEMO_USER, TEXT, "Internet Banking", pkiData);
    Bundle bundle = new Bundle();
    BackendMorePart.outbox.get(sent).data.forEach(bundle::putString);
    return bundle;
  }

  /** The push reaches the app in front through its Firebase service; returns PushActivity once its details loaded. */
  static PushActivity open(Installed phone, Bundle push) throws Exception {
    ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
    task.topActivity = new ComponentName(phone.app, MainActivity.class);
    shadowOf((ActivityManager) phone.app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));
    return open(shadowOf(phone.app).getNextStartedActivity());
  }

  /** Builds the PushActivity the app started and waits for its details. */
  static PushActivity open(Intent started) throws Exception {
    assertEquals(PushActivity.class.getName(), started.getComponent().getClassName());
    PushActivity activity = Robolectric.buildActivity(PushActivity.class, started).setup().get();
    Installed.settle(() -> activity.findViewById(R.id.pb_spinner).getVisibility() == View.GONE);
    return activity;
  }

  static String text(PushActivity push, int id) {
    return ((TextView) push.findViewById(id)).getText().toString();
  }

  static BackendMorePart.Request record(PushActivity push) {
    return BackendMorePart.pushRequests.get(push.getIntent().getStringExtra("messageId"));
  }

  @Test
  public void yesOnAPkiRequestApprovesItBySignature() throws Exception {
    Installed phone = new Installed();
    phone.provision(false);
    PushActivity push = open(phone, request(Base64.getEncoder().encodeToString("IBANK".getBytes(StandardCharsets.UTF_8))));
    assertEquals(TEXT, text(push, R.id.lbl_info));
    assertEquals("Internet Banking", text(push, R.id.lbl_app));
    assertEquals(BackendPart.DEMO_USER, text(push, R.id.lbl_userid));
    assertEquals(push.getString(R.string.verify_request_safe), text(push, R.id.lbl_request_safe));

    push.findViewById(R.id.btn_yes).performClick();
    Installed.settle(() -> push.getString(R.string.auth_successful).equals(text(push, R.id.lbl_you)));
    assertEquals(push.getString(R.string.auth_successful), text(push, R.id.lbl_you));
    assertEquals("APPROVED", record(push).status);
    String id = record(push).id;
    assertTrue(phone.server.token.acks.stream().anyMatch(ack -> id.equals(ack.optString("messageId"))));
  }
}
