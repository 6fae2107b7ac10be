/*
 * Threat record whose four-argument base constructor takes the category from the caller; toString
 * adds one decoded separator and that category to the base text.
 */
package com.caldefen.android;

/**
 * Extended version of {@link ThreatInfo} that contains threat category.
 */
public final class ExtendedThreatInfo extends ThreatInfo {

    public ExtendedThreatInfo(String pkgName, String pkgHash, String threatType, String threatClass) {
        super(pkgName, pkgHash, threatType, threatClass);
    }

    @Override
    public final String toString() {
        String text = super.toString();
        byte[] table = encodedTable2;
        int shortening = table[11] - 1;
        int offset = -table[11];
        return (text + decodeString(shortening, offset, offset + 1).intern() + this.threatCategory).intern();
    }
    private static final byte[] encodedTable2 ={10, -57, 17, 79, 59, 4, -6, -29, -20, 3, -52, 1, -14, -8, -26, -10, -18, -59, -42};

    // Builds (16 - shortening * 3) characters, each derived from the previous one and the next table entry.
    private static String decodeString(int shortening, int offset, int start) {
        // Each character after the first adds table[index] + 16 to the previous value, and index
        // is bumped from offset + 4 before use, so the first entry read is table[offset + 5].
        // shortening must keep 16 - 3 * shortening at 1 or more, e.g. shortening 5 gives one
        // character.
        int length = 16 - shortening * 3;
        int index = offset + 4;
        byte[] table = encodedTable2;
        int value = start * 3 + 9;
        byte[] bytes = new byte[length];
        int pos = 0;
        while (true) {
            int next = pos + 1;
            bytes[pos] = (byte) value;
            index++;
            if (next == length) {
                return new String(bytes, 0);
            }
            value = value + table[index] + 16;
            pos = next;
        }
    }
}
