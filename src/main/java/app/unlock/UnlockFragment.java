/*
 * Drives the unlock screen: it either starts a biometric prompt at once or hides the fingerprint
 * button and shows the keyboard, then wires the fingerprint button, the login button and the
 * keyboard's Done action. Biometric unlock uses a keystore key that requires user authentication;
 * after a successful prompt the cipher is used once and the stored PIN is verified. Both unlock
 * routes end in navigateToNextScreen, which picks the next activity from the pre-warning data and
 * the launch intent's extras. authenticate switches the application's serviceEnabled flag off and
 * navigateToNextScreen switches it back on.
 */
package app.unlock;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.security.auth.DialogHelper;
import app.security.auth.VTapManager;
import app.security.storage.AuthPreferences;
import app.util.KeyboardUtil;

import com.lorsatix.cybersecure.android.CyberSecure;
import com.lorsatix.cybersecure.android.LoginActivity;
import com.lorsatix.cybersecure.android.MainActivity;
import com.lorsatix.cybersecure.android.PreWarn_Activity;
import com.lorsatix.cybersecure.android.PushActivity;
import com.lorsatix.cybersecure.android.R;

import java.security.KeyStore;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;

public class UnlockFragment extends Fragment {

    /**
     * Static, so every instance shares it; it is reassigned each time authenticate runs.
     */
    public static VTapManager pinStore;

    /**
     * Set in onCreateView and null before it, so authenticate and navigateToNextScreen need the
     * view to have been created first.
     */
    public LoginActivity activity;

    public Executor executor;
    public BiometricPrompt biometricPrompt;

