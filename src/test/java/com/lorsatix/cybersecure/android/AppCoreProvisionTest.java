package com.lorsatix.cybersecure.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Installed.settle;
import static start.Installed.shown;

import android.app.Application;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.provision.PinFragment;
import app.provision.ProvisionFragment;
import app.provision.ProvisionFragment2;
import app.security.auth.KeyStoreSigner;

import java.time.Duration;
import java.util.Base64;
import java.util.Set;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.BackendPart;
import server.StandInServer;
import server.TokenServerPart;

import start.Installed;

/**
 * Provisioning and signed calls: credentials, the SMS code the backend sends (auto-filled through SMS_RETRIEVED), login
 * with the device's EC key, and the challenge-response that signs the calls after login.
 */
@RunWith(RobolectricTestRunner.class)
public class AppCoreProvisionTest {
  Installed phone;
  StandInServer server;
  Application app;

  @Before
  public void setUp() throws Exception {
    phone = new Installed();
    server = phone.server;
    app = phone.app;
  }

  @Test
  public void smsCodeLogsInAndLaterCallsAreSignedByTheDeviceKey() throws Exception {
    LoginActivity login = phone.signIn(BackendPart.DEMO_PASSWORD);
    settle(() -> shown(login) instanceof PinFragment && server.backend.sessions.values().stream().anyMatch(BackendPart.Session::verified));
    assertTrue(shown(login) instanceof PinFragment);

    // login registered the key the app signs with; the call after login answered the backend's challenge with it
    BackendPart.Session session = server.backend.sessions.values().stream().filter(BackendPart.Session::verified).findFirst().orElse(null);
    assertNotNull(session);
    assertEquals(BackendPart.DEMO_USER, session.username);
    assertEquals(Base64.getEncoder().encodeToString(KeyStoreSigner.instance.publicKey.getEncoded()),
        session.device.ecPublicKey);
  }

  @Test
  public void aPinTwiceProvisionsTheTokensAndOpensTheMainScreen() throws Exception {
    phone.provision(false);
    // the OTP and PKI tokens the backend had issued belong to the user's device; push and both CSRs reached the token server
    BackendPart.Device device = server.backend.devices.values().stream().filter(d -> BackendPart.DEMO_USER.equals(d.username)).findFirst().orElse(null);
    assertNotNull(device);
    assertTrue(device.tokenSerials.stream().anyMatch(serial -> "OTP".equals(server.token.tokens.get(serial).type)));
    TokenServerPart.Token pki = device.tokenSerials.stream().map(server.token.tokens::get).filter(t -> "PKI".equals(t.type)).findFirst().orElse(null);
    assertNotNull(pki);
    assertNotNull(pki.pushToken);
    assertEquals(Set.of(0, 1), pki.certificates.keySet());
  }

  /** Waits for the dialog DialogHelper shows, returns its text and presses its OK. */
  static String refusal() throws InterruptedException {
    settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    String text = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString();
    ShadowDialog.getLatestDialog().findViewById(R.id.okay).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    return text;
  }

  void type(LoginActivity login, int field, String text, int button) {
    ((EditText) login.findViewById(field)).setText(text);
    login.findViewById(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void eachStepRefusesWhatItMustAndStays() throws Exception {
    int sessions = server.backend.sessions.size();
    LoginActivity login = phone.signIn("not-the-password");
    assertEquals("Invalid username or password", refusal()); // the backend's refusal at LOGIN, OK goes back
    assertEquals(sessions, server.backend.sessions.size());
    assertTrue(shown(login) instanceof ProvisionFragment2);

    type(login, R.id.in_username, "", R.id.btn_submit);
    assertEquals(app.getString(R.string.one_character), refusal());
    ((EditText) login.findViewById(R.id.in_username)).setText(BackendPart.DEMO_USER);
    type(login, R.id.in_password, "", R.id.btn_submit);
    assertEquals(app.getString(R.string.invalid_username_or_pwd), refusal());
    assertTrue(shown(login) instanceof ProvisionFragment2);

    type(login, R.id.in_password, BackendPart.DEMO_PASSWORD, R.id.btn_submit);
    settle(() -> shown(login) instanceof ProvisionFragment);
    String code = server.backend.lastSms(BackendPart.DEMO_PHONE).replaceAll("\\D", "");
    type(login, R.id.in_otp, code.charAt(0) == '9' ? "0" + code.substring(1) : "9" + code.substring(1), R.id.btn_submit);
    settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    assertEquals("Invalid verification code",
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString());
    ShadowDialog.getLatestDialog().dismiss();
    assertTrue(shown(login) instanceof ProvisionFragment);

    TextView resend = login.findViewById(R.id.btn_resend_otp);
    resend.performClick();
    settle(() -> !code.equals(server.backend.lastSms(BackendPart.DEMO_PHONE).replaceAll("\\D", "")));
    assertFalse(resend.isEnabled());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    assertFalse(resend.isEnabled());
    assertEquals(app.getString(R.string.resend_otp_cooldown, ((ProvisionFragment) shown(login)).resendCountdown), resend.getText().toString());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    assertTrue(resend.isEnabled());
    assertEquals(app.getString(R.string.resend_otp), resend.getText().toString());

    type(login, R.id.in_otp, server.backend.lastSms(BackendPart.DEMO_PHONE).replaceAll("\\D", ""), R.id.btn_submit);
    settle(() -> shown(login) instanceof PinFragment);
    ((CheckBox) login.findViewById(R.id.in_enable_fingerprint)).setChecked(false);
    type(login, R.id.in_pin, "1357", R.id.btn_register_pin_app);
    assertEquals(app.getString(R.string.enter_new_app_pin), refusal());
    ((EditText) login.findViewById(R.id.in_pin)).setText("135790");
    type(login, R.id.in_pin_reenter, "135791", R.id.btn_register_pin_app);
    assertEquals(app.getString(R.string.not_match), refusal());
    assertTrue(shown(login) instanceof PinFragment);
  }
}
