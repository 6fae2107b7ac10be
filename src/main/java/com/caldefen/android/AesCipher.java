/*
 * Encrypts and decrypts byte arrays through javax.crypto. The transformation name for
 * Cipher.getInstance and the key algorithm name for SecretKeySpec are rebuilt by decodeString on
 * every call. encrypt and decrypt run the same steps and differ only in the cipher mode and the
 * error message they decode. Nothing is kept between calls, so each call builds and initialises
 * its own Cipher.
 */
package com.caldefen.android;

import com.caldefen.android.vguard.VGException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher {
    private static final byte[] encodedStrings = {16, -2, 93, 37, -4, -14, 48, 1, -1, -1, -33, 2, -15, -7, 9, -4, -4, -14, -27, 2, 42, -47, -7, 9, -4, 2, 0, -3, -5, 2, 0, -3, -4, -4, -14, 36, -20, 1, -1, 20, -33, 5, 8, -16, 30, -27, -17, -3, 0, -5, -5, 7, -4, -14, 48, 1, -1, -2, -41, 11, -15, -7, 9, -4};

    // Decodes a string from the encoded table
    private static String decodeString(int keyOffset, int charSeed, int lengthOffset) {
        // Reading starts at index 52 - keyOffset and the result has 20 - lengthOffset bytes; for
        // example keyOffset 10 and lengthOffset 5 read from index 42 onward and yield 15 bytes,
        // consuming 14 table entries.
        int position = 52 - keyOffset;
        int current = charSeed + 50;
        byte[] table = encodedStrings;
        int length = 20 - lengthOffset;
        byte[] out = new byte[length];
        int count = 0;
        while (true) {
            int next = count + 1;
            out[count] = (byte) current;
            if (next == length) {
                // The String(byte[], int) constructor with high byte 0 turns each byte b into the
                // char (b & 0xff), and intern() returns the pooled instance for equal text.
                return new String(out, 0).intern();
            }
            // Each later byte is the previous one minus the current table entry, so every output
            // byte depends on all the entries before it.
            current -= table[position];
            position++;
            count = next;
        }
    }

    public static byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws VGException {
        try {
            byte[] table = encodedStrings;
            Cipher cipher = Cipher.getInstance(decodeString(table[39] - 1, -table[12], table[26]));
            byte algorithmSeed = table[35];
            // Key and IV go to the spec objects as passed; no size check happens here, so a wrong
            // key or IV length surfaces as an exception from init.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, decodeString(algorithmSeed, -table[12], -table[46])), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            byte[] table = encodedStrings;
            // Any failure in lookup, init or doFinal is caught and rethrown as VGException with a
            // decoded message and the caught exception's cause.
            throw new VGException(decodeString(23, table[26], -table[12]), e.getCause());
        }
    }

    public static byte[] decrypt(byte[] data, byte[] key, byte[] iv) throws VGException {
        try {
            byte[] table = encodedStrings;
            Cipher cipher = Cipher.getInstance(decodeString(table[39] - 1, -table[12], table[26]));
            byte algorithmSeed = table[35];
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, decodeString(algorithmSeed, -table[12], -table[46])), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            byte[] table = encodedStrings;
            // -table[18] is 27, so decrypt's message is read from index 25 while encrypt's
            // keyOffset 23 reads from index 29.
            throw new VGException(decodeString(-table[18], table[26], -table[12]), e.getCause());
        }
    }
}
