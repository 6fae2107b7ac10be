package com.lorsatix.cybersecure.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Installed.settle;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.EditText;

import app.provision.PinFragment;
import app.security.auth.ServerApi;

import java.security.Security;
import java.util.Map;

import keystore.AndroidKeyStoreProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSettings;

import server.BackendMorePart;
import server.BackendPart;
import server.StandInServer;
import start.StartApp;

/**
 * The app started as a launcher starts it (vguard started by its start-up), the user logged in; a second
 * display is added -> DisplayMonitor -> VGUARD_SCREEN_SHARING_DETECTED -> ScreenShareMonitor -> THREAT_INFO reaches the
 * backend -> Screenshare_Activity shows its page, whose links act.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreatScreenShareTest {

  @Test
  public void aSecondDisplayIsReportedAndTheWarningPageShown() throws Exception {
    StandInServer server = StandInServer.start();
    server.backend.config.put("cybersecure.mobile.android.screenshare", "/screenshare-warning");
    if (Security.getProvider("AndroidKeyStore") == null) {
      Security.addProvider(new AndroidKeyStoreProvider());
    }
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.POST_NOTIFICATIONS);
    ShadowSettings.setCanDrawOverlays(true);
    StartApp.Device.installNativeLibraries(app);
    Activity login = StartApp.Screen.settle(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(app, LaunchActivity.class));
    assertTrue(login instanceof LoginActivity);

    ((EditText) login.findViewById(R.id.in_username)).setText(BackendPart.DEMO_USER);
    ((EditText) login.findViewById(R.id.in_password)).setText(BackendPart.DEMO_PASSWORD);
    login.findViewById(R.id.btn_submit).performClick();
    settle(() -> server.backend.lastSms(BackendPart.DEMO_PHONE) != null && login.findViewById(R.id.in_otp) != null);
    app.sendBroadcast(new Intent("com.google.android.gms.auth.api.phone.SMS_RETRIEVED")
        .putExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE", server.backend.lastSms(BackendPart.DEMO_PHONE))
        .setPackage(app.getPackageName()));
    settle(() -> login.getFragmentManager().findFragmentById(R.id.frag_login) instanceof PinFragment
        && server.backend.sessions.values().stream().anyMatch(BackendPart.Session::verified));
    shadowOf(app).clearNextStartedActivities();
    BackendMorePart.threatReports.clear();

    ShadowDisplayManager.addDisplay("w480dp-h800dp", "Cast to TV");
    settle(() -> !BackendMorePart.threatReports.isEmpty() && login.isFinishing());

    assertEquals(1, BackendMorePart.threatReports.size());
    JSONObject report = BackendMorePart.threatReports.get(0);
    assertEquals("screenshare", report.getString("type"));
    assertEquals(BackendPart.DEMO_USER, report.getString("username"));
    assertTrue(report.getString("data"), report.getString("data").contains("Cast to TV"));
    Intent next = shadowOf(app).getNextStartedActivity();
    assertEquals(Screenshare_Activity.class.getName(), next.getComponent().getClassName());
    Screenshare_Activity warning = Robolectric.buildActivity(Screenshare_Activity.class, next).setup().get();
    assertEquals("file:///android_asset/threat-detection/cbscreenshare.html",
        shadowOf(warning.webView).getLastLoadedUrl());

    // the page's links: proceed goes back to login, quit closes the app
    WebViewClient links = shadowOf(warning.webView).getWebViewClient();
    assertTrue(links.shouldOverrideUrlLoading(warning.webView, link("https://app-portal.example/proceedtologin")));
    assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    assertTrue(ServerApi.screenshareShown);
    Screenshare_Activity again = Robolectric.buildActivity(Screenshare_Activity.class, next).setup().get();
    shadowOf(again.webView).getWebViewClient().shouldOverrideUrlLoading(again.webView, link("https://app-portal.example/quitapp"));
    assertTrue(again.isFinishing());
    assertFalse(ServerApi.screenshareShown);
  }

  private static WebResourceRequest link(String url) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }
}
