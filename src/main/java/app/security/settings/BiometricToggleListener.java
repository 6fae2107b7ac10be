package app.security.settings;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import app.security.auth.VTapManager;
import app.security.storage.AuthPreferences;

import com.lorsatix.cybersecure.android.R;

import javax.crypto.Cipher;

/**
 * Handles the biometric checkbox. The first time it is turned on, it runs key set-up and a
 * biometric prompt. If a biometric is already saved, or when it is turned off, only the active
 * flag changes.
 */
public final class BiometricToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final ChangePinFragment owner;
    public final CheckBox checkBox;

    public BiometricToggleListener(ChangePinFragment owner, CheckBox checkBox) {
        this.owner = owner;
        this.checkBox = checkBox;
    }

    /**
     * Binding method to Checkbox click event, used for enabling & disabling biometric password
     */
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ChangePinFragment owner = this.owner;
        CheckBox checkBox = this.checkBox;
        if (isChecked) {
            // No saved biometric yet, so enabling needs a new key and a user verification.
            if (!owner.savedBiometricEnabled) {
                
                // Disables submit button until set-up is complete
                owner.getActivity().findViewById(R.id.btn_submit).setEnabled(false);
                
                // The prompt delivers its callbacks on the main thread through this executor.
                owner.executor = ContextCompat.getMainExecutor(owner.getActivity());
                String biometricText = owner.getString(R.string.verification);
                String cancelText = owner.getString(R.string.cancel);
                
                // build() checks in order: title, then the authenticator combination, then cancel
                // text. Any failure throws before a key is generated.
                {
                    // Defines biometric authentication prompt
                    BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                            .setTitle(biometricText).setNegativeButtonText(cancelText).build();
                    
                    // The callback receives both the fragment and the checkbox.
                    owner.biometricPrompt = new BiometricPrompt(owner,
                            owner.executor, new BiometricAuthCallback(owner, checkBox));
                    
                    // This is a static field, so every ChangePinFragment instance shares it.
                    ChangePinFragment.verifyTokenManager = VTapManager.getInstance(owner.mainActivity);
                    
                    // The key alias is the manager's DFP hash, so verifyTokenManager must be set first.
                    // The key needs user authentication for each use, and enrolling a new
                    // biometric makes it unusable.
                    try {
                        // Generates key needed for biometric
                        KeyGenParameterSpec keySpec = (new KeyGenParameterSpec.Builder(ChangePinFragment.verifyTokenManager.getDfpHash(), 
                                                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT))
                                .setBlockModes("CBC")
                                .setEncryptionPaddings("PKCS7Padding")
                                .setUserAuthenticationRequired(true)
                                .setInvalidatedByBiometricEnrollment(true)
                                .build();
                        
                        AuthPreferences.generateAesKey(keySpec);
                        
                        // Instantiates cipher
                        Cipher cipher = AuthPreferences.getCipher();
                        // The cipher must be initialised with the stored key before it is passed
                        // into the prompt.
                        cipher.init(Cipher.ENCRYPT_MODE, AuthPreferences.getSecretKey(owner.mainActivity));
                        
                        // Initiates biometric authentication
                        owner.biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(cipher));
                
                    } catch (Exception e) {
                        // Key or cipher set-up failed, so the submit button and checkbox are restored
                        owner.getActivity().findViewById(R.id.btn_submit).setEnabled(true);
                        checkBox.setChecked(false);
                    }
                }
            } else {
                // A biometric is already saved, so only the flag is set and no prompt is shown.
                owner.biometricActive = true;
            }
        } else {
            // Unchecking only clears the flag; the stored key is left in place.
            owner.biometricActive = false;
        }
    }
}
