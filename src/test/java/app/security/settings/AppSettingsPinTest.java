package app.security.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.hardware.biometrics.BiometricManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.security.storage.AuthPreferences;

import com.lorsatix.cybersecure.android.LoginActivity;
import com.lorsatix.cybersecure.android.MainActivity;
import com.lorsatix.cybersecure.android.R;
import com.caldefen.android.vtap.VTapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

import start.Installed;

/** Job A13, change PIN: the settings tab changes both the token and the PKI PIN; then only the new PIN unlocks. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsPinTest {
  static final String NEW_PIN = "246801";

  static MainActivity settingsTab(Installed phone) throws Exception {
    Intent intent = phone.provision(false);
    MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    main.bottomNavigation.setSelectedItemId(R.id.navigation_settings);
    shadowOf(Looper.getMainLooper()).idle();
    return main;
  }

  static String dialogText() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    return dialog == null ? null : ((TextView) dialog.findViewById(R.id.content)).getText().toString();
  }

  static void enter(MainActivity main, int id, String text) {
    ((EditText) main.findViewById(id)).setText(text);
  }

  @Test
  public void changePinChangesTokenAndPkiPins() throws Exception {
    Installed phone = new Installed();
    ((ShadowBiometricManager) Shadow.extract(phone.app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
    MainActivity main = settingsTab(phone);
    main.findViewById(R.id.btn_change_pin).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    // biometrics on: the fingerprint confirms, submit saves it
    ((CheckBox) main.findViewById(R.id.in_enable_fingerprint)).setChecked(true);
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    shadowOf(Looper.getMainLooper()).idle();
    main.findViewById(R.id.btn_submit).performClick();
    assertEquals(main.getString(R.string.biometrics_enable), dialogText());
    assertEquals(true, AuthPreferences.getInstance(main).prefs.getBoolean("biometrics", false));

    enter(main, R.id.in_pin, Installed.PIN);
    enter(main, R.id.in_pin_new, NEW_PIN);
    enter(main, R.id.in_pin_reenter, NEW_PIN);
    main.findViewById(R.id.btn_submit).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(main.getString(R.string.alert_change_pin_success), dialogText());
    assertEquals(41114, VTapFactory.getInstance(main).pkiFunctionCheckPIN(0, NEW_PIN, true));

    // at the next start only the new PIN unlocks
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(phone.app, LoginActivity.class)).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    ((EditText) login.findViewById(R.id.in_pin)).setText(Installed.PIN);
    login.findViewById(R.id.btn_login).performClick();
    assertEquals(login.getString(R.string.invalid_pin), dialogText());
    ((EditText) login.findViewById(R.id.in_pin)).setText(NEW_PIN);
    login.findViewById(R.id.btn_login).performClick();
    assertEquals(MainActivity.class.getName(), shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());
  }
}
