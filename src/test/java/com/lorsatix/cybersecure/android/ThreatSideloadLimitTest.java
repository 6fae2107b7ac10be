package com.lorsatix.cybersecure.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.BackendMorePart;
import start.Installed;

/**
 * Sideload on a provisioned install: each detection (the main screen back from the background) is sent
 * to the backend as THREAT_INFO by ScreenShareMonitor.reportThreat, at most the backend's per-day limit
 * (capture.frequency) a day; the alert shows every time.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreatSideloadLimitTest {

  @Test
  public void sideloadReportsStopAtTheLimitPerDay() throws Exception {
    int limit = 2;
    Installed phone = new Installed();
    phone.server.backend.config.put("cybersecure.mobile.android.sideload", "/sideload-warning");
    phone.server.backend.config.put("cybersecure.mobile.android.threats.capture.frequency", limit);
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, phone.provision(false)).setup();
    String pkg = "com.example.remote";
    ThreatSideloadTest.install(phone.app, pkg, "Remote Helper", true);

    BackendMorePart.threatReports.clear();
    SharedPreferences general = phone.app.getSharedPreferences("general", 0);
    for (int i = 1; i <= limit + 2; i++) {
      Intent alert = ThreatSideloadTest.leaveAndComeBack(phone, main);
      int sent = Math.min(i, limit);
      Installed.settle(() -> general.getInt("threatInfoCount", 0) >= sent);
      assertEquals("detection " + i, SideLoadAlertActivity.class.getName(), alert.getComponent().getClassName());
    }
    // a report beyond the limit would reach the backend within 4 s
    for (int t = 0; t < 40 && general.getInt("threatInfoCount", 0) <= limit; t++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      Thread.sleep(50);
    }
    long sideloads = BackendMorePart.threatReports.stream().filter(r -> "sideload".equals(r.optString("type"))).count();
    assertEquals(limit, sideloads);
    assertTrue(BackendMorePart.threatReports.get(0).optString("data").contains(pkg));

    // on the next day (the stored day is yesterday's) the count starts again
    String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86_400_000L));
    general.edit().putString("threatInfoTimestamp", yesterday).commit();
    ThreatSideloadTest.leaveAndComeBack(phone, main);
    Installed.settle(() -> general.getInt("threatInfoCount", 0) == 1);
    assertEquals(1, general.getInt("threatInfoCount", 0));
  }
}
