/* Stand-in for the device's Android Keystore (the "AndroidKeyStore" JCA provider of a real device), which Robolectric
 * lacks. Keys made through KeyPairGenerator "EC" / KeyGenerator "AES" with a KeyGenParameterSpec are kept, in memory,
 * under the spec's alias; an EC key pair gets a self-signed certificate as on a device. Key use restrictions (user
 * authentication) are not enforced. A run or test registers it: Security.addProvider(new AndroidKeyStoreProvider()). */
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
  /** The keystore's entries by alias: a PrivateKey with its certificate, or a SecretKey. */
  static final Map<String, Key> KEYS = new ConcurrentHashMap<>();
  static final Map<String, Certificate> CERTIFICATES = new ConcurrentHashMap<>();

  public AndroidKeyStoreProvider() {
    super("AndroidKeyStore", "1.0", "Stand-in for the device's Android Keystore");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyPairGenerator.EC", EcGenerator.class.getName());
    put("KeyGenerator.AES", AesGenerator.class.getName());
  }

  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public Certificate[] engineGetCertificateChain(String alias) {
      Certificate certificate = CERTIFICATES.get(alias);
      return certificate == null ? null : new Certificate[] {certificate};
    }
    @Override public Certificate engineGetCertificate(String alias) { return CERTIFICATES.get(alias); }
    @Override public Date engineGetCreationDate(String alias) { return KEYS.containsKey(alias) ? new Date() : null; }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      KEYS.put(alias, key);
      if (chain != null && chain.length > 0) {
        CERTIFICATES.put(alias, chain[0]);
      }
    }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public void engineDeleteEntry(String alias) {
      KEYS.remove(alias);
      CERTIFICATES.remove(alias);
    }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) {
      for (Map.Entry<String, Certificate> entry : CERTIFICATES.entrySet()) {
        if (entry.getValue().equals(cert)) {
          return entry.getKey();
        }
      }
      return null;
    }
    @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    @Override public void engineLoad(InputStream stream, char[] password) { }
  }

  public static final class EcGenerator extends KeyPairGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override public void initialize(int keysize, SecureRandom random) { throw new UnsupportedOperationException("needs a KeyGenParameterSpec"); }

    @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
      if (!(params instanceof KeyGenParameterSpec)) {
        throw new InvalidAlgorithmParameterException("needs a KeyGenParameterSpec");
      }
      spec = (KeyGenParameterSpec) params;
    }

    @Override public KeyPair generateKeyPair() {
      try {
        AlgorithmParameterSpec curve = spec.getAlgorithmParameterSpec() != null ? spec.getAlgorithmParameterSpec() : new ECGenParameterSpec("secp256r1");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(curve);
        KeyPair pair = generator.generateKeyPair();
        X500Name subject = new X500Name("CN=" + spec.getKeystoreAlias());
        Date now = new Date();
        Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject,
            BigInteger.valueOf(now.getTime()), now, new Date(now.getTime() + 3650L * 86400000L), subject, pair.getPublic())
            .build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())));
        KEYS.put(spec.getKeystoreAlias(), pair.getPrivate());
        CERTIFICATES.put(spec.getKeystoreAlias(), certificate);
        return pair;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }

  public static final class AesGenerator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;
    private SecureRandom random = new SecureRandom();

    @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException("needs a KeyGenParameterSpec"); }
    @Override protected void engineInit(int keysize, SecureRandom random) { throw new UnsupportedOperationException("needs a KeyGenParameterSpec"); }

    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
      if (!(params instanceof KeyGenParameterSpec)) {
        throw new InvalidAlgorithmParameterException("needs a KeyGenParameterSpec");
      }
      spec = (KeyGenParameterSpec) params;
      if (random != null) {
        this.random = random;
      }
    }

    @Override protected SecretKey engineGenerateKey() {
      byte[] key = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
      random.nextBytes(key);
      SecretKey secretKey = new SecretKeySpec(key, "AES");
      KEYS.put(spec.getKeystoreAlias(), secretKey);
      return secretKey;
    }
  }
}
