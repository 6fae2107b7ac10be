// Stand-in for androidx.biometric.BiometricPrompt (AndroidX Biometric, not served here).
// authenticate shows the framework's android.hardware.biometrics.BiometricPrompt and hands its
// results to the AuthenticationCallback on the given executor; the negative button reports
// ERROR_NEGATIVE_BUTTON as an error.
package androidx.biometric;

import android.content.DialogInterface;
import android.os.CancellationSignal;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import java.util.concurrent.Executor;

import javax.crypto.Cipher;

public class BiometricPrompt {
    public static final int ERROR_NEGATIVE_BUTTON = 13;

    public abstract static class AuthenticationCallback {
        public void onAuthenticationError(int errorCode, CharSequence errString) {
        }

        public void onAuthenticationSucceeded(AuthenticationResult result) {
        }

        public void onAuthenticationFailed() {
        }
    }

    public static class AuthenticationResult {
        private final CryptoObject cryptoObject;
        AuthenticationResult(CryptoObject cryptoObject) {
            this.cryptoObject = cryptoObject;
        }

        public CryptoObject getCryptoObject() {
            return cryptoObject;
        }
    }

    public static class CryptoObject {
        private final Cipher cipher;

        public CryptoObject(Cipher cipher) {
            this.cipher = cipher;
        }

        public Cipher getCipher() {
            return cipher;
        }
    }

    public static class PromptInfo {
        final CharSequence title;
        final CharSequence subtitle;
        final CharSequence description;
        final CharSequence negativeButtonText;
        final boolean confirmationRequired;
        final int allowedAuthenticators;

        PromptInfo(CharSequence title, CharSequence subtitle, CharSequence description,
                CharSequence negativeButtonText, boolean confirmationRequired, int allowedAuthenticators) {
            this.title = title;
            this.subtitle = subtitle;
            this.description = description;
            this.negativeButtonText = negativeButtonText;
            this.confirmationRequired = confirmationRequired;
            this.allowedAuthenticators = allowedAuthenticators;
        }

        public static class Builder {
            private CharSequence title;
            private CharSequence subtitle;
            private CharSequence description;
            private CharSequence negativeButtonText;
            private boolean confirmationRequired = true;
            private int allowedAuthenticators;

            public Builder setTitle(CharSequence title) {
                this.title = title;
                return this;
            }

            public Builder setSubtitle(CharSequence subtitle) {
                this.subtitle = subtitle;
                return this;
            }

            public Builder setDescription(CharSequence description) {
                this.description = description;
                return this;
            }

            public Builder setNegativeButtonText(CharSequence negativeButtonText) {
                this.negativeButtonText = negativeButtonText;
                return this;
            }

            public Builder setConfirmationRequired(boolean confirmationRequired) {
                this.confirmationRequired = confirmationRequired;
                return this;
            }

            public Builder setAllowedAuthenticators(int allowedAuthenticators) {
                this.allowedAuthenticators = allowedAuthenticators;
                return this;
            }

            public PromptInfo build() {
                if (TextUtils.isEmpty(title)) {
                    throw new IllegalArgumentException("Title must be set and non-empty.");
                }
                if (!BiometricManager.isSupportedCombination(allowedAuthenticators)) {
                    throw new IllegalArgumentException("Authenticator combination is unsupported on API "
                            + android.os.Build.VERSION.SDK_INT + ": " + allowedAuthenticators);
                }
                boolean credentialAllowed =
                        (allowedAuthenticators & BiometricManager.Authenticators.DEVICE_CREDENTIAL) != 0;
                if (credentialAllowed) {
                    if (!TextUtils.isEmpty(negativeButtonText)) {
                        throw new IllegalArgumentException(
                                "Negative text must not be set if device credential authentication is allowed.");
                    }
                } else if (TextUtils.isEmpty(negativeButtonText)) {
                    throw new IllegalArgumentException("Negative text must be set and non-empty.");
                }
                return new PromptInfo(title, subtitle, description, negativeButtonText,
                        confirmationRequired, allowedAuthenticators);
            }
        }
    }

    private final Fragment fragment;
    private final Executor executor;
    private final AuthenticationCallback callback;

    public BiometricPrompt(Fragment fragment, Executor executor, AuthenticationCallback callback) {
        if (fragment == null || executor == null || callback == null) {
            throw new IllegalArgumentException("Fragment, executor and callback must not be null.");
        }
        this.fragment = fragment;
        this.executor = executor;
        this.callback = callback;
    }

    public void authenticate(PromptInfo info, CryptoObject crypto) {
        if (crypto == null) {
            throw new IllegalArgumentException("CryptoObject cannot be null.");
        }
        show(info, crypto);
    }

    private void show(final PromptInfo info, final CryptoObject crypto) {
        android.hardware.biometrics.BiometricPrompt.Builder builder =
                new android.hardware.biometrics.BiometricPrompt.Builder(fragment.getActivity())
                        .setTitle(info.title)
                        .setConfirmationRequired(info.confirmationRequired);
        if (info.subtitle != null) {
            builder.setSubtitle(info.subtitle);
        }
        if (info.description != null) {
            builder.setDescription(info.description);
        }
        if (info.allowedAuthenticators != 0) {
            builder.setAllowedAuthenticators(info.allowedAuthenticators);
        }
        if (info.negativeButtonText != null) {
            builder.setNegativeButton(info.negativeButtonText, executor, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.onAuthenticationError(ERROR_NEGATIVE_BUTTON, info.negativeButtonText);
                }
            });
        }
        android.hardware.biometrics.BiometricPrompt.AuthenticationCallback frameworkCallback =
                new android.hardware.biometrics.BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        callback.onAuthenticationError(errorCode, errString);
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        callback.onAuthenticationFailed();
                    }

                    @Override
                    public void onAuthenticationSucceeded(
                            android.hardware.biometrics.BiometricPrompt.AuthenticationResult result) {
                        // The framework's result holds the CryptoObject it was given: this one.
                        callback.onAuthenticationSucceeded(new AuthenticationResult(crypto));
                    }
                };
        android.hardware.biometrics.BiometricPrompt prompt = builder.build();
        prompt.authenticate(new android.hardware.biometrics.BiometricPrompt.CryptoObject(crypto.getCipher()),
                new CancellationSignal(), executor, frameworkCallback);
    }
}
