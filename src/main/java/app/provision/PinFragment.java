/*
 * Lets the user set a six-character app PIN, entered twice, optionally bound to biometrics. Text
 * watchers move the keyboard between the two fields, and the register button runs validatePins.
 * With the fingerprint box checked it creates a keystore AES key that needs user authentication
 * and opens a BiometricPrompt whose BiometricCallback saves on success; unchecked, it calls
 * savePin directly, which stores the PIN and the biometrics choice and moves on to
 * ProvisionFragment3.
 */
package app.provision;

import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.security.auth.DialogHelper;
import app.security.auth.VTapManager;
import app.security.storage.AuthPreferences;
import app.util.KeyboardUtil;
import app.util.TextUtil;

import com.lorsatix.cybersecure.android.LoginActivity;
import com.lorsatix.cybersecure.android.R;

import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

public class PinFragment extends Fragment {
  public DialogHelper alertDialogs = new DialogHelper();
  public LoginActivity activity;
  public Executor executor;
  public BiometricPrompt biometricPrompt;
  public Toolbar toolbar;
  public TextView titleView;

  /**
   * Static, so it is shared by every PinFragment instance; reassigned on each biometric
   * registration attempt.
   */
  public static VTapManager keyAliasHelper;

  /**
   * Looked up through the activity, so the fragment's view must be attached; savePin and the
   * biometric path disable it to block repeat taps.
   */
  public final void setRegisterEnabled(boolean isEnabled) {
    Button submitBtn = activity.findViewById(R.id.btn_register_pin_app);
    submitBtn.setEnabled(isEnabled);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    activity = (LoginActivity) getActivity();
    return inflater.inflate(R.layout.provision_pin_fragment, container, false);
  }

  @Override
  public void onViewCreated(final View view, Bundle savedInstanceState) {
    final EditText pinField = view.findViewById(R.id.in_pin);

    titleView = view.findViewById(R.id.custom_title);
    toolbar = view.findViewById(R.id.toolbar);

    AppCompatActivity homeActivity = (AppCompatActivity) getActivity();
    homeActivity.setSupportActionBar(this.toolbar);
    homeActivity.getSupportActionBar().setTitle("");
    titleView.setText(R.string.app_name);

    // Delayed 50 ms through the field's message queue, after onViewCreated returns.
    pinField.postDelayed(new HideKeyboardRunnable(view, pinField), 50L);
    pinField.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Whenever an edit leaves exactly six characters, e.g. after typing 123456, the keyboard
        // is shown for the re-entry field.
        if (s.length() == 6) {
          EditText reenter = view.findViewById(R.id.in_pin_reenter);

          KeyboardUtil.showKeyboard(view.getContext(), reenter);
        }
      }

