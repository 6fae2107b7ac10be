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
    if (oldPinInput.getText().length() > 1 && newPinInput.getText().length() == 0 && confirmPinInput.getText().length() == 0) {
      fragment.pinManager.showOkDialog(fragment.mainActivity, fragment.E(R.string.error),
              fragment.E(R.string.enter_app_pin),
              Boolean.FALSE, new ShowPinRunnable(fragment));
    } else if (oldPinInput.getText().length() == 6 && newPinInput.getText().length() < 6 && confirmPinInput.getText().length() == 0) {
      fragment.pinManager.showOkDialog(fragment.mainActivity, fragment.E(R.string.error),
              fragment.E(R.string.enter_new_app_pin),
              Boolean.FALSE, new ResumeStateRunnable(fragment));
    } else if (oldPinInput.getText().length() == 6 && newPinInput.getText().length() == 6 && confirmPinInput.getText().length() < 6) {
      fragment.pinManager.showOkDialog(fragment.mainActivity, fragment.E(R.string.error),
              fragment.E(R.string.re_enter_new_app_pin),
              Boolean.FALSE, new RefreshStateRunnable(fragment));
    } else if (!TextUtils.equals(newPinInput.getText(), confirmPinInput.getText())) {
      fragment.pinManager.showOkDialog(fragment.mainActivity, fragment.E(R.string.error),
              fragment.E(R.string.new_pin_not_matching),
              Boolean.FALSE, new ShowToggleRunnable(fragment));
    } else if (!VTapManager.getInstance(fragment.m()).verifyTokenPin(oldPinInput.getText().toString()) && oldPinInput.getText().length() == 6) {
      oldPinInput.setText("");
      fragment.pinManager.showOkDialog(fragment.mainActivity, fragment.E(R.string.error),
              fragment.E(R.string.invalid__app_pin),
              Boolean.FALSE, new SecureFlagRunnable(fragment));
    } else {
      VTapManager manager = VTapManager.getInstance(fragment.m());
      AuthPreferences authPrefs = AuthPreferences.getInstance(
              fragment.m().getApplicationContext());
      fragment.savedBiometric = fragment.isBiometricEnabled();
      EditText pinInput = ((EditText) fragment.i().findViewById(R.id.in_pin));
      EditText confirm = (EditText) fragment.i().findViewById(R.id.in_pin_reenter);

      String confirmPin = confirm.getText().toString();
      VTapFactory.getInstance(fragment.i()).pkiFunctionChangePIN(0, pinInput.getText().toString(), confirm.getText().toString());

      if (!confirmPin.isEmpty()) {
        authPrefs.setBiometricsEnabled(biometricCheckBox.isChecked());
        String oldPin = pinInput.getText().toString();
        boolean tokenPinChanged = manager.vtap.changeTokenPIN(oldPin, confirmPin, manager.getTokenSerial()) == 40900;
        // the PKI token is only changed when one is present
        boolean pkiPinChanged = !manager.hasPkiTokenSerial()
                || manager.vtap.changeTokenPIN(oldPin, confirmPin, manager.getPkiTokenSerial()) == 40900;

        if (tokenPinChanged && pkiPinChanged && manager.verifyTokenPin(confirmPin)) {
          authPrefs.prefs.edit().putString("pin", confirmPin).apply();
          fragment.pinManager.showOkDialog(fragment.mainActivity, fragment.E(R.string.success),
                  fragment.E(R.string.alert_change_pin_success),
                  Boolean.FALSE, new DismissLoaderRunnable(fragment));
          fragment.mainActivity.setNavigationEnabled(Boolean.FALSE);
          return;
        }
      } else {
        boolean biometricActive = fragment.biometricActive;
        if (biometricActive != fragment.savedBiometric) {
          if (biometricActive) {
            authPrefs.setBiometricsEnabled(biometricCheckBox.isChecked());
            fragment.pinManager.showOkDialog(fragment.mainActivity, fragment.E(R.string.success),
                    fragment.E(R.string.biometrics_enable),
                    Boolean.FALSE, new NotifyChangeRunnable(fragment));
            fragment.biometricActive = true;
            fragment.mainActivity.setNavigationEnabled(Boolean.FALSE);
            return;
          }
          authPrefs.setBiometricsEnabled(biometricCheckBox.isChecked());
          fragment.pinManager.showOkDialog(fragment.mainActivity, fragment.E(R.string.success),
                  fragment.E(R.string.biometrics_disable),
                  Boolean.FALSE, new ShowBiometricRunnable(fragment));
          fragment.biometricActive = false;
          fragment.mainActivity.setNavigationEnabled(Boolean.FALSE);
          return;
        }
      }
      fragment.pinManager.showOkDialog(fragment.mainActivity, fragment.E(R.string.error),
              fragment.E(R.string.alert_change_pin_failed),
              Boolean.FALSE, new ClearPendingRunnable(fragment));
    }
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
