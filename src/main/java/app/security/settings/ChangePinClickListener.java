/*
 * Handles the submit tap on the change-PIN screen. A chain of checks on the old, new and confirm
 * fields picks one error dialog, and only when none of them matches does it attempt a change. The
 * change path changes the PIN on the main token and, when one exists, on the PKI token, then
 * verifies the new PIN before saving it. With an empty confirm field it records a change to the
 * biometric setting instead. Each dialog is given a runnable from this package, and navigation is
 * disabled once the dialog is shown.
 */
package app.security.settings;

import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lorsatix.cybersecure.android.R;
import com.caldefen.android.vtap.VTapFactory;

import java.util.Objects;

import app.security.auth.VTapManager;
import app.security.storage.AuthPreferences;

public final class ChangePinClickListener implements View.OnClickListener {
  public final ChangePinFragment fragment;
  public final EditText oldPinInput;
  public final EditText newPinInput;
  public final EditText confirmPinInput;
  public final CheckBox biometricCheckBox;

  @Override
  public final void onClick(View view) {
    ChangePinFragment fragment = this.fragment;
    EditText oldPinInput = this.oldPinInput;
    EditText newPinInput = this.newPinInput;
    EditText confirmPinInput = this.confirmPinInput;
    CheckBox biometricCheckBox = this.biometricCheckBox;
    Objects.requireNonNull(fragment);
    // Branches are tried in order and the first match wins. For example, old "12" with new and
    // confirm empty lands here, while old "123456", new "123" and confirm empty fails this test
    // and matches the next one.
    if (oldPinInput.getText().length() > 1 && newPinInput.getText().length() == 0 && confirmPinInput.getText().length() == 0) {
      fragment.mDialogHelper.showOkDialog(fragment.mainActivity, fragment.getString(R.string.error),
              fragment.getString(R.string.enter_app_pin),
              Boolean.FALSE, new ShowPinRunnable(fragment));
    } else if (oldPinInput.getText().length() == 6 && newPinInput.getText().length() < 6 && confirmPinInput.getText().length() == 0) {
      fragment.mDialogHelper.showOkDialog(fragment.mainActivity, fragment.getString(R.string.error),
              fragment.getString(R.string.enter_new_app_pin),
              Boolean.FALSE, new ResumeStateRunnable(fragment));
    } else if (oldPinInput.getText().length() == 6 && newPinInput.getText().length() == 6 && confirmPinInput.getText().length() < 6) {
      fragment.mDialogHelper.showOkDialog(fragment.mainActivity, fragment.getString(R.string.error),
              fragment.getString(R.string.re_enter_new_app_pin),
              Boolean.FALSE, new RefreshStateRunnable(fragment));
    } else if (!TextUtils.equals(newPinInput.getText(), confirmPinInput.getText())) {
      fragment.mDialogHelper.showOkDialog(fragment.mainActivity, fragment.getString(R.string.error),
              fragment.getString(R.string.new_pin_not_matching),
              Boolean.FALSE, new ShowToggleRunnable(fragment));
    } else if (!VTapManager.getInstance(fragment.getContext()).verifyTokenPin(oldPinInput.getText().toString()) && oldPinInput.getText().length() == 6) {
      // The rejected old PIN is cleared before the error dialog, so it has to be typed again.
      oldPinInput.setText("");
      fragment.mDialogHelper.showOkDialog(fragment.mainActivity, fragment.getString(R.string.error),
              fragment.getString(R.string.invalid__app_pin),
              Boolean.FALSE, new SecureFlagRunnable(fragment));
    } else {
      VTapManager manager = VTapManager.getInstance(fragment.getContext());
      AuthPreferences authPrefs = AuthPreferences.getInstance(
              fragment.getContext().getApplicationContext());
      // Records the biometric setting as it stands now; the empty-confirm path compares this with
      // the fragment's biometricActive flag.
      fragment.savedBiometricEnabled = fragment.isBiometricEnabled();
      // Both fields are looked up again through the activity instead of using the listener's
      // fields. The text of in_pin is passed as the old PIN below, and the text of in_pin_reenter
      // as the new PIN.
      EditText pinInput = fragment.getActivity().findViewById(R.id.in_pin);
      EditText confirm = fragment.getActivity().findViewById(R.id.in_pin_reenter);

      String confirmPin = confirm.getText().toString();
      // Called for function 0 with both values before the empty check, so it also runs when only
      // the biometric setting is being changed.
      VTapFactory.getInstance(fragment.getActivity()).pkiFunctionChangePIN(0, pinInput.getText().toString(), confirm.getText().toString());

      if (!confirmPin.isEmpty()) {
        // The checkbox state is saved before the PIN change result is known, so it stays saved
        // even if the change then fails.
        authPrefs.setBiometricsEnabled(biometricCheckBox.isChecked());
        String oldPin = pinInput.getText().toString();
        // A change counts only when the call returns exactly 40900.
        boolean tokenPinChanged = manager.vtap.changeTokenPIN(oldPin, confirmPin, manager.getTokenSerial()) == 40900;
        // the PKI token is only changed when one is present
        boolean pkiPinChanged = !manager.hasPkiTokenSerial()
                || manager.vtap.changeTokenPIN(oldPin, confirmPin, manager.getPkiTokenSerial()) == 40900;

        // All three must hold: the main token changed, the PKI token changed or is absent, and the
        // new PIN verifies. Otherwise control drops to the failure dialog below.
        if (tokenPinChanged && pkiPinChanged && manager.verifyTokenPin(confirmPin)) {
          // The copy under "pin" is updated only after the token side has accepted the new PIN.
          authPrefs.prefs.edit().putString("pin", confirmPin).apply();
          fragment.mDialogHelper.showOkDialog(fragment.mainActivity, fragment.getString(R.string.success),
                  fragment.getString(R.string.alert_change_pin_success),
                  Boolean.FALSE, new DismissLoaderRunnable(fragment));
          fragment.mainActivity.setNavigationEnabled(Boolean.FALSE);
          return;
        }
      } else {
        boolean biometricActive = fragment.biometricActive;
        // A toggle counts only when the flag differs from the value saved above. If they match,
        // nothing changed and the failure dialog follows; for example, all fields empty with the
        // checkbox untouched.
        if (biometricActive != fragment.savedBiometricEnabled) {
          if (biometricActive) {
            authPrefs.setBiometricsEnabled(biometricCheckBox.isChecked());
            fragment.mDialogHelper.showOkDialog(fragment.mainActivity, fragment.getString(R.string.success),
                    fragment.getString(R.string.biometrics_enable),
                    Boolean.FALSE, new NotifyChangeRunnable(fragment));
            fragment.biometricActive = true;
            fragment.mainActivity.setNavigationEnabled(Boolean.FALSE);
            return;
          }
          authPrefs.setBiometricsEnabled(biometricCheckBox.isChecked());
          fragment.mDialogHelper.showOkDialog(fragment.mainActivity, fragment.getString(R.string.success),
                  fragment.getString(R.string.biometrics_disable),
                  Boolean.FALSE, new ShowBiometricRunnable(fragment));
          fragment.biometricActive = false;
          fragment.mainActivity.setNavigationEnabled(Boolean.FALSE);
          return;
        }
      }
      // Reached when the PIN change failed, or when neither the PIN nor the biometric setting
      // changed.
      fragment.mDialogHelper.showOkDialog(fragment.mainActivity, fragment.getString(R.string.error),
              fragment.getString(R.string.alert_change_pin_failed),
              Boolean.FALSE, new ClearPendingRunnable(fragment));
    }
    // Every error branch ends here; the success branches disable navigation themselves and return
    // early.
    fragment.mainActivity.setNavigationEnabled(Boolean.FALSE);
  }

  public ChangePinClickListener(ChangePinFragment fragment, EditText oldPinInput,
                                EditText newPinInput, EditText confirmPinInput,
                                CheckBox biometricCheckBox) {
    this.fragment = fragment;
    this.oldPinInput = oldPinInput;
    this.newPinInput = newPinInput;
    this.confirmPinInput = confirmPinInput;
    this.biometricCheckBox = biometricCheckBox;
  }
}
