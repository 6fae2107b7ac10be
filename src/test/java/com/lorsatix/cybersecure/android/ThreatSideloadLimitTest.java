package com.lorsatix.cybersecure.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;

import com.caldefen.android.AccessibilityServiceChecker;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import server.BackendMorePart;
import start.Installed;

/**
 * Job A11, sideload on a provisioned install: each detection is sent to the backend as THREAT_INFO by
 * ScreenShareMonitor.reportThreat, at most the backend's per-day limit (capture.frequency) a day; the alert shows
 * every time.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreatSideloadLimitTest {

  @Test
  public void sideloadReportsStopAtTheLimitPerDay() throws Exception {
    int limit = 2;
    Installed phone = new Installed();
    phone.server.backend.config.put("cybersecure.mobile.android.sideload", "/sideload-warning");
    phone.server.backend.config.put("cybersecure.mobile.android.threats.capture.frequency", limit);
    phone.provision(false);

    // an app from no store with an enabled accessibility service
    String pkg = "com.example.remote";
    PackageInfo info = new PackageInfo();
    info.packageName = pkg;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = pkg;
    info.applicationInfo.nonLocalizedLabel = "Remote Helper";
    shadowOf(phone.app.getPackageManager()).installPackage(info);
    ResolveInfo resolve = new ResolveInfo();
    resolve.serviceInfo = new ServiceInfo();
    resolve.serviceInfo.packageName = pkg;
    resolve.serviceInfo.name = pkg + ".Helper";
    resolve.serviceInfo.applicationInfo = info.applicationInfo;
    AccessibilityServiceInfo service = new AccessibilityServiceInfo();
    ReflectionHelpers.setField(service, "mResolveInfo", resolve);
    shadowOf(phone.app.getSystemService(AccessibilityManager.class)).setInstalledAccessibilityServiceList(List.of(service));
    Settings.Secure.putString(phone.app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, pkg + "/" + pkg + ".Helper");

    BackendMorePart.threatReports.clear();
    Intent next = phone.launch();
    assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    Robolectric.buildActivity(LoginActivity.class, next).setup();
    shadowOf(phone.app).clearNextStartedActivities();

    SharedPreferences general = phone.app.getSharedPreferences("general", 0);
    for (int i = 1; i <= limit + 2; i++) {
      AccessibilityServiceChecker.getInstance().broadcastServiceStatus(phone.app);
      shadowOf(Looper.getMainLooper()).idle();
      int sent = Math.min(i, limit);
      Installed.settle(() -> general.getInt("threatInfoCount", 0) >= sent);
      Intent alert = shadowOf(phone.app).getNextStartedActivity();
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
  }
}
