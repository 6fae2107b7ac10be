package app.security.settings;

import static app.security.settings.AppSettingsPinTest.dialogText;
import static app.security.settings.AppSettingsPinTest.enter;
import static app.security.settings.AppSettingsPinTest.settingsTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.security.storage.AuthPreferences;

import com.lorsatix.cybersecure.android.MainActivity;
import com.lorsatix.cybersecure.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.BackendMorePart;
import server.BackendPart;
import start.Installed;

/** Job A13, the bank account: unlock it (UNLOCK) and reset its password (CHANGE_PASSWORD); the new password then logs in. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsAccountTest {
  static final String NEW_PASSWORD = "N3w-passw0rd";

  @Test
  public void unlockAccountThenResetPasswordThatThenLogsIn() throws Exception {
    Installed phone = new Installed();
    MainActivity main = settingsTab(phone);
    BackendPart.User user = phone.server.backend.users.get(BackendPart.DEMO_USER);
    user.locked = true;
    main.findViewById(R.id.btn_unlock).performClick();
    Installed.settle(() -> main.findViewById(R.id.btn_confirm) != null);
    main.findViewById(R.id.btn_confirm).performClick();
    Installed.settle(() -> dialogText() != null && !user.locked);
    assertEquals(main.getString(R.string.alert_unlock_1bank_account), dialogText());
    assertFalse(user.locked);

    main.onBackPressed();
    Installed.settle(() -> main.findViewById(R.id.btn_reset_password) != null);
    main.findViewById(R.id.btn_reset_password).performClick();
    Installed.settle(() -> main.findViewById(R.id.lbl_dob) != null);
    enter(main, R.id.in_password, NEW_PASSWORD);
    enter(main, R.id.in_password_reenter, NEW_PASSWORD);
    enter(main, R.id.lbl_dob, BackendMorePart.datesOfBirth.get(BackendPart.DEMO_USER));
    main.findViewById(R.id.btn_submit).performClick();
    Installed.settle(() -> NEW_PASSWORD.equals(user.password) && main.getString(R.string.alert_change_password).equals(dialogText()));
    assertEquals(main.getString(R.string.alert_change_password), dialogText());
    assertEquals(NEW_PASSWORD, user.password);

    // a reinstalled app logs in with the new password (signIn reaches the SMS code step)
    AuthPreferences.getInstance(main).prefs.edit().clear().commit();
    AuthPreferences.instance = null;
    phone.signIn(NEW_PASSWORD);
  }
}
