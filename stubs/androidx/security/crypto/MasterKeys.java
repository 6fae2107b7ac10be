// Stand-in for androidx.security.crypto.MasterKeys (AndroidX Security, not served here).
// A stand-in: there is no AndroidKeyStore under Robolectric, so the master key named by the
// alias is a random 256-bit AES key kept in a plain app-private file (see
// EncryptedSharedPreferences), not in the keystore. getOrCreate checks the spec and gives the alias.
package androidx.security.crypto;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

public final class MasterKeys {
    public static final KeyGenParameterSpec AES256_GCM_SPEC = new KeyGenParameterSpec.Builder(
            "_androidx_security_master_key_", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build();

    private MasterKeys() {
    }

    public static String getOrCreate(KeyGenParameterSpec spec) throws GeneralSecurityException, IOException {
        if (spec.getKeySize() != 256) {
            throw new IllegalArgumentException("invalid key size, want 256 bits got " + spec.getKeySize() + " bits");
        }
        if (!Arrays.equals(spec.getBlockModes(), new String[] {KeyProperties.BLOCK_MODE_GCM})) {
            throw new IllegalArgumentException("invalid block mode, want GCM got " + Arrays.toString(spec.getBlockModes()));
        }
        if (spec.getPurposes() != (KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)) {
            throw new IllegalArgumentException("invalid purposes mode, want PURPOSE_ENCRYPT | PURPOSE_DECRYPT got "
                    + spec.getPurposes());
        }
        if (!Arrays.equals(spec.getEncryptionPaddings(), new String[] {KeyProperties.ENCRYPTION_PADDING_NONE})) {
            throw new IllegalArgumentException("invalid padding mode, want NoPadding got "
                    + Arrays.toString(spec.getEncryptionPaddings()));
        }
        return spec.getKeystoreAlias();
    }

    /** The master key of this alias for this app, made on first use. */
    static synchronized SecretKeySpec load(Context context, String alias) throws IOException {
        File file = new File(context.getNoBackupFilesDir(), alias + ".masterkey");
        byte[] key = new byte[32];
        if (file.length() == key.length) {
            try (FileInputStream in = new FileInputStream(file)) {
                if (in.read(key) != key.length) {
                    throw new IOException("short master key file " + file);
                }
            }
        } else {
            new SecureRandom().nextBytes(key);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(key);
            }
        }
        return new SecretKeySpec(key, "AES");
    }
}
