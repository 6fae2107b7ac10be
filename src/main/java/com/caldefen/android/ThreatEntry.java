/*
 * Flattens a ThreatRecord into the field names Gson writes. The active flag becomes 1 or 0, and
 * threatName and threatClass are copied as name and threat_type_id. info holds threatInfo when
 * threatPackage equals, ignoring case, a fixed string from decode, and threatPackage otherwise. A
 * null record leaves 0 and nulls.
 */
package com.caldefen.android;

public final class ThreatEntry {

    @com.google.gson.annotations.SerializedName("active")
    private int active;
    @com.google.gson.annotations.SerializedName("info")
    private String info;
    @com.google.gson.annotations.SerializedName("name")
    private String name;
    @com.google.gson.annotations.SerializedName("threat_type_id")
    private String threatTypeId;

    public ThreatEntry(ThreatRecord threatRecord) {
        if (threatRecord != null) {
            this.active = threatRecord.isActive ? 1 : 0;
            this.info = threatRecord.threatPackage.equalsIgnoreCase(decode(0, 0, 0).intern()) ? threatRecord.threatInfo : threatRecord.threatPackage;
            this.name = threatRecord.threatName;
            this.threatTypeId = threatRecord.threatClass;
        }
    }

    // Rebuilds an obfuscated string from the encoded byte table; the arguments are not used.
    private static String decode(int start, int offset, int length) {
        // Inputs are fixed, so every call yields the same three bytes: the first is 78, and each
        // next one adds table[index] - 6, with index starting at 4.
        byte[] table = encodedBytes;
        int index = 4;
        int value = 78;
        byte[] out = new byte[3];
        int pos = 0;

        while (true) {
            out[pos] = (byte) value;
            if (pos == 2) {
                return new String(out, 0);
            }

            value = value + table[index] - 6;
            ++index;
            ++pos;
        }
    }


    private static final byte[] encodedBytes = new byte[]{69, 3, 89, 73, -25, 24};

}
