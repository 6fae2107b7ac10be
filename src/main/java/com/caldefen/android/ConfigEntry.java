/*
 * Holds a fixed name and flag plus a mutable alias. The constructor first gives alias a
 * three-character default taken from the table, then keeps the caller's alias only when that alias
 * is non-empty.
 */
package com.caldefen.android;

import android.text.TextUtils;

public final class ConfigEntry {
    private static final byte[] encoded = {
            74, -94, 40, 98, 25, -24
    };
    public final String name;
    public final boolean enabled;
    public String alias;

    public ConfigEntry(String name, String alias, boolean enabled) {
        this.alias = decodeString(0, 0, 0).intern();
        this.name = name;
        // TextUtils.isEmpty is true for both null and "", so either value leaves the default alias
        // in place.
        if (!TextUtils.isEmpty(alias)) {
            this.alias = alias;
        }
        this.enabled = enabled;
    }

    // Builds the three-character default alias from the stored deltas; the arguments are not used.
    private static String decodeString(int i, int j, int k) {
        byte[] table = encoded;
        byte[] chars = new byte[3];
        int index = 4;
        int value = 78;
        int pos = 0;
        while (true) {
            chars[pos] = (byte) value;
            if (pos == 2) {
                return new String(chars, 0);
            }
            pos++;
            byte step = table[index];
            index++;
            // Each next character is the previous one minus the table byte minus 6. Only two steps
            // run, so only table indexes 4 and 5 are ever read.
            value = value - step - 6;
        }
    }
}
