/*
 * Converts a list of BasicThreatInfo objects into a JSONArray, with one three-key object per item,
 * in list order. The package key holds the threat info instead of the package whenever the package
 * equals one fixed string, ignoring case.
 */
package com.caldefen.android;

import com.caldefen.android.internal.vguard.engine.BasicThreatInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ThreatJson extends JSONObject {
    private static final byte[] encoded = {
            80, 96, 43, 19, -3, 10, -7, 15, -10, 10,
            33, -16, 14, -8, 15, 6, -17, 34, -35, 11,
            13, 30, -25
    };

    public static JSONArray toJsonArray(List list) throws JSONException {
        JSONArray jSONArray = new JSONArray();
        // Every element is cast to BasicThreatInfo, so an element of any other type throws
        // ClassCastException. A null list throws NullPointerException.
        for (Object item : list) {
            JSONObject jSONObject = new JSONObject();
            byte[] data = encoded;
            int classKey = -data[6];
            jSONObject.put(decodeString(38, classKey, classKey + 2).intern(), ((BasicThreatInfo) item).getThreatClass());
            // If getThreatPackage returns null, the equalsIgnoreCase call throws
            // NullPointerException.
            jSONObject.put(decodeString(27, -1, 1).intern(), ((BasicThreatInfo) item).getThreatPackage().equalsIgnoreCase(decodeString(0, 5, 0).intern()) ? ((BasicThreatInfo) item).getThreatInfo() : ((BasicThreatInfo) item).getThreatPackage());
            jSONObject.put(decodeString(data[10] - 1, 2, 1).intern(), ((BasicThreatInfo) item).getThreatName());
            jSONArray.put(jSONObject);
        }
        return jSONArray;
    }

    // Rebuilds a string by walking the table and accumulating the stored deltas.
    private static String decodeString(int charKey, int offsetKey, int lengthKey) {
        int length = lengthKey + 3;
        int value = charKey + 78;
        byte[] data = encoded;
        int index = offsetKey + 4;
        byte[] chars = new byte[length];
        // pos starts at -1 because it is incremented before each store. The first byte read is
        // data[offsetKey + 5], and each step subtracts that byte and adds 2.
        int pos = -1;
        int last = length - 1;
        while (true) {
            pos++;
            chars[pos] = (byte) value;
            if (pos == last) {
                return new String(chars, 0);
            }
            index++;
            value = value - data[index] + 2;
        }
    }
}
