/*
 * Holds three public string fields and formats them in toString by joining labels with each field
 * value wrapped in single quotes, ending with a closing brace. The labels come from a private
 * decoder that rebuilds text from the static byte table.
 */
package com.caldefen.android;

public final class AppInfo {
    private static final byte[] encoded = {
            108, 59, 105, -43, -6, 4, 27, 18, -5, 7,
            21, 26, 4, 27, 18, -5, 46, -23, 23, 25,
            42, -13, 53, 36, 26, -59, 9, 22, 5, 64,
            36, 26, -64, 27, 2, 22, 54, 36
    };
    public String hash;
    public String name;
    public String version;

    @Override
    public final String toString() {
        // Each label call passes a different argument triple, so each one reads a different span
        // of the table. The fields are appended as they are, so a null field prints as the text
        // null.
        return decodeString(0, 0, 0).intern() + this.name + "'" + decodeString(encoded[10] - 1, encoded[34] - 1, encoded[34] - 1).intern() + this.version + "'" + decodeString(encoded[6], encoded[6] & 5, encoded[6] & 5).intern() + this.hash + "'}";
    }

    // Rebuilds a string by walking the table and accumulating the stored deltas.
    private static String decodeString(int offsetKey, int charKey, int lengthKey) {
        int value = 84 - charKey * 40;
        byte[] data = encoded;
        int index = offsetKey + 4;
        // Each step of lengthKey removes 13 characters, so a key of 0 gives 21 characters and a
        // key of 1 gives 8. A key of 2 makes the length negative, and the array allocation then
        // throws.
        int length = 21 - lengthKey * 13;
        byte[] chars = new byte[length];
        int pos = 0;
        while (true) {
            int next = pos + 1;
            chars[pos] = (byte) value;
            if (next == length) {
                return new String(chars, 0);
            }
            // Each later character is the previous one minus the table byte plus 14. The cast to
            // byte keeps only the low 8 bits.
            value = value - data[index] + 14;
            index++;
            pos = next;
        }
    }
}