    public DialogHelper dialogs = new DialogHelper();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast throws ClassCastException unless getActivity() returns a LoginActivity.
        activity = (LoginActivity) getActivity();
        return inflater.inflate(R.layout.unlock_fragment, container, false);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        EditText pinField = getActivity().findViewById(R.id.in_pin);
        Button fingerprintButton = root.findViewById(R.id.btn_fingerprint);
        AuthPreferences authPrefs = AuthPreferences.getInstance(root.getContext());
        // The stored biometrics flag, default false, is boxed and then parsed back from its text,
        // so true becomes "true" and then Boolean true.
        Object enableFingerprintSetting = authPrefs.prefs.getBoolean("biometrics", false);
        Boolean enableFingerprint = Boolean.valueOf(enableFingerprintSetting.toString());
        String pin = authPrefs.getPin();
        if (enableFingerprint) {
            authenticate(pin);
        } else {
            fingerprintButton.setVisibility(View.GONE);
            // With biometrics off, the keyboard is opened 50 ms later on the main thread through
            // the field's message queue.
            pinField.postDelayed(new ShowKeyboardRunnable(this, pinField), 50);
        }
        // The listener is attached in both cases; with biometrics off the button is gone and
        // cannot be tapped.
        fingerprintButton.setOnClickListener(new FingerprintClickListener(this, pin));
        Button button = root.findViewById(R.id.btn_login);
        button.setOnClickListener(new LoginClickListener(this, pinField));
        // Done on the keyboard presses the login button, so both routes run the same PIN check.
        pinField.setOnEditorActionListener(new EnterKeyListener(button));
    }

    // Shows the biometric prompt; on success the PIN is verified and the next screen opens
    public final void authenticate(String pin) {
        ((CyberSecure) activity.getApplication()).serviceEnabled = false;
        // Prompt callbacks run on the main thread, so they can show dialogs and start activities
        // directly.
        executor = ContextCompat.getMainExecutor(getActivity());
        String title = getString(R.string.verification);
        String cancel = getString(R.string.cancel);
        if (TextUtils.isEmpty(title)) {
            throw new IllegalArgumentException("Title must be set and non-empty.");
        }
        if (TextUtils.isEmpty(cancel)) {
            throw new IllegalArgumentException("Negative text must be set and non-empty.");
        }
        final BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder().setTitle(title)
                .setNegativeButtonText(cancel).setConfirmationRequired(true).build();
        biometricPrompt = new BiometricPrompt(UnlockFragment.this, executor,
                new BiometricPrompt.AuthenticationCallback() {
                    // Errors, including a cancel, do nothing here, so the user stays on the PIN
                    // screen.
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                    }

                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        BiometricPrompt.CryptoObject cryptoObject = result.getCryptoObject();
                        // Without a cipher there is no sign that the authentication-bound key was
                        // unlocked, so the result is ignored.
                        if (cryptoObject == null || cryptoObject.getCipher() == null) {
                            return;
                        }
                        try {
                            // doFinal on the encrypt-mode cipher fails if the key was not
                            // authorised by this prompt, and any exception drops the result
                            // silently.
                            cryptoObject.getCipher().doFinal();
                        } catch (Exception e) {
                            return;
                        }
                        VTapManager store = VTapManager.getInstance(getContext());
                        // The biometric step only unlocks the key; the PIN saved in preferences
                        // must still verify against the token store.
                        if (!store.verifyTokenPin(pin)) {
                            dialogs.showOkDialog(activity, getString(R.string.error), getString(R.string.invalid_pin), false, null);
                            return;
                        }
                        navigateToNextScreen();
                    }

                    @Override
                    public void onAuthenticationFailed() {
                    }
                });
        pinStore = VTapManager.getInstance(activity);

        try {
            String dfpHash = pinStore.getDfpHash();
            // The key alias comes from getDfpHash, and the key is generated with this spec only
            // when no key exists yet. Enrolling a new biometric invalidates it, so init then throws
            // and the prompt is not shown.
            KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(dfpHash,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    // Require the user to authenticate with a fingerprint to authorize every use
                    // of the key
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .setUserAuthenticationRequired(true)
                    .setInvalidatedByBiometricEnrollment(true)
                    .build();
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore must be loaded with a null parameter before containsAlias can be
            // queried.
            keyStore.load(null);
            // For example, on first use the alias is absent, so a key is generated; later calls
            // reuse the existing key.
            if (!keyStore.containsAlias(dfpHash)) {
                AuthPreferences.generateAesKey(keyGenParameterSpec);
            }
            Cipher cipher = AuthPreferences.getCipher();
            // The key requires user authentication, so this cipher is usable only after the prompt
            // succeeds, which is why it is handed over inside the CryptoObject.
            cipher.init(Cipher.ENCRYPT_MODE, AuthPreferences.getSecretKey(activity));
            biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(cipher));
        } catch (Exception e) {

        }

    }

    // Method to go to the next screen
    public final void navigateToNextScreen(){
        // Hides the keyboard and re-enables the service flag before leaving, undoing what
        // authenticate switched off.
        KeyboardUtil.hideKeyboard(getActivity());
        ((CyberSecure) activity.getApplication()).serviceEnabled = true;
        Intent intent;
        // A null pre-warning body sends the user to the main screen; any body opens the
        // pre-warning screen with that text as the body extra.
        if (activity.preWarn.preWarnData.body == null) {
            intent = new Intent(activity, MainActivity.class);
        } else {
            intent = new Intent(activity, PreWarn_Activity.class);
            intent.putExtra("body", activity.preWarn.preWarnData.body);
        }

        // Two IDs are read: the raw messageId extra selects the push path, while extractMessageId
        // feeds the inbox path.
        final String messageId = activity.getIntent().getStringExtra("messageId");
        final String msgId = activity.extractMessageId();
        // For example, messageId "PUSH42" forwards every push extra to PushActivity and the intent
        // built above is dropped; a null or other ID takes the else branch.
        if (messageId != null && messageId.startsWith("PUSH")) {
            final String messageType = activity.getIntent().getStringExtra("messageType");

            final String notifyMsgFlag = activity.getIntent().getStringExtra("notifyMsgFlag");
            final String notifyMsg = activity.getIntent().getStringExtra("notifyMsg");
            final String msgFlag = activity.getIntent().getStringExtra("msgFlag");

            final String passType = activity.getIntent().getStringExtra("passType");
            final byte[] notifyMsgBytes = activity.getIntent().getByteArrayExtra("notifyMsgBytes");
            final String dataToBeSigned = activity.getIntent().getStringExtra("dataToBeSigned");
            final String pushMsg = activity.getIntent().getStringExtra("pushMsg");

            activity.launchIntent = new Intent(activity, PushActivity.class);
            // NO_HISTORY and EXCLUDE_FROM_RECENTS keep PushActivity out of history and recents,
            // while NO_ANIMATION and the zero transition below suppress animation.
            activity.launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.launchIntent.putExtra("messageId", messageId);
            activity.launchIntent.putExtra("messageType", messageType);

            activity.launchIntent.putExtra("notifyMsgFlag", notifyMsgFlag);
            activity.launchIntent.putExtra("notifyMsg", notifyMsg);
            activity.launchIntent.putExtra("msgFlag", msgFlag);

            activity.launchIntent.putExtra("passType", passType);
            activity.launchIntent.putExtra("notifyMsgBytes", notifyMsgBytes);
            activity.launchIntent.putExtra("dataToBeSigned", dataToBeSigned);
            activity.launchIntent.putExtra("pushMsg", pushMsg);
            activity.launchIntent.putExtra("fromPolling", activity.getIntent().getBooleanExtra("fromPolling", false));
            activity.startActivity(activity.launchIntent);
            // Finishing the login activity removes the unlock screen, so pressing back does not
            // return to it.
            activity.finish();
            activity.overridePendingTransition(0, 0);
        } else {
            // For example, an extracted ID "MSG7" adds action "inbox" and msgId "MSG7" to
            // whichever screen was chosen above.
            if (msgId.startsWith("MSG")) {

                intent.putExtra("action", "inbox");
                intent.putExtra("msgId", activity.extractMessageId());

            }
            activity.startActivity(intent);
            activity.finish();

            activity.overridePendingTransition(R.anim.slide_up, R.anim.no_animation);
        }
    }


}
