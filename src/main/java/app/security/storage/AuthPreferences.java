/*
 * Holds the encrypted "authentication" preferences and static Android Keystore helpers. The single
 * AuthPreferences instance is built on the first getInstance call and wraps
 * EncryptedSharedPreferences, whose keys and values are encrypted under the AES256_GCM master key
 * from MasterKeys. It reads the token, PIN and push type and sets the biometrics flag. The static
 * helpers create an AES key from a spec, fetch the key stored under the getDfpHash alias, and
 * build an AES/CBC/PKCS7 cipher.
 */
package app.security.storage;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import androidx.biometric.BiometricManager;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import app.security.auth.VTapManager;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class AuthPreferences {
    public static AuthPreferences instance;
    public final SharedPreferences prefs;

    public static VTapManager aliasProvider;

    public AuthPreferences(Context context) {
        try {
            prefs = EncryptedSharedPreferences.create(
                    "authentication",
                    MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                    context,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );

        } catch (Throwable t) {
            // rethrow lets the checked exceptions from master key creation leave the constructor
            // unchanged, without a throws clause.
            throw rethrow(t);
        }
    }

    /**
     * The first context builds the instance; later calls ignore their argument and return that
     * same instance.
     */
    public static AuthPreferences getInstance(Context context) {
        if (instance == null)
            instance = new AuthPreferences(context);

        return instance;
    }

    public String getToken() {
        try {
            return prefs.getString("token", null);
        } catch (Throwable t) {
            throw t;
        }
    }

    /**
     * Creates the key in the Android Keystore under the alias named in the spec. Any error is
     * swallowed, so callers cannot tell whether a key now exists.
     */
    public static void generateAesKey(KeyGenParameterSpec keyGenParameterSpec) {
        KeyGenerator keyGenerator = null;
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyGenerator.init(keyGenParameterSpec);

            keyGenerator.generateKey();
        } catch (Exception e) {
        }
    }

    /**
     * Also stores the manager in the static aliasProvider. Returns null if the keystore fails to
     * load or no key is stored under the getDfpHash alias.
     */
    public static SecretKey getSecretKey(Activity a) {
        SecretKey secretKey = null;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            aliasProvider = VTapManager.getInstance(a);
            String alias = aliasProvider.getDfpHash();
            secretKey = (SecretKey) keyStore.getKey(alias, null);
        } catch (Exception e) {
        }

        return secretKey;
    }

    /**
     * Returns null if no provider supplies this transformation; the caller must init the cipher
     * with a key before using it.
     */
    public static Cipher getCipher() {
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (Exception e) {

        }

        return cipher;
    }

    /**
     * Null until a PIN has been stored.
     */
    public String getPin() {
        return prefs.getString("pin", null);
    }

    public String getPushType() {
        return prefs.getString("pushType", null);
    }

    /**
     * apply writes asynchronously, so the value may not be on disk right after this returns.
     */
    public void setBiometricsEnabled(boolean enabled) {
        prefs.edit().putBoolean("biometrics", enabled).apply();
    }

    /**
     * Every status other than the three listed also returns false, without logging.
     */
    public boolean canUseBiometrics(Activity activity) {
        // 15: strong biometric authenticators; results 0: success, 12: no hardware, 1: hardware unavailable
        switch (BiometricManager.from(activity).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)) {
            case 0:
                return true;
            case 12:
                Log.e("AuthPreferences", "No biometric features available on this" +
                        " device.");
                return false;
            case 1:
                Log.e("AuthPreferences", "Biometric features are currently unavailable.");
                return false;
            default:
                return false;
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Type erasure makes this cast a no-op, so the original Throwable is thrown as is; the
        // RuntimeException return type exists only so callers can write throw rethrow(t).
        throw (T) thrown;
    }
}