      public void afterTextChanged(Editable s) {
      }
    });

    final EditText reenterPinField = view.findViewById(R.id.in_pin_reenter);
    reenterPinField.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The sixth character of the confirmation closes the keyboard, ready for the register tap.
        if (s.length() == 6) {
          KeyboardUtil.hideKeyboard(getActivity());
        }
      }

      public void afterTextChanged(Editable s) {
      }
    });

    final CheckBox fingerprintBox = view.findViewById(R.id.in_enable_fingerprint);
    // Without usable biometrics the box is unchecked and locked, so only the direct savePin path
    // can run; otherwise it starts checked.
    if (!AuthPreferences.getInstance(getContext()).canUseBiometrics(this.activity)) {
      fingerprintBox.setChecked(false);
      fingerprintBox.setEnabled(false);
    } else {
      fingerprintBox.setChecked(true);
    }

    Button button = view.findViewById(R.id.btn_register_pin_app);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // Validation runs first and shows its own error dialog; an invalid PIN does nothing
        // further.
        Boolean isPinValid = validatePins(PinFragment.this);
        if (fingerprintBox.isChecked() && isPinValid) {
          // Disabled while the prompt is pending; only the catch below re-enables it in this
          // method.
          setRegisterEnabled(false);

          CheckBox useFingerPrint = activity.findViewById(R.id.in_enable_fingerprint);
          // Main executor, so BiometricCallback methods run on the UI thread.
          executor = ContextCompat.getMainExecutor(getActivity());

          String title = getString(R.string.verification);
          int allowedAuthenticators = 0;
          String description = null;
          String subtitle = null;
          boolean confirmationRequired = true;
          String negativeButtonText = getString(R.string.cancel);
          boolean deviceCredentialAllowed = false;
          // Guards the resource strings, since the prompt requires a non-empty title and negative
          // button text.
          if (TextUtils.isEmpty(title)) {
            throw new IllegalArgumentException("Title must be set and non-empty.");
          } else if (TextUtils.isEmpty(negativeButtonText)) {
            throw new IllegalArgumentException("Negative text must be set and non-empty.");
          } else {
            BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder().setTitle(title)
                .setSubtitle(subtitle).setDescription(description).setNegativeButtonText(negativeButtonText)
                .setConfirmationRequired(confirmationRequired).setAllowedAuthenticators(allowedAuthenticators).build();
            BiometricCallback callback = new BiometricCallback(PinFragment.this, useFingerPrint);
            biometricPrompt = new BiometricPrompt(PinFragment.this, executor, callback);

            keyAliasHelper = VTapManager.getInstance(activity);
            try {
              String keyAlias = keyAliasHelper.getDfpHash();

              // Alias comes from VTapManager; the key is AES/CBC/PKCS7, usable only after user
              // authentication, and invalidated when new biometrics are enrolled.
              KeyGenParameterSpec keyGenParameterSpec
                  = new KeyGenParameterSpec.Builder(keyAlias,
                  KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                  .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                  .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                  .setUserAuthenticationRequired(true)
                  .setInvalidatedByBiometricEnrollment(true)
                  .build();
              AuthPreferences.generateAesKey(keyGenParameterSpec);

              Cipher cipher = AuthPreferences.getCipher();
              SecretKey secretKey = AuthPreferences.getSecretKey(activity);

              // The cipher is initialised for encryption and wrapped in a CryptoObject, so the
              // prompt authenticates use of that key.
              cipher.init(Cipher.ENCRYPT_MODE, secretKey);
              biometricPrompt.authenticate(info, new BiometricPrompt.CryptoObject(cipher));
            } catch (Exception e) {
              // key setup failures leave the prompt unshown
              setRegisterEnabled(true);
            }
          }
        } else if (!fingerprintBox.isChecked() && isPinValid) {
          // Unchecked box: no prompt, the PIN is stored right away with biometrics off.
          savePin(PinFragment.this);
        }
      }
    });
  }


  /**
   * Final step for both paths; needs the fragment's view still attached, since getView() must
   * return it.
   */
  public static void savePin(PinFragment fragment) {
    fragment.setRegisterEnabled(false);
    EditText pin = fragment.activity.findViewById(R.id.in_pin);
    CheckBox useFingerPrint = fragment.getView().findViewById(R.id.in_enable_fingerprint);

    AuthPreferences authPreferences = AuthPreferences.getInstance(fragment.getContext().getApplicationContext());
    String pinString = pin.getText().toString();

    // Stores the PIN text under the "pin" key with apply(), which writes asynchronously.
    authPreferences.prefs.edit().putString("pin", pinString).apply();
    // Biometrics flag mirrors the checkbox at save time.
    authPreferences.setBiometricsEnabled(useFingerPrint.isChecked());

    fragment.activity.loadFragment(new ProvisionFragment3());
  }

  /**
   * Checks in order and stops at the first failure with an error dialog: first field length 6,
   * re-entry length 6, then equal text. E.g. 123456/12345 shows the re-enter message,
   * 123456/654321 the mismatch message, and only 123456/123456 returns true.
   */
  public static Boolean validatePins(PinFragment fragment) {
    Boolean isValid = false;
    EditText pinET = fragment.activity.findViewById(R.id.in_pin);
    EditText reenterPinET = fragment.activity.findViewById(R.id.in_pin_reenter);

    if (pinET.getText().length() != 6) {
      fragment.alertDialogs.showOkDialog(fragment.activity, fragment.getString(R.string.error),
          fragment.getString(R.string.enter_new_app_pin),
          false, null);
    } else if (reenterPinET.getText().length() != 6) {
      fragment.alertDialogs.showOkDialog(fragment.activity, fragment.getString(R.string.error),
          fragment.getString(R.string.re_enter_new_app_pin),
          false, null);
    } else if (!TextUtils.equals(pinET.getText(), reenterPinET.getText())) {
      fragment.alertDialogs.showOkDialog(fragment.activity, fragment.getString(R.string.error),
          fragment.getString(R.string.not_match),
          false, null);
    } else {
      isValid = true;
    }

    return isValid;
  }

}
