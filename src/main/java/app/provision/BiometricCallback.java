/*
 * Receives BiometricPrompt results for PinFragment's PIN registration: errors and failed attempts
 * post a reset runnable holding the fingerprint checkbox to the UI thread, while success validates
 * and saves the PIN.
 */
package app.provision;

import android.widget.CheckBox;

import androidx.biometric.BiometricPrompt;

public class BiometricCallback extends BiometricPrompt.AuthenticationCallback {

  public final PinFragment fragment;
  public final CheckBox checkBox;

  public BiometricCallback(PinFragment fragment, CheckBox checkBox) {
    this.fragment = fragment;
    this.checkBox = checkBox;
  }

  @Override
  public void onAuthenticationError(int errorCode, CharSequence errString) {
    fragment.activity.runOnUiThread(new ResetCheckRunnable2(this, checkBox));
  }

  @Override
  public void onAuthenticationFailed() {
    fragment.activity.runOnUiThread(new ResetCheckRunnable(this, checkBox));
  }

  @Override
  public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
    // Runs on PinFragment's main executor, so the views can be touched directly here.
    PinFragment.validatePins(fragment);
    PinFragment.savePin(fragment);
  }
}
