package com.lorsatix.cybersecure.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import app.provision.ProvisionFragment2;
import app.security.auth.ServerApi;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

import server.StandInServer;

import start.Installed;
import start.StartApp;

/** The app started as a launcher starts it (version check, SDK setup, config) reaches the provisioning screen. */
@RunWith(RobolectricTestRunner.class)
public class AppCoreLaunchTest {
  StandInServer server;
  Application app;

  @Before
  public void setUp() throws Exception {
    server = StandInServer.start();
    app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    ShadowSettings.setCanDrawOverlays(true);
    ServerApi.launchPending = false; // a new process: no earlier test's start is pending
  }

  LaunchActivity launch() {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, LaunchActivity.class);
    return Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
  }

  /** Idles the main looper while the background requests run, until an activity is started or a dialog shows. */
  Intent settle() throws InterruptedException {
    for (int i = 0; i < 400; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      Intent next = shadowOf(app).getNextStartedActivity();
      Dialog dialog = ShadowDialog.getLatestDialog();
      if (next != null || dialog != null && dialog.isShowing()) {
        return next;
      }
      Thread.sleep(50);
    }
    return null;
  }

  @Test
  public void launcherStartReachesTheProvisioningScreen() throws Exception {
    StartApp.Device.installNativeLibraries(app);
    LaunchActivity launchActivity = launch();
    Intent next = settle();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertNull(dialog == null ? "" : String.valueOf(((TextView) dialog.findViewById(R.id.content)).getText()), dialog);
    assertNotNull(next);
    assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    assertTrue(launchActivity.isFinishing());
    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    assertEquals("Authentication", String.valueOf(notifications.getNotificationChannel("authentication").getName()));
    assertEquals(2, notifications.getNotificationChannels().size());

    LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(login.getFragmentManager().findFragmentById(R.id.frag_login) instanceof ProvisionFragment2);
    assertNotNull(login.findViewById(R.id.in_username));
  }

  @Test
  public void aFailedConfigCallOpensOneLoginScreen() throws Exception {
    server.backend.config.put("unsendable", Double.NaN); // a value the backend can't send: GET_CONFIG answers 500
    try {
      StartApp.Device.installNativeLibraries(app);
      launch();
      assertEquals(LoginActivity.class.getName(), settle().getComponent().getClassName());
      Installed.settle(() -> ShadowLog.getLogsForTag("Launch").stream().anyMatch(l -> "Fail to get config.".equals(l.msg)));
      shadowOf(Looper.getMainLooper()).idle();
      assertNull(shadowOf(app).getNextStartedActivity());
    } finally {
      server.backend.config.remove("unsendable");
    }
  }

  @Test
  public void aRequiredNewerBuildStopsTheStartWithTheUpdateDialog() throws Exception {
    server.backend.androidBuild = 28;
    server.backend.updateRequired = true;
    try {
      launch();
      assertNull(settle());
      assertEquals(app.getString(R.string.alert_version_mismatch_msg),
          ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString());
    } finally {
      server.backend.androidBuild = 27;
      server.backend.updateRequired = false;
    }
  }
}
