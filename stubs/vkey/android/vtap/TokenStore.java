/*
 * Stand-in for the secure storage of the V-OS trusted applications (the OTP TA and the PKI TA run
 * natively inside V-OS on a device and can't be had). One token's state lives in
 * <filesDir>/<serial>/ta.state: the seed the provisioning manifest delivered, the PINs as salted
 * hashes with a retry counter that locks the token, and the PKI keys. Shared by vtapTAInterface and
 * pkiTAInterface.
 *
 * Manifest format (shared with server.TokenServerPart): header.enc = 12-byte IV followed by
 * AES-256-GCM(key = SHA-256(aPin as text)) of a properties text with serial, type, seed (hex), version.
 */
package vkey.android.vtap;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class TokenStore {
    public static final int OK = 30000;
    public static final int ERR_SEQUENCE = -30302;
    public static final int ERR_LOCKED = -30303;
    public static final int ERR_WRONG_PIN = -30401;
    public static final int ERR_NO_PIN = -30402;
    public static final int ERR_PIN_EXISTS = -30403;
    public static final int MAX_PIN_TRIES = 5;

    /** PINs verified since the token was loaded, as "serial/pinName". */
    private static final Set<String> opened = new HashSet<>();

    public final String serial;
    private final File file;
    private final Properties props = new Properties();

    public TokenStore(Context context, String serial) {
        this.serial = serial;
        this.file = new File(new File(context.getFilesDir(), serial), "ta.state");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                props.clear();
            }
        }
    }

    public boolean exists() {
        return file.exists();
    }

    public String get(String key) {
        return props.getProperty(key);
    }

    public void put(String key, String value) {
        if (value == null) {
            props.remove(key);
        } else {
            props.setProperty(key, value);
        }
    }

    public void save() {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
        } catch (IOException e) {
            throw new IllegalStateException("TA storage not writable", e);
        }
    }

    public byte[] seed() {
        String seed = get("seed");
        return seed == null ? null : hexToBytes(seed);
    }

    public boolean locked() {
        return "true".equals(get("locked"));
    }

    // ---- manifest ----

    /** 30000, or -30206 bad aPin length, -30202 no header, -30203 short header, -30205 wrong manifest. */
    public static int processManifest(Context context, String serial, String type, String aPin, int aPinLength, String headerPath) {
        if (serial == null) {
            return ERR_SEQUENCE;
        }
        if (aPin == null || aPin.length() != aPinLength
                || !(aPinLength == 16 || aPinLength == 46 || aPinLength == 128 || aPinLength == 160)) {
            return -30206;
        }
        File header = new File(headerPath);
        if (!header.isFile()) {
            return -30202;
        }
        Properties manifest = new Properties();
        try {
            byte[] data = Files.readAllBytes(header.toPath());
            if (data.length < 12 + 16) {
                return -30203;
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(manifestKey(aPin), "AES"),
                    new GCMParameterSpec(128, data, 0, 12));
            manifest.load(new ByteArrayInputStream(cipher.doFinal(data, 12, data.length - 12)));
        } catch (IOException | GeneralSecurityException e) {
            return -30205;
        }
        if (!serial.equals(manifest.getProperty("serial")) || !type.equals(manifest.getProperty("type"))
                || manifest.getProperty("seed") == null) {
            return -30205;
        }
        TokenStore store = new TokenStore(context, serial);
        store.put("seed", manifest.getProperty("seed"));
        store.put("version", manifest.getProperty("version"));
        store.save();
        return OK;
    }

    public static byte[] manifestKey(String aPin) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(aPin.getBytes(StandardCharsets.UTF_8));
    }

    // ---- PINs ----

    public boolean hasPin(String name) {
        return get(name + ".hash") != null;
    }

    public int storePin(String name, String pin) {
        if (hasPin(name)) {
            return ERR_PIN_EXISTS;
        }
        setPin(name, pin);
        save();
        return OK;
    }

    /** Sets the PIN whatever was there before (a fresh CSR sets its function's PIN anew). */
    public void setPin(String name, String pin) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        put(name + ".salt", bytesToHex(salt));
        put(name + ".hash", bytesToHex(pinHash(salt, pin)));
        put(name + ".tries", "0");
        opened.remove(serial + "/" + name);
    }

    /** 30000 right PIN; -30401 wrong; -30303 locked (also after the last allowed wrong try); -30402 none set. */
    public int checkPin(String name, String pin) {
        if (!hasPin(name)) {
            return ERR_NO_PIN;
        }
        if (locked()) {
            return ERR_LOCKED;
        }
        byte[] expected = hexToBytes(get(name + ".hash"));
        if (MessageDigest.isEqual(expected, pinHash(hexToBytes(get(name + ".salt")), pin))) {
            put(name + ".tries", "0");
            save();
            opened.add(serial + "/" + name);
            return OK;
        }
        int tries = Integer.parseInt(get(name + ".tries")) + 1;
        put(name + ".tries", String.valueOf(tries));
        if (tries >= MAX_PIN_TRIES) {
            put("locked", "true");
        }
        save();
        opened.remove(serial + "/" + name);
        return tries >= MAX_PIN_TRIES ? ERR_LOCKED : ERR_WRONG_PIN;
    }

    public int changePin(String name, String oldPin, String newPin) {
        int result = checkPin(name, oldPin);
        if (result == OK) {
            setPin(name, newPin);
            save();
            opened.add(serial + "/" + name);
        }
        return result;
    }

    public boolean isOpen(String name) {
        return opened.contains(serial + "/" + name);
    }

    public static void close(String serial) {
        opened.removeIf(entry -> entry.startsWith(serial + "/"));
    }

    private static byte[] pinHash(byte[] salt, String pin) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = pin.getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i < 10000; i++) {
                digest.update(salt);
                hash = digest.digest(hash);
            }
            return hash;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- encoding ----

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    public static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] unb64(String text) {
        return text == null ? null : Base64.getDecoder().decode(text);
    }

    static byte[] copyOf(byte[] data, int length) {
        return Arrays.copyOf(data, Math.min(length, data.length));
    }
}
