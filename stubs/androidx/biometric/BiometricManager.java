// Stand-in for androidx.biometric.BiometricManager (AndroidX Biometric, not served here).
// canAuthenticate asks the framework's android.hardware.biometrics.BiometricManager.
package androidx.biometric;

import android.content.Context;

public class BiometricManager {
    private static final int BIOMETRIC_ERROR_NO_HARDWARE = 12;

    public interface Authenticators {
        int BIOMETRIC_STRONG = 0x000F;
        int BIOMETRIC_WEAK = 0x00FF;
        int DEVICE_CREDENTIAL = 1 << 15;
    }

    private final android.hardware.biometrics.BiometricManager manager;

    private BiometricManager(Context context) {
        manager = context.getSystemService(android.hardware.biometrics.BiometricManager.class);
    }

    public static BiometricManager from(Context context) {
        return new BiometricManager(context);
    }

    public int canAuthenticate(int authenticators) {
        if (manager == null) {
            return BIOMETRIC_ERROR_NO_HARDWARE;
        }
        return manager.canAuthenticate(authenticators);
    }

    /** Whether the framework accepts this set of allowed authenticators (0 is the default set). */
    static boolean isSupportedCombination(int authenticators) {
        switch (authenticators) {
            case 0:
            case Authenticators.BIOMETRIC_STRONG:
            case Authenticators.BIOMETRIC_WEAK:
            case Authenticators.BIOMETRIC_WEAK | Authenticators.DEVICE_CREDENTIAL:
            case Authenticators.BIOMETRIC_STRONG | Authenticators.DEVICE_CREDENTIAL:
            case Authenticators.DEVICE_CREDENTIAL:
                return true;
            default:
                return false;
        }
    }
}
