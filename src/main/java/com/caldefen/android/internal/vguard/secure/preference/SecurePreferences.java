package com.caldefen.android.internal.vguard.secure.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.caldefen.android.CryptoUtil;
import com.caldefen.android.GuardState;
import com.caldefen.android.vguard.VGException;

/**
 * Stores the preferences in an encrypted format.
 */

public class SecurePreferences {

    private final SharedPreferences prefs;
    private static final byte[] encodedBytes = {88, -30, -52, -13, -4, 21, -8, 0, 17, -80, 80, -1, 13, -3, -9, 22, -14, 8, 21, 1, 21, 0, -10, -18, 37, -10, 4, 2, 16, -10, 12, -8, 5, 17, 1, 3, 6, 6};
    private static final String fileNameSeed = new String(new char[]{'s', 'e', 'c', 'r', 'e', 't'});
    /**
     * Key of the entry that holds the encrypted hash of all other entries. It is removed before
     * every hash, or the hash would cover itself.
     */
    private static final String integrityKey = new String(new char[]{'a', 's', 'k', '3', 'k', '2', 'c', 'n', 'm', 'a', '1', 'k', 'k', 'd', 'f', 'k', 'e', 'o', 't', 'p', 'h', 'l', 'q', 'n', '6', '3'});

    public static final class MissingKeyException extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Encrypts the value. The output is Base64 with flag 2 (NO_WRAP), and get decodes with the
     * same flag. Throws VGException when GuardState.keyBytes is null.
     */
    private static String encrypt(String value) throws MissingKeyException, VGException {
        if (GuardState.keyBytes == null) {
            byte[] bytes = encodedBytes;
            throw new VGException(decode(bytes[7], bytes[36], bytes[7]).intern());
        } else {
            byte[] encryptedBytes = CryptoUtil.encryptWithRandomIv(value.getBytes(), GuardState.keyBytes);
            return Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
        }
    }

    public SecurePreferences(Context context) throws MissingKeyException {
        super();

        /* Use the hash value, not the clear text value as the file name */
        prefs = context.getSharedPreferences(Integer.toHexString(fileNameSeed.hashCode()), Context.MODE_PRIVATE);

        /* Test the integrity of the file */
        String value = null;
        // With no key bytes loaded, get throws, value stays null and the integrity check is
        // skipped.
        try {
            value = get(integrityKey);
        }
        catch (VGException e) {
        }

        if (value != null) {
            String storedHash = prefs.getString(integrityKey, null);
            // The stored hash was taken without this entry, so the entry is removed before
            // rehashing. After a match it is put back, so the next load verifies again.
            prefs.edit().remove(integrityKey).commit();

            // Map.hashCode sums the entry hashes, so the order of entries does not matter.
            String currentHash = Integer.toHexString(prefs.getAll().hashCode());
            // Compare with the current hash; entries changed outside this class are discarded
            if (!value.equals(currentHash)) {
                prefs.edit().clear().commit();
            } else {
                prefs.edit().putString(integrityKey, storedHash).commit();
            }
        }
    }

    /**
     * The first Context passed is kept, and later calls ignore their argument.
     */
    public static SecurePreferences getInstance(Context context) {
        if (instance == null) {
            instance = new SecurePreferences(context);
        }

        return instance;
    }

    private static SecurePreferences instance = null;

    public synchronized boolean containsKey(String key) {
        return prefs.contains(key);
    }

    /**
     * A null value removes the key instead of storing it. Every change rewrites the integrity
     * entry.
     */
    public synchronized void put(String key, String value) throws VGException {
        if(value == null){
            prefs.edit().remove(key).commit();
        } else {
            String encryptedValue = encrypt(value);
            prefs.edit().putString(key, encryptedValue).commit();
        }

        refreshHash();
    }

    public synchronized String get(String key) throws MissingKeyException, VGException {
        if (prefs.contains(key)) {
            byte[] encryptedValue = Base64.decode(prefs.getString(key, ""), Base64.NO_WRAP);

            byte[] keyBytes = GuardState.keyBytes;
            if(keyBytes == null){
                byte[] bytes = encodedBytes;
                throw new VGException(decode(bytes[7], bytes[36], bytes[7]).intern());
            }

            byte[] decryptValue = CryptoUtil.decrypt(encryptedValue, keyBytes);
            // Uses the platform default charset, matching value.getBytes() in encrypt.
            return new String(decryptValue);
        }

        return null;
    }

    public synchronized void remove(String key) throws VGException {
        prefs.edit().remove(key).commit();

        refreshHash();
    }

    public synchronized void clear() throws VGException {
        prefs.edit().clear().commit();

        refreshHash();
    }

    private void refreshHash() throws VGException {
        // Remove old integrity key
        prefs.edit().remove(integrityKey).commit();

        // Create new hash (secure)
        String currentHash = Integer.toHexString(prefs.getAll().hashCode());
        String encryptedValue = encrypt(currentHash);

        // Add hash string to preferences
        prefs.edit().putString(integrityKey, encryptedValue).commit();
    }

    /**
     * Decodes a string from encodedBytes.
     */
    private static String decode(int valueSeed, int lengthSeed, int indexSeed) {
        // Builds 17 - lengthSeed*2 bytes, so a seed of 3 gives 11. The first byte is
        // valueSeed*3+50. Each later byte adds encodedBytes[index] minus 3, starting at index 34 -
        // indexSeed*2.
        int index = 34 - indexSeed * 2;
        int value = valueSeed * 3 + 50;
        int length = 17 - lengthSeed * 2;
        byte[] bytes = encodedBytes;
        byte[] decoded = new byte[length];
        int last = length - 1;
        int pos = 0;
        while (true) {
            decoded[pos] = (byte) value;
            if (pos == last) {
                return new String(decoded, 0);
            }
            pos++;
            byte delta = bytes[index];
            index++;
            value = value + delta - 3;
        }
    }
}
