package com.lorsatix.cybersecure.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.BackendMorePart;
import server.BackendPart;
import start.Installed;

/** An sso deep link on a provisioned install opens IDPActivity (confirm, deny, expired); SSOActivity by its own link. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppIdpTest {
  static final String CALLBACK = "https://portal.example/back";

  Installed phone;
  String ref;

  /** A login to Portal waiting at the bank for confirmation in the app. */
  void pending() {
    ref = BackendMorePart.createIdpRequest(BackendPart.DEMO_USER, "Portal", CALLBACK);
  }

  /** One provisioned install (the sandbox keeps the SDKs' state between tests), then each way a login can go. */
  @Test
  public void ssoLinksOnAProvisionedInstall() throws Exception {
    phone = new Installed();
    phone.provision(false);
    confirmSendsTheOtpAndOpensTheCallback();
    denyShowsRejectedAndReturnsToTheApp();
    anExpiredReferenceShowsExpired();
    ssoLinkAuthenticatesAndItsButtonOpensTheCallback();
    anUnknownReferenceFailsAndCloses();
  }

  /** Opens the deep link as a browser would (the activity the manifest names for it) and follows it to IDPActivity. */
  IDPActivity openLink() throws Exception {
    Intent link = new Intent(Intent.ACTION_VIEW,
        Uri.parse("cybersecure://sso?referenceNo=" + ref + "&appName=Portal&callbackLink=" + Uri.encode(CALLBACK)));
    String target = phone.app.getPackageManager().resolveActivity(link, 0).activityInfo.name;
    assertEquals(LaunchActivity.class.getName(), target);
    Robolectric.buildActivity(LaunchActivity.class, link).setup();
    Installed.settle(() -> shadowOf(phone.app).peekNextStartedActivity() != null);
    Intent next = shadowOf(phone.app).getNextStartedActivity();
    assertEquals(IDPActivity.class.getName(), next.getComponent().getClassName());
    IDPActivity idp = Robolectric.buildActivity(IDPActivity.class, next).setup().get();
    // the request's details loaded (spinner gone) or failed (error shown)
    Installed.settle(() -> idp.findViewById(R.id.pb_spinner).getVisibility() == View.GONE
        || idp.findViewById(R.id.lbl_error).getVisibility() == View.VISIBLE);
    return idp;
  }

  static String text(android.app.Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  /** The bank's record of the request and the activity entry it made for it. */
  void assertRecorded(String status) throws Exception {
    assertEquals(status, BackendMorePart.idpRequests.get(ref).status);
    JSONObject latest = BackendMorePart.activity.get(BackendPart.DEMO_USER).get(0);
    assertEquals(ref, latest.getString("transactionNo"));
    assertEquals(status, latest.getString("status"));
  }

  void confirmSendsTheOtpAndOpensTheCallback() throws Exception {
    pending();
    IDPActivity idp = openLink();
    assertEquals("Portal", text(idp, R.id.lbl_app));
    Button yes = idp.findViewById(R.id.btn_idp_yes);
    assertTrue(yes.isEnabled());

    yes.performClick();
    Installed.settle(() -> shadowOf(phone.app).peekNextStartedActivity() != null);
    Intent callback = shadowOf(phone.app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, callback.getAction());
    assertEquals(CALLBACK, callback.getDataString());
    assertRecorded("APPROVED");
  }

  void denyShowsRejectedAndReturnsToTheApp() throws Exception {
    pending();
    IDPActivity idp = openLink();
    idp.findViewById(R.id.btn_idp_no).performClick();
    Button back = idp.findViewById(R.id.btn_report);
    Installed.settle(() -> back.getVisibility() == View.VISIBLE);
    assertRecorded("REJECTED");
    assertEquals(idp.getString(R.string.auth_rejected), text(idp, R.id.lbl_you));
    assertEquals("Return to Portal", back.getText().toString());
    assertEquals(View.GONE, idp.findViewById(R.id.btn_idp_yes).getVisibility());

    back.performClick();
    assertEquals(CALLBACK, shadowOf(phone.app).getNextStartedActivity().getDataString());
  }

  void anExpiredReferenceShowsExpired() throws Exception {
    pending();
    // the request's two minutes have passed
    Field expiresAt = BackendMorePart.Request.class.getField("expiresAt");
    expiresAt.setAccessible(true);
    expiresAt.setLong(BackendMorePart.idpRequests.get(ref), System.currentTimeMillis() - 1);

    IDPActivity idp = openLink();
    assertRecorded("EXPIRED");
    assertEquals(idp.getString(R.string.auth_expired), text(idp, R.id.lbl_you));
    assertEquals(idp.getString(R.string.auth_expired_msg, "Portal"), text(idp, R.id.lbl_info));
    assertEquals(View.VISIBLE, idp.findViewById(R.id.btn_report).getVisibility());
    assertEquals(View.GONE, idp.findViewById(R.id.btn_idp_yes).getVisibility());
  }

  void ssoLinkAuthenticatesAndItsButtonOpensTheCallback() throws Exception {
    pending();
    // a browser's intent:// link carries the reference as extras
    Intent link = Intent.parseUri("intent://authenticate#Intent;scheme=cybersecure;S.referenceNo=" + ref
        + ";S.appName=Portal;S.callbackLink=" + Uri.encode(CALLBACK) + ";end", Intent.URI_INTENT_SCHEME);
    assertEquals(SSOActivity.class.getName(), phone.app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
    SSOActivity sso = Robolectric.buildActivity(SSOActivity.class, link).setup().get();
    Button button = sso.findViewById(R.id.btn_submit);
    Installed.settle(() -> button.getVisibility() == View.VISIBLE);
    assertRecorded("APPROVED");
    assertEquals(sso.getString(R.string.authentication_success), text(sso, R.id.lbl_result));
    assertEquals(sso.getString(R.string.auth_successful_msg, "Portal"), text(sso, R.id.lbl_result_desc));
    button.performClick();
    assertEquals(CALLBACK, shadowOf((WebView) sso.findViewById(R.id.wv_deeplink)).getLastLoadedUrl());

    // the same link again: the bank refuses it, and without a callback the button closes the screen
    SSOActivity again = Robolectric.buildActivity(SSOActivity.class,
        new Intent(Intent.ACTION_VIEW, Uri.parse("cybersecure://authenticate")).putExtra("referenceNo", ref)).setup().get();
    Button ok = again.findViewById(R.id.btn_submit);
    Installed.settle(() -> ok.getVisibility() == View.VISIBLE);
    assertEquals(again.getString(R.string.authentication_failed), text(again, R.id.lbl_result));
    assertEquals("The request is approved", text(again, R.id.lbl_result_desc));
    assertEquals(again.getString(R.string.ok), ok.getText().toString());
    ok.performClick();
    assertTrue(again.isFinishing());
  }

  void anUnknownReferenceFailsAndCloses() throws Exception {
    ref = "REF-NOT-ISSUED";
    IDPActivity idp = openLink();
    assertEquals(idp.getString(R.string.push_info_failed), text(idp, R.id.lbl_timestamp));
    assertEquals(View.VISIBLE, idp.findViewById(R.id.lbl_error).getVisibility());
    assertEquals(View.GONE, idp.findViewById(R.id.btn_idp_yes).getVisibility());
    assertFalse(idp.findViewById(R.id.btn_idp_no).isEnabled());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertTrue(idp.isFinishing());
  }
}
