/*
 * Keeps one EC signing key pair per server key in the Android Keystore and signs text with it. The
 * constructor creates the key under an alias built from the server key if it is missing, then
 * loads both halves. getInstance caches one signer and rebuilds it when the server key changes or
 * the alias is gone. sign returns a Base64 SHA256withECDSA signature.
 */
package app.security.auth;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Objects;

public class KeyStoreSigner {
    public static KeyStoreSigner instance;
    private static String instanceServerKey;

    public final PrivateKey privateKey;
    public final PublicKey publicKey;

    public KeyStoreSigner(String serverKey) {
        // The alias ties the key to the server key, so each distinct server key gets its own key
        // pair.
        String alias = "CSEC_CRA_" + serverKey;

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            if (!keyStore.containsAlias(alias)) {
                KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
                // secp256r1 is the NIST P-256 curve; the key may only sign and uses SHA-256
                // digests, which matches sign below.
                ECGenParameterSpec ecGenParameterSpec = new ECGenParameterSpec("secp256r1");
                KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec
                        .Builder(alias, KeyProperties.PURPOSE_SIGN)
                        .setAlgorithmParameterSpec(ecGenParameterSpec)
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .build();
                keyPairGenerator.initialize(keyGenParameterSpec);
                keyPairGenerator.generateKeyPair();
            }
            privateKey = (PrivateKey) keyStore.getKey(alias, null);

            X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
            // The Keystore exposes the public key only through the certificate stored under the
            // alias.
            publicKey = certificate.getPublicKey();

        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    public static KeyStoreSigner getInstance(String serverKey) {
        // Example: getInstance("a") followed by getInstance("b") builds a new signer, and calling
        // getInstance("a") again builds another, because only the last key is cached. Every call
        // also opens the Keystore through isRegistered.
        if (instance == null || !Objects.equals(instanceServerKey, serverKey) || !isRegistered(serverKey)) {
            instance = new KeyStoreSigner(serverKey);
            instanceServerKey = serverKey;
        }
        return instance;
    }

    public static boolean isRegistered(String serverKey) {
        String alias = "CSEC_CRA_" + serverKey;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            return keyStore.containsAlias(alias);
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    public String sign(String text) {
        try {
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initSign(privateKey);
            s.update(text.getBytes(StandardCharsets.UTF_8));
            byte[] signature = s.sign();
            return Base64.encodeToString(signature, Base64.NO_WRAP);
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    // rethrows checked exceptions without wrapping them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
