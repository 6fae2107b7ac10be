package com.lorsatix.cybersecure.android;

import static com.lorsatix.cybersecure.android.AppPushApproveTest.TEXT;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.widget.EditText;

import com.google.firebase.messaging.RemoteMessage;
import com.lorsatix.cybersecure.android.services.HmsService;
import com.lorsatix.cybersecure.android.services.MyFirebaseMessagingService;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.BackendMorePart;
import server.BackendPart;
import server.TokenServerPart;
import start.Installed;

/** A new push token is registered again; a request pushed while the app is in the background is a notification that opens the app, which asks for the PIN and shows the request. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppPushNotificationTest {

  @Test
  public void inTheBackgroundTheRequestIsANotificationOnTheAuthenticationChannel() throws Exception {
    Installed phone = new Installed();
    phone.provision(false);
    Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("fcm-token-2");
    TokenServerPart.Token pki = phone.server.token.tokens.values().stream().filter(t -> "PKI".equals(t.type)).findFirst().get();
    assertEquals("fcm-token-2", pki.pushToken);

    ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
    process.pid = Process.myPid();
    process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
    shadowOf((ActivityManager) phone.app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    int sent = BackendMorePart.outbox.size();
    String id = BackendMorePart.createPushRequest(phone.server.backend, BackendPart.DEMO_USER, TEXT, "Internet Banking", null);
    BackendMorePart.Push push = BackendMorePart.outbox.get(sent);
    assertEquals("fcm-token-2", push.token);
    Bundle data = new Bundle();
    push.data.forEach(data::putString);
    Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    // the same message through HMS, had the app registered with it
    Robolectric.buildService(HmsService.class).create().get().onMessageReceived(new com.huawei.hms.push.RemoteMessage(data));

    List<Notification> posted = shadowOf((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    assertEquals(2, posted.size());
    for (Notification notification : posted) {
      assertEquals("authentication", notification.getChannelId());
      assertEquals(TEXT, String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
      Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
      assertEquals(LaunchActivity.class.getName(), opens.getComponent().getClassName());
      assertEquals(id, opens.getStringExtra("messageId"));
    }
    assertEquals("PENDING", BackendMorePart.pushRequests.get(id).status);

    // the user taps it: the app starts, asks for the PIN, then shows the request
    shadowOf(phone.app).clearNextStartedActivities();
    Robolectric.buildActivity(LaunchActivity.class, shadowOf(posted.get(0).contentIntent).getSavedIntent()).setup();
    Installed.settle(() -> shadowOf(phone.app).peekNextStartedActivity() != null);
    Intent login = shadowOf(phone.app).getNextStartedActivity();
    LoginActivity unlock = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
    Installed.settle(() -> unlock.findViewById(R.id.btn_login) != null);
    ((EditText) unlock.findViewById(R.id.in_pin)).setText(Installed.PIN);
    unlock.findViewById(R.id.btn_login).performClick();
    Installed.settle(() -> shadowOf(phone.app).peekNextStartedActivity() != null);
    Intent opened = shadowOf(phone.app).getNextStartedActivity();
    PushActivity request = AppPushApproveTest.open(opened);
    request.findViewById(R.id.btn_yes).performClick();
    Installed.settle(() -> "APPROVED".equals(BackendMorePart.pushRequests.get(id).status));
    assertEquals("APPROVED", BackendMorePart.pushRequests.get(id).status);
  }
}
