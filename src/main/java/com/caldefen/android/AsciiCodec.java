package com.caldefen.android;

import java.nio.charset.StandardCharsets;

@Deprecated
public final class AsciiCodec {
    private static final byte[] table = {45, 100, 4, 111, -22, -22, 12, -17, 3, -20, 10, -18, 77, -82, 7, -29, 84, -83, -6, -10, 79, -71, -8, 64, -83, -12, 4, -5};

    /**
     * Unmappable characters become the charset's replacement byte; null is rejected with an
     * exception.
     */
    public static byte[] toAsciiBytes(String str) {
        if (str != null) {
            return str.getBytes(StandardCharsets.US_ASCII);
        }
        throw new IllegalArgumentException(decode(0, 0, 0).intern());
    }

    // The arguments are not used; decoding always starts at index 4 of the table
    private static String decode(int i, int j, int k) {
        byte[] key = table;
        // Always 25 bytes: the first is 80, each next is the previous minus the table byte minus
        // 5, reading table[4] through table[27].
        byte[] out = new byte[25];
        int index = 4;
        int pos = 0;
        int value = 80;
        while (true) {
            int next = pos + 1;
            out[pos] = (byte) value;
            if (next != 25) {
                value = (value - key[index]) - 5;
                index++;
                pos = next;
            } else {
                return new String(out, 0);
            }
        }
    }
}
