/*
 * Stand-in for the PKI trusted application's native interface (it runs inside V-OS on a device
 * and can't be had). Works on the PKI token LoadTaWrapper loaded, with its state in
 * vkey.android.vtap.TokenStore: the manifest seed, the token PIN and one PIN per PKI function
 * (0 auth, 2 doc sign; 1 vMessage has none), and one EC P-256 key pair per function. CSRs are real
 * PKCS#10 (BouncyCastle); a CSR goes out as [len][CSR PEM][len][HMAC-SHA256(seed, CSR PEM)][len][chain]
 * with little-endian int lengths. The auth key of a CSR is a pre-generated key that becomes the
 * active one once its certificate is verified. vMessages (format shared with server.TokenServerPart)
 * are [2-byte length][X.509 ephemeral EC public key][12-byte IV][AES-256-GCM ciphertext], the AES key
 * being SHA-256 of the ECDH secret with the function-1 key. Partner CA keys and certificates by alias
 * are kept in <filesDir>/partnerca.state.
 */
package vkey.android.pki;

import android.content.Context;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Properties;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import vkey.android.vtap.TokenStore;

public final class pkiTAInterface {
    private static final int OK = TokenStore.OK;
    private static final int NO_ALIAS = -30505;
    private static pkiTAInterface instance;

    private Context context;
    private String token;

    private pkiTAInterface(Context context) {
        this.context = context;
    }

    public static synchronized pkiTAInterface getInstance(Context context) {
        if (instance == null) {
            instance = new pkiTAInterface(context);
        } else if (context != null) {
            instance.context = context;
        }
        return instance;
    }

    private TokenStore store() {
        return token == null ? null : new TokenStore(context, token);
    }

    // ---- token ----

    public int pkiSetVATag(long vmHandle, int vaTag) {
        return 0;
    }

    public int pkiLoadToken(long vmHandle, String token) {
        this.token = token;
        TokenStore.close(token);
        TokenStore store = store();
        if (!store.exists()) {
            store.put("type", "PKI");
            store.save();
        }
        return 0;
    }

    public int pkiUnloadToken(long vmHandle) {
        if (token == null) {
            return TokenStore.ERR_SEQUENCE;
        }
        TokenStore.close(token);
        token = null;
        return 0;
    }

