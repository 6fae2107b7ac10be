/*
 * Holds a label and a payload string and serializes them into a two-key JSON object. Both key
 * names come from a private decode over the local byte table.
 */
package com.caldefen.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReportPayload {
    private static final byte[] encodedTable = {3, -120, 0, -53, -1, -17, 13, 6, -2, 6, -10, 5, -18, 2, -1, 5, 2, 8, -13, 19, -10, 5};
    public String label;
    public String payload;

    public final String toJson() {
        // Both keys are decoded on every call and interned.
        String labelKey = decode(0-encodedTable[4], encodedTable[2], encodedTable[2]).intern();
        String payloadKey = decode(encodedTable[2], 0-encodedTable[4], 0-encodedTable[4]).intern();
        JSONObject json = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so a null label or payload is left
            // out of the output.
            json.put(labelKey, this.label);
            json.put(payloadKey, this.payload);
        } catch (JSONException ex) {
            // On a JSONException the trace is printed and whatever keys were already set are still
            // returned.
            ex.printStackTrace();
        }
        return json.toString();
    }

    // Decodes an obfuscated string from the byte table
    private static String decode(int valueOffset, int indexSeed, int lengthSeed) {
        byte[] table = encodedTable;
        // Output length is 11 minus twice lengthSeed, characters start at 100 minus valueOffset,
        // and table reading starts at 12 minus 8 times indexSeed, each step subtracting the entry.
        byte[] out = new byte[11 - lengthSeed * 2];
        int last = out.length - 1;
        int pos = 0;
        int current = 100 - valueOffset;
        int index = 12 - indexSeed * 8;
        do {
            out[pos] = (byte) current;
            if (pos == last) {
                return new String(out, 0);
            }
            current += 0 - table[index];
            index = index + 1;
            pos = pos + 1;
        } while (true);
    }
}
