package com.lorsatix.cybersecure.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import start.Installed;

/**
 * Sideload: an app installed from no store with an enabled accessibility service, found by vguard's
 * AccessibilityServiceChecker with the scan it runs when the main screen comes back from the background ->
 * ScreenShareMonitor (registered by MainActivity) -> SideLoadAlertActivity, whose page lists it.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreatSideloadTest {

  @Test
  public void aSideloadedAccessibilityAppOpensTheAlertListingIt() throws Exception {
    Installed phone = new Installed();
    phone.server.backend.config.put("cybersecure.mobile.android.sideload", "/sideload-warning");
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, phone.provision(false)).setup();
    install(phone.app, "com.example.remote", "Remote Helper", true);
    install(phone.app, "com.example.reader", "Screen Reader", false);

    Intent next = leaveAndComeBack(phone, main);
    assertTrue(main.get().isFinishing());
    Activity current = Robolectric.buildActivity(SideLoadAlertActivity.class, next).setup().get();

    assertTrue(String.valueOf(current), current instanceof SideLoadAlertActivity);
    SideLoadAlertActivity alert = (SideLoadAlertActivity) current;
    JSONArray listed = new JSONArray(alert.getIntent().getStringExtra("sideLoadPackages"));
    assertEquals(2, listed.length());
    assertEquals("file:///android_asset/threat-detection/cbsideload.html", shadowOf(alert.webView).getLastLoadedUrl());
    shadowOf(alert.webView).getWebViewClient().onPageFinished(alert.webView, shadowOf(alert.webView).getLastLoadedUrl());
    String script = shadowOf(alert.webView).getLastLoadedUrl();
    assertTrue(script, script.contains("innerHTML = '<p>Remote Helper</p>';"));
  }

  /** The user sends the main screen to the background and comes back; returns the activity the app opens then. */
  static Intent leaveAndComeBack(Installed phone, ActivityController<MainActivity> main) throws Exception {
    shadowOf(phone.app).clearNextStartedActivities();
    main.pause();
    Thread.sleep(2500); // longer than vguard takes to count the app as in the background
    main.resume();
    Installed.settle(() -> shadowOf(phone.app).peekNextStartedActivity() != null);
    return shadowOf(phone.app).getNextStartedActivity();
  }

  /** An app from no store (no installer) with an accessibility service, enabled by the user or not. */
  static void install(Context ctx, String pkg, String label, boolean enabled) {
    PackageInfo info = new PackageInfo();
    info.packageName = pkg;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = pkg;
    info.applicationInfo.nonLocalizedLabel = label;
    shadowOf(ctx.getPackageManager()).installPackage(info);

    ResolveInfo resolve = new ResolveInfo();
    resolve.serviceInfo = new ServiceInfo();
    resolve.serviceInfo.packageName = pkg;
    resolve.serviceInfo.name = pkg + ".Helper";
    resolve.serviceInfo.applicationInfo = info.applicationInfo;
    AccessibilityServiceInfo service = new AccessibilityServiceInfo();
    ReflectionHelpers.setField(service, "mResolveInfo", resolve);
    AccessibilityManager manager = (AccessibilityManager) ctx.getSystemService(Context.ACCESSIBILITY_SERVICE);
    List<AccessibilityServiceInfo> services = new java.util.ArrayList<>(manager.getInstalledAccessibilityServiceList());
    services.add(service);
    shadowOf(manager).setInstalledAccessibilityServiceList(services);
    if (enabled) {
      Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, pkg + "/" + pkg + ".Helper");
    }
  }
}
