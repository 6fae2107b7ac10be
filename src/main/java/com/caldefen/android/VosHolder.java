/*
 * Wraps a VosWrapper and starts it through two startVos overloads. When the device fingerprint
 * hash is exactly 32 bytes, each overload first looks up a method by a decoded name on the
 * wrapper's runtime class and calls it by reflection. Any failure there, or a null or wrongly
 * sized hash, routes the call to the wrapper's public startVOS instead. Both overloads return the
 * start result widened to long.
 */
package com.caldefen.android;

import android.content.Context;

import vkey.android.vos.VosWrapper;

public final class VosHolder {
    private static final byte[] encodedStrings = {33, 123, -86, -116, 26, 5, -1, 16, -39, 30, -5, 3, 10, 6, -13, -27, 38, -7, 10};
    public final VosWrapper vos;

    public VosHolder(Context context) {
        this.vos = VosWrapper.getInstance(context);
    }

    public final long startVos(byte[] firstBytes, byte[] secondBytes, int[] firstInts, int[] secondInts, byte[][] byteArrays) {
        byte[] deviceFingerprintHashWithError = this.vos.getDeviceFingerprintHashWithError();
        // A null hash or any length other than 32 skips reflection entirely.
        boolean hasFingerprint = deviceFingerprintHashWithError != null && deviceFingerprintHashWithError.length == 32;
        // With a valid fingerprint, try the reflected start method first
        if (hasFingerprint) {
            try {
                VosWrapper vosWrapper = this.vos;
                Class<?> cls = vosWrapper.getClass();
                byte[] table = encodedStrings;
                byte base = table[6];
                // table[6] is -1, so the decoder gets 0, 0 and 1: 14 bytes built from indices 6
                // through 18, the last table entry. The reflected method receives four arguments
                // without firstBytes. Its result must be an Integer, otherwise the cast throws and
                // the fallback runs.
                return ((Integer) cls.getDeclaredMethod(decodeString(base + 1, base + 1, -table[6]).intern(), byte[].class, int[].class, int[].class, byte[][].class).invoke(vosWrapper, secondBytes, firstInts, secondInts, byteArrays)).intValue();
            } catch (Exception e) {
                return this.vos.startVOS(firstBytes, secondBytes, firstInts, secondInts, byteArrays);
            }
        }
        return this.vos.startVOS(firstBytes, secondBytes, firstInts, secondInts, byteArrays);
    }

    public final long startVos(int ignoredFirst, int ignoredSecond, byte[] firstBytes, byte[] secondBytes, int[] firstInts, int[] secondInts, byte[][] byteArrays) {
        byte[] deviceFingerprintHashWithError = this.vos.getDeviceFingerprintHashWithError();
        boolean hasFingerprint = deviceFingerprintHashWithError != null && deviceFingerprintHashWithError.length == 32;
        // With a valid fingerprint, try the reflected start method first
        if (hasFingerprint) {
            try {
                VosWrapper vosWrapper = this.vos;
                Class<?> cls = vosWrapper.getClass();
                byte[] table = encodedStrings;
                byte base = table[6];
                return ((Integer) cls.getDeclaredMethod(decodeString(base + 1, base + 1, -table[6]).intern(), byte[].class, int[].class, int[].class, byte[][].class).invoke(vosWrapper, secondBytes, firstInts, secondInts, byteArrays)).intValue();
            } catch (Exception e) {
                // The fallback passes the constants 16777216 (2^24) and 1048576 (2^20) as the
                // first two startVOS arguments.
                return this.vos.startVOS(16777216, 1048576, firstBytes, secondBytes, firstInts, secondInts, byteArrays);
            }
        }
        return this.vos.startVOS(16777216, 1048576, firstBytes, secondBytes, firstInts, secondInts, byteArrays);
    }

    // Decodes a string from the encoded table
    private static String decodeString(int keyOffset, int lengthSeed, int charSeed) {
        // Position is advanced before each read. The first byte is 86 + 17*charSeed and each later
        // one adds table[position] - 1. The length is 14 - 11*lengthSeed, so lengthSeed 1 gives 3
        // bytes.
        int position = 5 - (keyOffset * 2);
        int current = (charSeed * 17) + 86;
        byte[] table = encodedStrings;
        int length = 14 - (lengthSeed * 11);
        byte[] out = new byte[length];
        int count = 0;
        while (true) {
            int next = count + 1;
            out[count] = (byte) current;
            position++;
            if (next == length) {
                return new String(out, 0);
            }
            current = (current + table[position]) - 1;
            count = next;
        }
    }
}
