/*
 * Stand-in for V-OS, the native virtual secure OS the SDKs run on (a native library that can't be
 * had). It keeps the device's trusted storage under the app's files dir (vos/): a random device
 * secret, the troubleshooting id and a key for customer-data encryption; computes the device
 * fingerprint hash from the build and ANDROID_ID; and reads trusted time from the time server it
 * is given. It checks no licence and grants none.
 */
package vkey.android.vos;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.caldefen.vos.vslogger.LogLevel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class VosWrapper {
    private static VosWrapper instance;

    private final Context context;
    private final File storage;
    private boolean started;
    private String timeServerUrl;
    private final Map<Integer, String> vaPaths = new HashMap<>();

    private VosWrapper(Context context) {
        this.context = context;
        this.storage = new File(context.getFilesDir(), "vos");
    }

    public static synchronized VosWrapper getInstance(Context context) {
        if (instance == null) {
            instance = new VosWrapper(context.getApplicationContext());
        }
        return instance;
    }

    /** Starts V-OS on the given firmware; returns a positive handle, or -8 when its trusted storage can't be made. */
    public synchronized int startVOS(byte[] firmware, byte[] profile, int[] firstInts, int[] secondInts, byte[][] extra) {
        if (secret("device.key", 32) == null) {
            return -8;
        }
        started = true;
        return 1;
    }

    public int startVOS(int heapSize, int stackSize, byte[] firmware, byte[] profile, int[] firstInts, int[] secondInts, byte[][] extra) {
        return startVOS(firmware, profile, firstInts, secondInts, extra);
    }

    /** Stops V-OS; 0 when it was running, -1 when not. */
    public synchronized int lockVOS() {
        int result = started ? 0 : -1;
        started = false;
        return result;
    }

    /** Runs the task inside running V-OS: 1 when V-OS runs (the task ran), 0 when it is stopped. */
    public synchronized int execute(Runnable task) {
        if (!started) {
            return 0;
        }
        if (task != null) {
            task.run();
        }
        return 1;
    }

    /** SHA-256 of the device's build identity and ANDROID_ID (32 bytes). */
    public byte[] getDeviceFingerprintHashWithError() {
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String identity = Build.FINGERPRINT + "|" + Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.BOARD + "|" + androidId;
            return MessageDigest.getInstance("SHA-256").digest(identity.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    /** This device's troubleshooting id: 16 hex digits from the device secret in trusted storage. */
    public String getTroubleshootingId() {
        byte[] id = secret("troubleshooting.id", 8);
        if (id == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : id) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    public String getProcessorVersion() {
        return "standin-" + Build.SUPPORTED_ABIS[0];
    }

    /** AES-GCM under the storage's customer key: 12-byte IV followed by the ciphertext. */
    public byte[] encryptUsingCustomerKey(byte[] data) {
        try {
            byte[] key = secret("customer.key", 32);
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(data);
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    /** Deletes the trusted storage (and stops V-OS); true when nothing of it is left. */
    public synchronized boolean clearVOSTrustedStorage() {
        started = false;
        File[] files = storage.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        storage.delete();
        return !storage.exists();
    }

    /** Makes the token's default directory under the given tag; the error code is 0 when it exists. */
    public void setVADefaultPath(int tag, String path, VosError error) {
        File dir = new File(path);
        boolean ok = dir.isDirectory() || dir.mkdirs();
        if (ok) {
            vaPaths.put(tag, path);
        }
        error.setErrorCode(ok ? 0 : -1);
    }

    /** No client certificate is provisioned in this stand-in. */
    public byte[] getMtlsCertificate() {
        return null;
    }

    public String getMtlsPassword() {
        return null;
    }

    public void log(LogLevel level, short flags, String category, String tag, String source, String format, Object... args) {
        String message = args == null || args.length == 0 ? format : String.format(format, args);
        Log.println(level == LogLevel.LOG_LEVEL_ERROR ? Log.ERROR : Log.INFO, tag.trim(), category.trim() + " " + source.trim() + " " + message);
    }

    /** Sets the trusted-time server; 0 when the URL is usable, -1 when not. */
    public int setTrustedTimeServerUrl(String url) {
        try {
            new URL(url);
            timeServerUrl = url;
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** The time server's time, in epoch seconds ({"time": seconds} reply); negative when it can't be read. */
    public int getTrustedTime() {
        if (timeServerUrl == null) {
            return -1;
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(timeServerUrl).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            try (InputStream in = conn.getInputStream()) {
                return (int) new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getLong("time");
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            return -2;
        }
    }

    /** A stored secret of the given size, made at random the first time; null when storage fails. */
    private synchronized byte[] secret(String name, int size) {
        File file = new File(storage, name);
        try {
            if (file.exists()) {
                return Files.readAllBytes(file.toPath());
            }
            if (!storage.isDirectory() && !storage.mkdirs()) {
                return null;
            }
            byte[] value = new byte[size];
            new SecureRandom().nextBytes(value);
            Files.write(file.toPath(), value);
            return value;
        } catch (IOException e) {
            return null;
        }
    }
}
