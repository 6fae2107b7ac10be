package com.lorsatix.cybersecure.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import app.activity.ui.ActivityFragment;
import app.inbox.ui.InboxFragment;
import app.otp.OtpFragment;
import app.security.settings.SettingsFragment;
import app.unlock.UnlockFragment;

import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

import server.BackendMorePart;
import server.BackendPart;
import server.StandInServer;

import start.Installed;

/**
 * Unlock, pre-warn, the OTP tab and signed calls on one phone provisioned through the app's own flow (PIN and
 * fingerprint), started again from the launcher for each step. One test: the token SDK's stand-ins and the native TA
 * keep their state per JVM, so a class provisions one phone.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUnlockTest {
  Installed phone;
  StandInServer server;

  @Test
  public void unlockPreWarnOtpTabAndSignedCalls() throws Exception {
    phone = new Installed();
    server = phone.server;
    phone.provision(true);
    // the backend wants a fresh challenge for every call (its margin is beyond the verified window)
    server.backend.config.put("cybersecure.mobile.challengeSecondsBeforeExpiry", 2 * BackendPart.VERIFIED_SECONDS);

    MainActivity main = fingerprintThenPreWarn();
    otpTabAndNavigation(main);
    badSignatureIsRefused(main);
    pinUnlocks();
    wrongPinsAreRefusedAndLockTheToken();
  }

  /** Fingerprint, then pre-warn: the prompt opens at once; its success unlocks with the saved PIN, pre-warn, Proceed. */
  MainActivity fingerprintThenPreWarn() throws Exception {
    BackendMorePart.preWarnHtml = "<html><body>Scheduled maintenance tonight</body></html>";
    LoginActivity login = relaunch();
    Installed.settle(() -> login.preWarn.preWarnData.body != null);
    assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    Intent next = started();
    assertEquals(PreWarn_Activity.class.getName(), next.getComponent().getClassName());
    assertEquals(BackendMorePart.preWarnHtml, next.getStringExtra("body"));
    PreWarn_Activity preWarn = Robolectric.buildActivity(PreWarn_Activity.class, next).setup().get();
    preWarn.findViewById(R.id.btn_proceed).performClick();
    next = started();
    assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    BackendMorePart.preWarnHtml = null;
    return Robolectric.buildActivity(MainActivity.class, next).setup().get();
  }

  /** The OTP tab shows the token's TOTP, which the token server accepts; the countdown moves; a tap copies it. */
  void otpTabAndNavigation(MainActivity main) throws Exception {
    assertTrue(shown(main) instanceof OtpFragment);
    TextView otpView = main.findViewById(R.id.txt_otp);
    Installed.settle(() -> otpView.getText().length() > 0);
    String otp = otpView.getText().toString().replace(" ", "");
    assertTrue(otp, server.token.tokens.keySet().stream().anyMatch(serial -> server.token.verifyTotp(serial, otp)));

    TextView seconds = main.findViewById(R.id.txt_expiring_secs);
    String before = seconds.getText().toString();
    Installed.settle(() -> !before.equals(seconds.getText().toString()));
    assertNotEquals(before, seconds.getText().toString());

    otpView.performClick();
    ClipboardManager clipboard = main.getSystemService(ClipboardManager.class);
    assertEquals(otp, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

    int[] tabs = {R.id.navigation_activity, R.id.navigation_inboxContent, R.id.navigation_settings, R.id.navigation_otp};
    Class<?>[] fragments = {ActivityFragment.class, InboxFragment.class, SettingsFragment.class, OtpFragment.class};
    for (int i = 0; i < tabs.length; i++) {
      main.bottomNavigation.setSelectedItemId(tabs[i]);
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(fragments[i], shown(main).getClass());
    }
  }

  /** The backend checks the challenge's signature against the key it knows; another key's is refused. */
  void badSignatureIsRefused(MainActivity main) throws Exception {
    BackendPart.Device device = server.backend.devices.values().iterator().next();
    String registered = device.ecPublicKey;
    KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
    ec.initialize(256);
    device.ecPublicKey = Base64.getEncoder().encodeToString(ec.generateKeyPair().getPublic().getEncoded());
    ShadowDialog.reset();
    main.bottomNavigation.setSelectedItemId(R.id.navigation_activity);
    Installed.settle(() -> ShadowDialog.getLatestDialog() != null);
    assertEquals(main.getString(R.string.invalid_signature), dialogText());
    device.ecPublicKey = registered;
  }

  /** PIN: a short PIN and a wrong one are refused; the right one opens the main screen (no pre-warn now). */
  void pinUnlocks() throws Exception {
    LoginActivity login = relaunch();
    assertNull(enterPin(login, "1357"));
    assertEquals(login.getString(R.string.invalid_pin), dialogText());
    assertNull(enterPin(login, "000000"));
    assertEquals("", ((EditText) login.findViewById(R.id.in_pin)).getText().toString());
    Intent next = enterPin(login, Installed.PIN);
    assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

    // opened for an inbox message, the unlock opens the main screen once, on that message
    Intent forMessage = new Intent(phone.app, LoginActivity.class).putExtra("messageId", "MSG-1");
    LoginActivity messageLogin = Robolectric.buildActivity(LoginActivity.class, forMessage).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    next = enterPin(messageLogin, Installed.PIN);
    assertEquals("MSG-1", next.getStringExtra("msgId"));
    assertNull(shadowOf(phone.app).getNextStartedActivity());
  }

  /** Each wrong PIN counts in the token; the fifth locks it, and then the right PIN no longer unlocks. */
  void wrongPinsAreRefusedAndLockTheToken() throws Exception {
    LoginActivity login = relaunch();
    for (int i = 0; i < 5; i++) {
      assertNull(enterPin(login, "24680" + i));
      assertEquals(login.getString(R.string.invalid_pin), dialogText());
    }
    assertNull(enterPin(login, Installed.PIN));
    assertEquals(login.getString(R.string.invalid_pin), dialogText());
  }

  /** Starts the app again from the launcher and opens the screen it routes to. */
  LoginActivity relaunch() throws Exception {
    Intent next = phone.launch();
    assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(Installed.shown(login) instanceof UnlockFragment);
    return login;
  }

  Intent started() throws Exception {
    Installed.settle(() -> shadowOf(phone.app).peekNextStartedActivity() != null);
    return shadowOf(phone.app).getNextStartedActivity();
  }

  Intent enterPin(LoginActivity login, String pin) {
    ((EditText) login.findViewById(R.id.in_pin)).setText(pin);
    login.findViewById(R.id.btn_login).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(phone.app).getNextStartedActivity();
  }

  static android.app.Fragment shown(Activity main) {
    return main.getFragmentManager().findFragmentById(R.id.frag_main);
  }

  static String dialogText() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    return ((TextView) dialog.findViewById(R.id.content)).getText().toString();
  }
}
