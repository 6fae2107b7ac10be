package app.security.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.caldefen.android.vtap.VTapFactory;
import com.lorsatix.cybersecure.android.LoginActivity;
import com.lorsatix.cybersecure.android.MainActivity;
import com.lorsatix.cybersecure.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

import start.Installed;

/** Change PIN: biometrics toggle, then both token and PKI PINs changed; only the new PIN unlocks. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsPinTest {
  static final String NEW_PIN = "246801";

  /** A provisioned install's main screen on its settings tab. */
  static MainActivity settingsTab(Installed phone) throws Exception {
    MainActivity main = Robolectric.buildActivity(MainActivity.class, phone.provision(false)).setup().get();
    main.bottomNavigation.setSelectedItemId(R.id.navigation_settings);
    shadowOf(Looper.getMainLooper()).idle();
    return main;
  }

  static String dialogText() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    return dialog == null ? null : ((TextView) dialog.findViewById(R.id.content)).getText().toString();
  }

  static void click(Activity screen, int id) {
    shadowOf(Looper.getMainLooper()).idle();
    screen.findViewById(id).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  static void enter(Activity screen, int[] ids, String... texts) {
    for (int i = 0; i < ids.length; i++) {
      ((EditText) screen.findViewById(ids[i])).setText(texts[i]);
    }
  }

  @Test
  public void changePinChangesTokenAndPkiPins() throws Exception {
    Installed phone = new Installed();
    ((ShadowBiometricManager) Shadow.extract(phone.app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
    MainActivity main = settingsTab(phone);
    click(main, R.id.btn_change_pin);
    ((CheckBox) main.findViewById(R.id.in_enable_fingerprint)).setChecked(true);
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    click(main, R.id.btn_submit);
    assertEquals(main.getString(R.string.biometrics_enable), dialogText());

    enter(main, new int[] {R.id.in_pin, R.id.in_pin_new, R.id.in_pin_reenter}, Installed.PIN, NEW_PIN, NEW_PIN);
    click(main, R.id.btn_submit);
    assertEquals(main.getString(R.string.alert_change_pin_success), dialogText());
    assertEquals(41114, VTapFactory.getInstance(main).pkiFunctionCheckPIN(0, NEW_PIN, true));

    LoginActivity login = Robolectric.buildActivity(LoginActivity.class, phone.launch()).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    enter(login, new int[] {R.id.in_pin}, Installed.PIN);
    click(login, R.id.btn_login);
    assertEquals(login.getString(R.string.invalid_pin), dialogText());
    enter(login, new int[] {R.id.in_pin}, NEW_PIN);
    click(login, R.id.btn_login);
    assertEquals(MainActivity.class.getName(), shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());
  }
}
