// Stand-in for androidx.security.crypto.EncryptedSharedPreferences (AndroidX Security, not served
// here). SharedPreferences kept in the named plain preferences file with every key and value
// encrypted through JCA under the master key (MasterKeys: a stand-in key kept in an app-private
// file). Key names are encrypted deterministically, as AES-SIV does: AES-GCM whose IV is an
// HMAC-SHA256 of the name. Values are AES-GCM with a random IV, bound to their encrypted key name.
package androidx.security.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class EncryptedSharedPreferences implements SharedPreferences {

    public enum PrefKeyEncryptionScheme { AES256_SIV }

    public enum PrefValueEncryptionScheme { AES256_GCM }

    private static final int IV_LENGTH = 12;
    private static final byte STRING = 0, STRING_SET = 1, INT = 2, LONG = 3, FLOAT = 4, BOOLEAN = 5;

    private final SharedPreferences store;
    private final SecretKeySpec nameKey;
    private final SecretKeySpec nameIvKey;
    private final SecretKeySpec valueKey;
    private final SecureRandom random = new SecureRandom();
    private final List<OnSharedPreferenceChangeListener> listeners = new CopyOnWriteArrayList<>();

    private EncryptedSharedPreferences(SharedPreferences store, SecretKeySpec master) throws GeneralSecurityException {
        this.store = store;
        this.nameKey = derive(master, "key-name-encryption");
        this.nameIvKey = derive(master, "key-name-iv");
        this.valueKey = derive(master, "value-encryption");
    }

    public static SharedPreferences create(String fileName, String masterKeyAlias, Context context,
            PrefKeyEncryptionScheme prefKeyEncryptionScheme, PrefValueEncryptionScheme prefValueEncryptionScheme)
            throws GeneralSecurityException, IOException {
        SecretKeySpec master = MasterKeys.load(context.getApplicationContext() != null
                ? context.getApplicationContext() : context, masterKeyAlias);
        return new EncryptedSharedPreferences(context.getSharedPreferences(fileName, Context.MODE_PRIVATE), master);
    }

    private static SecretKeySpec derive(SecretKeySpec master, String purpose) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(master);
        return new SecretKeySpec(mac.doFinal(purpose.getBytes(StandardCharsets.UTF_8)), "AES");
    }

    private byte[] gcm(int mode, SecretKeySpec key, byte[] iv, byte[] aad, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, key, new GCMParameterSpec(128, iv));
            if (aad != null) {
                cipher.updateAAD(aad);
            }
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new SecurityException("Could not " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt"), e);
        }
    }

    private byte[] nameIv(byte[] name) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(nameIvKey);
            return Arrays.copyOf(mac.doFinal(name), IV_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new SecurityException("Could not encrypt key", e);
        }
    }

    String encryptKey(String key) {
        if (key == null) {
            key = "__NULL__";
        }
        byte[] plain = key.getBytes(StandardCharsets.UTF_8);
        byte[] iv = nameIv(plain);
        return encode(iv, gcm(Cipher.ENCRYPT_MODE, nameKey, iv, null, plain));
    }

    String decryptKey(String encrypted) {
        byte[] all = Base64.decode(encrypted, Base64.NO_WRAP);
        byte[] iv = Arrays.copyOf(all, IV_LENGTH);
        byte[] plain = gcm(Cipher.DECRYPT_MODE, nameKey, iv, null, Arrays.copyOfRange(all, IV_LENGTH, all.length));
        if (!MessageDigest.isEqual(iv, nameIv(plain))) {
            throw new SecurityException("Could not decrypt key: synthetic IV mismatch");
        }
        String key = new String(plain, StandardCharsets.UTF_8);
        return "__NULL__".equals(key) ? null : key;
    }

    private static String encode(byte[] iv, byte[] ciphertext) {
        byte[] all = new byte[iv.length + ciphertext.length];
        System.arraycopy(iv, 0, all, 0, iv.length);
        System.arraycopy(ciphertext, 0, all, iv.length, ciphertext.length);
        return Base64.encodeToString(all, Base64.NO_WRAP);
    }

    String encryptValue(String encryptedKey, Object value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            if (value instanceof String) {
                out.writeByte(STRING);
                out.writeUTF((String) value);
            } else if (value instanceof Set) {
                out.writeByte(STRING_SET);
                Set<?> set = (Set<?>) value;
                out.writeInt(set.size());
                for (Object s : set) {
                    out.writeUTF((String) s);
                }
            } else if (value instanceof Integer) {
                out.writeByte(INT);
                out.writeInt((Integer) value);
            } else if (value instanceof Long) {
                out.writeByte(LONG);
                out.writeLong((Long) value);
            } else if (value instanceof Float) {
                out.writeByte(FLOAT);
                out.writeFloat((Float) value);
            } else {
                out.writeByte(BOOLEAN);
                out.writeBoolean((Boolean) value);
            }
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            return encode(iv, gcm(Cipher.ENCRYPT_MODE, valueKey, iv,
                    encryptedKey.getBytes(StandardCharsets.UTF_8), bytes.toByteArray()));
        } catch (IOException e) {
            throw new SecurityException("Could not encrypt value", e);
        }
    }

    Object decryptValue(String encryptedKey, String encrypted) {
        byte[] all = Base64.decode(encrypted, Base64.NO_WRAP);
        byte[] plain = gcm(Cipher.DECRYPT_MODE, valueKey, Arrays.copyOf(all, IV_LENGTH),
                encryptedKey.getBytes(StandardCharsets.UTF_8), Arrays.copyOfRange(all, IV_LENGTH, all.length));
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain));
            switch (in.readByte()) {
                case STRING:
                    return in.readUTF();
                case STRING_SET:
                    Set<String> set = new HashSet<>();
                    for (int n = in.readInt(); n > 0; n--) {
                        set.add(in.readUTF());
                    }
                    return set;
                case INT:
                    return in.readInt();
                case LONG:
                    return in.readLong();
                case FLOAT:
                    return in.readFloat();
                default:
                    return in.readBoolean();
            }
        } catch (IOException e) {
            throw new SecurityException("Could not decrypt value", e);
        }
    }

    private Object read(String key) {
        String encryptedKey = encryptKey(key);
        String stored = store.getString(encryptedKey, null);
        return stored == null ? null : decryptValue(encryptedKey, stored);
    }

    @Override
    public Map<String, ?> getAll() {
        Map<String, Object> all = new HashMap<>();
        for (Map.Entry<String, ?> e : store.getAll().entrySet()) {
            if (e.getValue() instanceof String) {
                all.put(decryptKey(e.getKey()), decryptValue(e.getKey(), (String) e.getValue()));
            }
        }
        return all;
    }

    @Override
    public String getString(String key, String defValue) {
        Object v = read(key);
        return v == null ? defValue : (String) v;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Set<String> getStringSet(String key, Set<String> defValues) {
        Object v = read(key);
        return v == null ? defValues : (Set<String>) v;
    }

    @Override
    public int getInt(String key, int defValue) {
        Object v = read(key);
        return v == null ? defValue : (Integer) v;
    }

    @Override
    public long getLong(String key, long defValue) {
        Object v = read(key);
        return v == null ? defValue : (Long) v;
    }

    @Override
    public float getFloat(String key, float defValue) {
        Object v = read(key);
        return v == null ? defValue : (Float) v;
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        Object v = read(key);
        return v == null ? defValue : (Boolean) v;
    }

    @Override
    public boolean contains(String key) {
        return store.contains(encryptKey(key));
    }

    @Override
    public Editor edit() {
        return new EncryptedEditor();
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        listeners.remove(listener);
    }

    private final class EncryptedEditor implements Editor {
        private final Object removal = new Object();
        private final Map<String, Object> changes = new LinkedHashMap<>();
        private boolean clear;

        private Editor put(String key, Object value) {
            synchronized (changes) {
                changes.put(key, value == null ? removal : value);
            }
            return this;
        }

        @Override
        public Editor putString(String key, String value) {
            return put(key, value);
        }

        @Override
        public Editor putStringSet(String key, Set<String> values) {
            return put(key, values == null ? null : new HashSet<>(values));
        }

        @Override
        public Editor putInt(String key, int value) {
            return put(key, value);
        }

        @Override
        public Editor putLong(String key, long value) {
            return put(key, value);
        }

        @Override
        public Editor putFloat(String key, float value) {
            return put(key, value);
        }

        @Override
        public Editor putBoolean(String key, boolean value) {
            return put(key, value);
        }

        @Override
        public Editor remove(String key) {
            return put(key, null);
        }

        @Override
        public Editor clear() {
            synchronized (changes) {
                clear = true;
            }
            return this;
        }

        private Editor write(List<String> changed) {
            Editor editor = store.edit();
            synchronized (changes) {
                if (clear) {
                    editor.clear();
                    clear = false;
                }
                for (Map.Entry<String, Object> e : changes.entrySet()) {
                    String encryptedKey = encryptKey(e.getKey());
                    if (e.getValue() == removal) {
                        editor.remove(encryptedKey);
                    } else {
                        editor.putString(encryptedKey, encryptValue(encryptedKey, e.getValue()));
                    }
                    changed.add(e.getKey());
                }
                changes.clear();
            }
            return editor;
        }

        private void notifyListeners(List<String> changed) {
            for (OnSharedPreferenceChangeListener listener : listeners) {
                for (String key : changed) {
                    listener.onSharedPreferenceChanged(EncryptedSharedPreferences.this, key);
                }
            }
        }

        @Override
        public boolean commit() {
            List<String> changed = new ArrayList<>();
            boolean ok = write(changed).commit();
            notifyListeners(changed);
            return ok;
        }

        @Override
        public void apply() {
            List<String> changed = new ArrayList<>();
            write(changed).apply();
            notifyListeners(changed);
        }
    }
}
