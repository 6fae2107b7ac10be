package app.security.settings;

import static app.security.settings.AppSettingsPinTest.NEW_PIN;
import static app.security.settings.AppSettingsPinTest.click;
import static app.security.settings.AppSettingsPinTest.dialogText;
import static app.security.settings.AppSettingsPinTest.enter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.security.auth.VTapManager;

import com.lorsatix.cybersecure.android.MainActivity;
import com.lorsatix.cybersecure.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.BackendMorePart;
import server.BackendPart;
import start.Installed;

/** Refusals: change PIN with a mismatched confirmation or a wrong old PIN, reset password with empty or mismatched fields. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsRefusalTest {
  MainActivity main;

  /** Submits the texts and returns the alert's text; OK closes it. */
  String submit(int[] ids, String... texts) {
    enter(main, ids, texts);
    click(main, R.id.btn_submit);
    String text = dialogText();
    ShadowDialog.getLatestDialog().findViewById(R.id.okay).performClick();
    return text;
  }

  @Test
  public void mismatchesWrongOldPinAndEmptyFieldsAreRefused() throws Exception {
    Installed phone = new Installed();
    main = AppSettingsPinTest.settingsTab(phone);
    click(main, R.id.btn_change_pin);
    int[] pins = {R.id.in_pin, R.id.in_pin_new, R.id.in_pin_reenter};
    assertEquals(main.getString(R.string.new_pin_not_matching), submit(pins, Installed.PIN, NEW_PIN, "246802"));
    assertEquals(main.getString(R.string.invalid__app_pin), submit(pins, "975310", NEW_PIN, NEW_PIN));
    assertTrue(VTapManager.getInstance(main).verifyTokenPin(Installed.PIN));

    main.onBackPressed();
    click(main, R.id.btn_reset_password);
    int[] fields = {R.id.in_password, R.id.in_password_reenter, R.id.lbl_dob};
    String dob = BackendMorePart.datesOfBirth.get(BackendPart.DEMO_USER);
    assertEquals(main.getString(R.string.empty_password_dob), submit(fields, "", "", ""));
    assertEquals(main.getString(R.string.password_not_match), submit(fields, "N3w-pass", "N3w-pasz", dob));
    assertEquals(main.getString(R.string.empty_password_dob), submit(fields, "N3w-pass", "N3w-pass", ""));
    assertEquals(BackendPart.DEMO_PASSWORD, phone.server.backend.users.get(BackendPart.DEMO_USER).password);
  }
}
