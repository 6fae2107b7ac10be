package com.lorsatix.cybersecure.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;

import com.caldefen.android.AccessibilityServiceChecker;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import server.StandInServer;
import start.StartApp;

/**
 * Job A11, sideload: an app installed from no store with an enabled accessibility service, found by vguard's
 * AccessibilityServiceChecker -> ScreenShareMonitor (registered by LoginActivity) -> SideLoadAlertActivity, whose page
 * lists it. The SDK runs the check once, at its start, before any monitor is registered: the test runs it again
 * with the app on its login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreatSideloadTest {

  @Test
  public void aSideloadedAccessibilityAppOpensTheAlertListingIt() throws Exception {
    StandInServer server = StandInServer.start();
    server.backend.config.put("cybersecure.mobile.android.sideload", "/sideload-warning");
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.POST_NOTIFICATIONS);
    ShadowSettings.setCanDrawOverlays(true);
    install(app, "com.example.remote", "Remote Helper", true);
    install(app, "com.example.reader", "Screen Reader", false);

    StartApp.Device.installNativeLibraries(app);
    Activity login = StartApp.Screen.settle(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(app, LaunchActivity.class));
    assertTrue(login instanceof LoginActivity);

    // vguard's check, run by the SDK at its start (before this activity's monitor is registered), runs again now
    AccessibilityServiceChecker.getInstance().broadcastServiceStatus(app);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(login.isFinishing());
    Intent next = shadowOf(app).getNextStartedActivity();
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

  /** An app from no store (no installer) with an accessibility service, enabled by the user or not. */
  private static void install(Context ctx, String pkg, String label, boolean enabled) {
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
