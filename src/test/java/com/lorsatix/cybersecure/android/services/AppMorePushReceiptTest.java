package com.lorsatix.cybersecure.android.services;

import static org.junit.Assert.assertEquals;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.util.Base64;

import com.google.firebase.messaging.RemoteMessage;
import com.lorsatix.cybersecure.android.CyberSecure;
import com.lorsatix.cybersecure.android.MainActivity;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/** Job A10, push receipt: an authentication push reaching the Firebase service opens its request (app in front) or is shown as a notification that does (app in the background). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppMorePushReceiptTest {
  static final String TEXT = "Log in to Internet Banking?";

  static RemoteMessage authenticationPush() throws Exception {
    Bundle data = new Bundle();
    data.putString("message", new JSONObject().put("messageId", "PUSH-7").put("messageType", "AUTH").put("notifyMsgFlag", "0")
        .put("notifyMsg", Base64.encodeToString(TEXT.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP))
        .put("msgFlag", "1").put("passType", "0").toString());
    return new RemoteMessage(data);
  }

  static ActivityManager activityManager() {
    return (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
  }

  @Test
  public void inFrontThePushOpensItsRequest() throws Exception {
    ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
    task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class);
    Shadows.shadowOf(activityManager()).setTasks(Collections.singletonList(task));
    ((CyberSecure) RuntimeEnvironment.getApplication()).serviceEnabled = true;

    Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(authenticationPush());

    Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals("com.lorsatix.cybersecure.android.PushActivity", started.getComponent().getClassName());
    assertEquals("PUSH-7", started.getStringExtra("messageId"));
    assertEquals(TEXT, started.getStringExtra("notifyMsg"));
  }

  @Test
  public void inTheBackgroundThePushIsANotificationOpeningTheApp() throws Exception {
    ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
    process.pid = Process.myPid();
    process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
    Shadows.shadowOf(activityManager()).setProcesses(Collections.singletonList(process));

    Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(authenticationPush());

    Application app = RuntimeEnvironment.getApplication();
    List<Notification> posted = Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    assertEquals(1, posted.size());
    assertEquals(TEXT, String.valueOf(posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));
    Intent opens = Shadows.shadowOf(posted.get(0).contentIntent).getSavedIntent();
    assertEquals("com.lorsatix.cybersecure.android.LaunchActivity", opens.getComponent().getClassName());
    assertEquals("PUSH-7", opens.getStringExtra("messageId"));
  }
}
