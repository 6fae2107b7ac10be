package app.security.settings;

import static app.security.settings.AppSettingsPinTest.click;
import static app.security.settings.AppSettingsPinTest.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.security.storage.AuthPreferences;

import com.lorsatix.cybersecure.android.MainActivity;
import com.lorsatix.cybersecure.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.BackendMorePart;
import server.BackendPart;
import start.Installed;

/** The bank account: unlock it (UNLOCK) and reset its password (CHANGE_PASSWORD); the new password then logs in. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsAccountTest {
  @Test
  public void unlockAccountThenResetPasswordThatThenLogsIn() throws Exception {
    Installed phone = new Installed();
    MainActivity main = AppSettingsPinTest.settingsTab(phone);
    BackendPart.User user = phone.server.backend.users.get(BackendPart.DEMO_USER);
    user.locked = true;
    click(main, R.id.btn_unlock);
    click(main, R.id.btn_confirm);
    Installed.settle(() -> dialogText() != null);
    assertEquals(main.getString(R.string.alert_unlock_1bank_account), dialogText());
    assertFalse(user.locked);

    main.onBackPressed();
    click(main, R.id.btn_reset_password);
    String password = "N3w-passw0rd";
    AppSettingsPinTest.enter(main, new int[] {R.id.in_password, R.id.in_password_reenter, R.id.lbl_dob},
        password, password, BackendMorePart.datesOfBirth.get(BackendPart.DEMO_USER));
    click(main, R.id.btn_submit);
    String changed = main.getString(R.string.alert_change_password);
    Installed.settle(() -> changed.equals(dialogText()));
    assertEquals(changed, dialogText());
    assertEquals(password, user.password);
    ShadowDialog.getLatestDialog().findViewById(R.id.okay).performClick(); // OK: the form closes
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(main.bottomNavigation.getMenu().findItem(R.id.navigation_otp).isEnabled());

    // a reinstalled app logs in with it (signIn reaches the SMS code step)
    AuthPreferences.getInstance(main).prefs.edit().clear().commit();
    AuthPreferences.instance = null;
    phone.signIn(password);
  }
}
