package app.provision;

import android.widget.CheckBox;

import androidx.biometric.BiometricPrompt;

public class BiometricCallback extends BiometricPrompt.a {

  public final PinFragment fragment;
  public final CheckBox checkBox;

  public BiometricCallback(PinFragment fragment, CheckBox checkBox) {
    this.fragment = fragment;
    this.checkBox = checkBox;
  }

  @Override
  public void a(int errorCode, CharSequence errString) {
    fragment.activity.runOnUiThread(new ResetCheckRunnable2(this, checkBox));
  }

  @Override
  public void b() {
    fragment.activity.runOnUiThread(new AuthFailedRunnable(this, checkBox));
  }

  @Override
  public void c(BiometricPrompt.b_2 result) {
    PinFragment.validatePins(fragment);
    PinFragment.savePin(fragment);
  }
}