    public int pkiGetTokenSerial(long vmHandle, byte[] serial) {
        if (token == null) {
            return TokenStore.ERR_SEQUENCE;
        }
        byte[] bytes = token.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, serial, 0, Math.min(bytes.length, serial.length));
        return OK;
    }

    public String pkiGetVersion(long vmHandle) {
        TokenStore store = store();
        return store == null || store.get("version") == null ? "" : store.get("version");
    }

    public int pkiProcessManifest(long vmHandle, String aPin, int aPinLength, String headerPath) {
        return TokenStore.processManifest(context, token, "PKI", aPin, aPinLength, headerPath);
    }

    // ---- PINs ----

    public int pkiStoreTokenPin(long vmHandle, String pin) {
        TokenStore store = store();
        return store == null ? TokenStore.ERR_SEQUENCE : store.storePin("pin", pin);
    }

    public int pkiCheckTokenPin(long vmHandle, String pin, boolean verifyAll) {
        return checkPin("pin", pin, verifyAll);
    }

    public int pkiChangeTokenPin(long vmHandle, String oldPin, String newPin) {
        TokenStore store = store();
        return store == null ? TokenStore.ERR_SEQUENCE : store.changePin("pin", oldPin, newPin);
    }

    public int pkiIsTokenPinRemembered(long vmHandle) {
        return remembered("pin");
    }

    public int pkiIsTokenPinRegistered(long vmHandle) {
        TokenStore store = store();
        return store != null && store.hasPin("pin") ? 1 : 0;
    }

    public int pkiCheckMobileIdPin(long vmHandle, int functionId, String pin, boolean verifyAll) {
        return checkPin("pin." + functionId, pin, verifyAll);
    }

    public int pkiChangeMobileIdPin(long vmHandle, int functionId, String oldPin, String newPin) {
        TokenStore store = store();
        return store == null ? TokenStore.ERR_SEQUENCE : store.changePin("pin." + functionId, oldPin, newPin);
    }

    public int pkiIsMobileIdPinRemembered(long vmHandle, int functionId) {
        return remembered("pin." + functionId);
    }

    private int checkPin(String name, String pin, boolean verifyAll) {
        TokenStore store = store();
        if (store == null) {
            return TokenStore.ERR_SEQUENCE;
        }
        int result = store.checkPin(name, pin);
        if (result == OK && verifyAll) {
            store.put(name + ".remembered", "true");
            store.save();
        }
        return result;
    }

    private int remembered(String name) {
        TokenStore store = store();
        return store != null && "true".equals(store.get(name + ".remembered")) ? 1 : 0;
    }

    /** Signing and decryption need the token PIN, or the function's own PIN, checked since loading. */
    private boolean opened(TokenStore store, int functionId) {
        return store.isOpen("pin") || store.isOpen("pin." + functionId);
    }

    // ---- keys, CSR, signatures ----

    public int pkiGenerateEccCsr(long vmHandle, int functionId, String dn, int dnLength, String pin,
                                 boolean freshCsr, byte[] out, int outLength) {
        TokenStore store = store();
        if (store == null || store.seed() == null) {
            return TokenStore.ERR_SEQUENCE;
        }
        if (store.locked()) {
            return TokenStore.ERR_LOCKED;
        }
        if (functionId < 0 || functionId > 2 || dn == null || dn.length() != dnLength) {
            return -30101;
        }
        if (functionId != 1) {
            if (freshCsr || !store.hasPin("pin." + functionId)) {
                store.setPin("pin." + functionId, pin);
            } else {
                int checked = store.checkPin("pin." + functionId, pin);
                if (checked != OK) {
                    return checked;
                }
            }
        }
        try {
            KeyPair pair = newKeyPair();
            String slot = functionId == 0 ? "pregen.0" : "key." + functionId;
            putKey(store, slot, pair);
            store.save();
            byte[] csr = csrPem(dn, pair).getBytes(StandardCharsets.US_ASCII);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(store.seed(), "HmacSHA256"));
            return pack(out, outLength, csr, mac.doFinal(csr), new byte[0]);
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            return -30102;
        }
    }

    /** 30000 when the certificate carries the function's key (for auth: the pre-generated one). */
    public int pkiVerifySignature(long vmHandle, int functionId, byte[] certificate, int length) {
        TokenStore store = store();
        if (store == null) {
            return TokenStore.ERR_SEQUENCE;
        }
        String slot = functionId == 0 && store.get("pregen.0.pub") != null ? "pregen.0" : "key." + functionId;
        String expected = store.get(slot + ".pub");
        try {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certificate, 0, length));
            return expected != null && TokenStore.b64(cert.getPublicKey().getEncoded()).equals(expected) ? OK : -30501;
        } catch (GeneralSecurityException e) {
            return -30501;
        }
    }

    public int pkiReplacePreGenKeyWithActiveAuthKey(long vmHandle) {
        TokenStore store = store();
        if (store == null || store.get("pregen.0.pub") == null) {
            return TokenStore.ERR_SEQUENCE;
        }
        store.put("key.0.pub", store.get("pregen.0.pub"));
        store.put("key.0.priv", store.get("pregen.0.priv"));
        store.put("pregen.0.pub", null);
        store.put("pregen.0.priv", null);
        store.save();
        return OK;
    }

    public int pkiRemoveEccKeyPair(long vmHandle, int functionId) {
        TokenStore store = store();
        if (store == null) {
            return TokenStore.ERR_SEQUENCE;
        }
        for (String slot : new String[]{"key." + functionId, "pregen." + functionId}) {
            store.put(slot + ".pub", null);
            store.put(slot + ".priv", null);
        }
        store.save();
        return OK;
    }

    /** SHA256withECDSA (DER) over data with the function's key. */
    public int pkiEccSha256Sign(long vmHandle, int functionId, byte[] data, int length, byte[] out, int outLength) {
        TokenStore store = store();
        if (store == null || store.get("key." + functionId + ".priv") == null) {
            return TokenStore.ERR_SEQUENCE;
        }
        if (store.locked()) {
            return TokenStore.ERR_LOCKED;
        }
        if (!opened(store, functionId)) {
            return TokenStore.ERR_SEQUENCE;
        }
        try {
            byte[] signature = sign("SHA256withECDSA", privateKey(store.get("key." + functionId + ".priv")),
                    java.util.Arrays.copyOf(data, length));
            if (signature.length > outLength) {
                return -30103;
            }
            System.arraycopy(signature, 0, out, 0, signature.length);
            return OK;
        } catch (GeneralSecurityException e) {
            return -30102;
        }
    }

    /** Decrypts a vMessage with the function's key into out (zero padded). */
    public int pkiDecryptMsg(long vmHandle, int functionId, byte[] data, int length, byte[] out, int outLength) {
        TokenStore store = store();
        if (store == null || store.get("key." + functionId + ".priv") == null) {
            return TokenStore.ERR_SEQUENCE;
        }
        if (!opened(store, functionId)) {
            return TokenStore.ERR_SEQUENCE;
        }
        try {
            ByteBuffer in = ByteBuffer.wrap(data, 0, length);
            byte[] ephemeral = new byte[in.getShort() & 0xffff];
            in.get(ephemeral);
            byte[] iv = new byte[12];
            in.get(iv);
            byte[] cipherText = new byte[in.remaining()];
            in.get(cipherText);
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(privateKey(store.get("key." + functionId + ".priv")));
            agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(ephemeral)), true);
            byte[] key = MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret());
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            byte[] plain = cipher.doFinal(cipherText);
            if (plain.length > outLength) {
                return -30103;
            }
            System.arraycopy(plain, 0, out, 0, plain.length);
            return OK;
        } catch (GeneralSecurityException | RuntimeException e) {
            return -30601;
        }
    }

    // ---- partner CA keys and certificates by alias ----

    private Properties aliases() {
        Properties props = new Properties();
        File file = new File(context.getFilesDir(), "partnerca.state");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException ignored) {
            }
        }
        return props;
    }

    private void saveAliases(Properties props) {
        try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), "partnerca.state"))) {
            props.store(out, null);
        } catch (IOException e) {
            throw new IllegalStateException("TA storage not writable", e);
        }
    }

    public int addCertWithAlias(ArrayList certificates, int alias) {
        StringBuilder chain = new StringBuilder();
        for (Object certificate : certificates) {
            byte[] der = (byte[]) certificate;
            if (der != null && der.length > 0) {
                chain.append(chain.length() > 0 ? "," : "").append(TokenStore.b64(der));
            }
        }
        if (chain.length() == 0) {
            return -30506;
        }
        Properties props = aliases();
        props.setProperty("cert." + alias, chain.toString());
        saveAliases(props);
        return OK;
    }

    public int deleteCertWithAlias(int alias) {
        return removeAlias("cert." + alias);
    }

    public int deleteEccKeyWithAlias(int alias) {
        int result = removeAlias("key." + alias + ".priv");
        removeAlias("key." + alias + ".pub");
        return result;
    }

    private int removeAlias(String key) {
        Properties props = aliases();
        if (props.remove(key) == null) {
            return NO_ALIAS;
        }
        saveAliases(props);
        return OK;
    }

    public int isCertAlias(int alias) {
        return aliases().containsKey("cert." + alias) ? OK : NO_ALIAS;
    }

    public int isKeyAlias(int alias) {
        return aliases().containsKey("key." + alias + ".priv") ? OK : NO_ALIAS;
    }

    public ArrayList getCertAliases(int[] errorCode) {
        return aliasList("cert.", "", errorCode);
    }

    public ArrayList getKeyAliases(int[] errorCode) {
        return aliasList("key.", ".priv", errorCode);
    }

    private ArrayList aliasList(String prefix, String suffix, int[] errorCode) {
        TreeSet<Integer> found = new TreeSet<>();
        for (String key : aliases().stringPropertyNames()) {
            if (key.startsWith(prefix) && key.endsWith(suffix)) {
                found.add(Integer.valueOf(key.substring(prefix.length(), key.length() - suffix.length())));
            }
        }
        errorCode[0] = OK;
        return new ArrayList<>(found);
    }

    public ArrayList getCertWithAlias(int alias, int[] errorCode) {
        ArrayList<byte[]> chain = new ArrayList<>();
        String stored = aliases().getProperty("cert." + alias);
        if (stored == null) {
            errorCode[0] = NO_ALIAS;
            return chain;
        }
        for (String der : stored.split(",")) {
            chain.add(TokenStore.unb64(der));
        }
        errorCode[0] = OK;
        return chain;
    }

    public int generateEccCsrWithAlias(String subjectName, int alias, byte[] out, int outLength) {
        try {
            KeyPair pair = newKeyPair();
            Properties props = aliases();
            props.setProperty("key." + alias + ".priv", TokenStore.b64(pair.getPrivate().getEncoded()));
            props.setProperty("key." + alias + ".pub", TokenStore.b64(pair.getPublic().getEncoded()));
            saveAliases(props);
            byte[] csr = csrPem(subjectName, pair).getBytes(StandardCharsets.US_ASCII);
            String chain = props.getProperty("cert." + alias);
            byte[] leaf = chain == null ? new byte[0] : TokenStore.unb64(chain.split(",")[0]);
            return pack(out, outLength, csr, new byte[0], leaf);
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            return -30102;
        }
    }

    public byte[] eccSha1SignWithAlias(byte[] data, int alias, int[] errorCode) {
        return signWithAlias("SHA1withECDSA", data, alias, errorCode);
    }

    public byte[] eccSha256SignWithAlias(byte[] data, int alias, int[] errorCode) {
        return signWithAlias("SHA256withECDSA", data, alias, errorCode);
    }

    /** data is already a digest. */
    public byte[] eccSignWithAlias(byte[] data, int alias, int[] errorCode) {
        return signWithAlias("NONEwithECDSA", data, alias, errorCode);
    }

    public int eccSha1VerifyWithAlias(byte[] data, byte[] signature, int alias) {
        return verifyWithAlias("SHA1withECDSA", data, signature, alias);
    }

    public int eccSha256VerifyWithAlias(byte[] data, byte[] signature, int alias) {
        return verifyWithAlias("SHA256withECDSA", data, signature, alias);
    }

    public int eccVerifyWithAlias(byte[] data, byte[] signature, int alias) {
        return verifyWithAlias("NONEwithECDSA", data, signature, alias);
    }

    public int resetTokenFirmware() {
        File file = new File(context.getFilesDir(), "partnerca.state");
        return !file.exists() || file.delete() ? OK : -30507;
    }

    private byte[] signWithAlias(String algorithm, byte[] data, int alias, int[] errorCode) {
        String key = aliases().getProperty("key." + alias + ".priv");
        if (key == null) {
            errorCode[0] = NO_ALIAS;
            return new byte[0];
        }
        try {
            byte[] signature = sign(algorithm, privateKey(key), data);
            errorCode[0] = OK;
            return signature;
        } catch (GeneralSecurityException e) {
            errorCode[0] = -30102;
            return new byte[0];
        }
    }

    private int verifyWithAlias(String algorithm, byte[] data, byte[] signature, int alias) {
        String key = aliases().getProperty("key." + alias + ".pub");
        if (key == null) {
            return NO_ALIAS;
        }
        try {
            Signature verifier = Signature.getInstance(algorithm);
            verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(TokenStore.unb64(key))));
            verifier.update(data);
            return verifier.verify(signature) ? OK : -30502;
        } catch (GeneralSecurityException e) {
            return -30502;
        }
    }

    // ---- helpers ----

    private static KeyPair newKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    private static void putKey(TokenStore store, String slot, KeyPair pair) {
        store.put(slot + ".priv", TokenStore.b64(pair.getPrivate().getEncoded()));
        store.put(slot + ".pub", TokenStore.b64(pair.getPublic().getEncoded()));
    }

    private static PrivateKey privateKey(String encoded) throws GeneralSecurityException {
        return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(TokenStore.unb64(encoded)));
    }

    /** The SDK trims trailing zero bytes off a signature buffer, so one ending in zero is made again. */
    private static byte[] sign(String algorithm, PrivateKey key, byte[] data) throws GeneralSecurityException {
        byte[] signature;
        do {
            Signature signer = Signature.getInstance(algorithm);
            signer.initSign(key);
            signer.update(data);
            signature = signer.sign();
        } while (signature[signature.length - 1] == 0);
        return signature;
    }

    private static String csrPem(String subject, KeyPair pair) throws IOException {
        try {
            PKCS10CertificationRequest csr = new JcaPKCS10CertificationRequestBuilder(
                    new X500Name(BCStyle.INSTANCE, subject), pair.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate()));
            return "-----BEGIN CERTIFICATE REQUEST-----\n"
                    + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(csr.getEncoded())
                    + "\n-----END CERTIFICATE REQUEST-----\n";
        } catch (org.bouncycastle.operator.OperatorCreationException e) {
            throw new IOException(e);
        }
    }

    private static int pack(byte[] out, int outLength, byte[] first, byte[] second, byte[] third) {
        int total = 12 + first.length + second.length + third.length;
        if (total > Math.min(outLength, out.length)) {
            return -30103;
        }
        ByteBuffer buffer = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(first.length).put(first).putInt(second.length).put(second).putInt(third.length).put(third);
        return OK;
    }
}
