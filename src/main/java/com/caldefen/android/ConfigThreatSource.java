/*
 * Gathers threat results from four collectors (debug build, root scanning, a root check that also
 * uses a native checker, and package inspection) into one list. Construction reads root-detection
 * lists from the shared GuardState.responseJson and passes them to the two root collectors.
 * collect runs the collectors in a fixed order. Before each collector and after the last, it
 * stores a true flag in GuardState.databaseHandler under GuardState.cacheKey, so the stored names
 * show how far a run got. Every JSON key and stored name comes from decode over the byte table at
 * the end of the class.
 */
package com.caldefen.android;

import android.content.Context;

import com.caldefen.android.internal.vguard.cache.DatabaseHandler;
import com.caldefen.android.internal.vguard.engine.NativeThreatsChecker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigThreatSource implements ThreatCollector {

    private final DebugBuildThreatCollector debugBuildCollector;
    /**
     * rootScanner and rootCheck share the same ConfigLists instance built by loadConfig.
     */
    private final RootThreatScanner rootScanner;
    private final PackageThreatCollector packageCollector;
    private final RootCheck rootCheck;

    public ConfigThreatSource(Context context, NativeThreatsChecker nativeChecker, JSONObject packageData) {
        // loadConfig must run first because rootScanner and rootCheck take its result, which may
        // be null and is passed on as is.
        ConfigLists config = loadConfig();
        this.packageCollector = new PackageThreatCollector(context, packageData);
        this.debugBuildCollector = new DebugBuildThreatCollector();
        this.rootScanner = new RootThreatScanner(context, config);
        this.rootCheck = new RootCheck(context, config, nativeChecker);
    }

    /**
     * Returns null when there is no response JSON, or when any of the six arrays is missing. A
     * missing array makes getJSONObject or getJSONArray throw JSONException, and the catch leaves
     * config unset. A built ConfigLists can still hold null fields where an array was empty.
     */
    private ConfigLists loadConfig() {
        ConfigLists config = null;
        if (GuardState.responseJson != null) {
            try {
                JSONObject rootConfig = GuardState.responseJson.getJSONObject(decode(encodedStrings[52], encodedStrings[185], encodedStrings[226]));
                // The three arguments pick the key's first character, its length and its start in
                // the table, so changing any of them, including the masked values, yields a
                // different key.
                JSONArray rawPaths = rootConfig.getJSONArray(decode(encodedStrings[4], encodedStrings[4], encodedStrings[4] | 0x76));
                JSONArray rawDirs = rootConfig.getJSONArray(decode(encodedStrings[4], encodedStrings[56], decodeBase | 0x40));
                JSONArray rawSu = rootConfig.getJSONArray(decode(encodedStrings[4], encodedStrings[56], 262));
                JSONArray rawPackages = rootConfig.getJSONArray(decode(encodedStrings[4], encodedStrings[185], encodedStrings[185] | 0xa0));
                JSONArray rawHooks = rootConfig.getJSONArray(decode(encodedStrings[4], encodedStrings[6], 281));
                JSONArray rawTrapPkgs = rootConfig.getJSONArray(decode(encodedStrings[99], encodedStrings[63], decodeBase | 0xc1));

                config = new ConfigLists();
                config.binaryPaths = toStringArray(rawPaths);
                config.dirPaths = toStringArray(rawDirs);
                config.suPaths = toStringArray(rawSu);
                config.packageNames = toStringArray(rawPackages);
                config.riskyPackages = toStringArray(rawHooks);
                config.hookNames = toStringArray(rawTrapPkgs);
            } catch (JSONException e) {
            }
        }
        return config;
    }

    @Override
    public final List collect() {
        // A progress mark is written only when the store, the key and the decoded name are all
        // non-null; otherwise the step runs unrecorded. GuardState is read afresh for each mark,
        // so a store set during the run is used by later marks.
        String id = GuardState.cacheKey;
        String param = decode(encodedStrings[4], encodedStrings[54], 192);
        DatabaseHandler db = GuardState.databaseHandler;
        if (db != null && id != null && param != null) db.putValue(id, param, true);
        // Copied into a new list so the later addAll calls never change the list
        // debugBuildCollector returned; a null return from collect here would throw.
        List checkResults = new ArrayList(debugBuildCollector.collect());
        String id2 = GuardState.cacheKey;
        String param2 = decode(encodedStrings[4], encodedStrings[4] | 0x1e, 154);
        DatabaseHandler db2 = GuardState.databaseHandler;
        if (db2 != null && id2 != null && param2 != null) db2.putValue(id2, param2, true);
        // Results are appended in collector order, so root-scan entries follow the debug-build
        // entries.
        checkResults.addAll(rootScanner.collect());
        String id3 = GuardState.cacheKey;
        String param3 = decode(encodedStrings[4], encodedStrings[4] | 0x1a, -encodedStrings[98]);
        DatabaseHandler db3 = GuardState.databaseHandler;
        if (db3 != null && id3 != null && param3 != null) db3.putValue(id3, param3, true);
        checkResults.addAll(rootCheck.collect());
        String id4 = GuardState.cacheKey;
        String param4 = decode(encodedStrings[4], encodedStrings[24], encodedStrings[24] | 0xe3);
        DatabaseHandler db4 = GuardState.databaseHandler;
        if (db4 != null && id4 != null && param4 != null) db4.putValue(id4, param4, true);
        // If any collector throws, the exception leaves collect and the marks for later steps are
        // never written.
        checkResults.addAll(packageCollector.collect());

        String id5 = GuardState.cacheKey;
        // This closing mark is written only after all four collectors have returned.
        String param5 = decode(encodedStrings[4], encodedStrings[24], encodedStrings[4]);
        DatabaseHandler db5 = GuardState.databaseHandler;
        if (db5 != null && id5 != null && param5 != null) db5.putValue(id5, param5, true);
        return checkResults;
    }

    /**
     * Returns null, not an empty array, for a null or empty JSON array, so consumers must handle
     * null. An element whose getString throws stays null, which keeps the array length equal to
     * the JSON length.
     */
    private static String[] toStringArray(JSONArray jsonArray) {
        if (jsonArray == null || jsonArray.length() <= 0) return null;
        String[] array = new String[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                array[i] = jsonArray.getString(i);
            } catch (JSONException e) {
            }
        }
        return array;
    }

    // Each next byte is derived from the previous one and the encoded table.
    private static String decode(int seed, int size, int offset) {
        // The first byte is 115 minus seed. Each next byte is the previous one minus data[index]
        // plus 2, with index starting at 285 minus offset. For example, offset 285 and size 0 give
        // a seven-byte buffer built from data[0] through data[5].
        int index = 285 - offset;
        byte[] data = encodedStrings;
        int result = 115 - seed;
        byte[] buffer = new byte[size + 7];
        int pos = 0;
        while (true) {
            buffer[pos] = (byte) result;
            // Returns right after the last slot is filled, so the table is read size+6 times and
            // that window must lie inside the table. Each char takes its byte value with a zero
            // high byte, and intern shares equal results.
            if (pos == buffer.length - 1) return new String(buffer, 0).intern();
            result = (result - data[index]) + 2;
            pos++;
            index++;
        }
    }

    /**
     * Shared by every decode call; each seed, size and offset triple reads its own window.
     */
    private static final byte[] encodedStrings = {80, -122, -125, 123, 0, 7, 13, -11, 21, -20, 4, 16, -11, 21, 0, -13, 7, 14, -15, 17, -17, 14, -9, 0, 24, -1, -5, -3, 17, -15, 17, -17, 14, -9, 18, 4, -11, 80, -74, 9, -15, 19, -5, 78, -15, -7, 28, -49, -32, 7, 13, -11, 33, 0, 20, -35, 5, 4, -6, 77, -66, -9, 3, 11, 5, 2, -3, 23, -2, -7, -1, 16, -8, 4, -3, 9, 10, 0, -13, 2, -1, -23, -15, 19, -5, 31, -29, 11, 36, -35, 5, 4, -6, 18, 4, -11, 54, 28, -81, 1, 21, -15, 0, 17, 3, 70, -74, 9, -15, 19, -5, 78, -15, 19, -65, -3, 5, 4, -6, 0, 24, -7, 1, 7, 1, 8, -15, 17, -17, 14, -9, 18, 4, -11, 80, -74, 9, -15, 19, -5, 78, -15, -7, 28, -48, -27, 2, -3, 17, 3, 23, -2, 19, -49, 14, -1, 10, 35, -35, 5, 4, -6, 77, -66, -9, 3, 11, 0, 24, 0, -13, 2, -1, 4, -13, 50, -27, -17, 21, 29, -42, 5, 4, 37, -39, 6, 3, 47, -47, 2, 19, -22, 65, 0, 24, 0, -13, 7, 14, -15, 17, -17, 14, -9, 18, 4, -11, 80, -74, 9, -15, 19, -5, 78, -15, -7, 28, -49, -32, 7, 13, -11, 31, -28, 16, -11, 49, -35, 5, 4, -6, 77, -66, -9, 3, 11, -27, 2, -3, 50, -31, -13, 17, 4, -15, 13, -4, 3, 4, -13, 36, -27, 2, -3, 50, -31, -13, 17, 4, -15, 13, -4, 3, 44, -27, -17, 21, 41, -23, -15, 19, -5, 78, -15, 19, -66, -15, 5, 19, -17, 13, -4, 3, 53, 29, 18, 4, -11, 80, -74, 9, -15, 19, -5, 78, -15, -7, 28, -43, -18, -9, -9, 24, -15, 15, 36, -35, 5, 4, -6, 77, -66, -9, 3, 11};
    /**
     * A mutable static used in several loadConfig key arguments; changing it changes those keys.
     */
    private static int decodeBase = 28;
}
