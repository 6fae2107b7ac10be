/*
 * Parses a JSON text into a JSONObject subclass and copies its settings into static fields of
 * GuardState. parseConfig first groups an array of entries by host. It then reads a fixed series
 * of string keys, some required and some optional, and finally a few boolean and integer options.
 * Every key name is built at call time by decodeString from the shared payload table, so a given
 * argument triple always yields the same key. The host table is also kept in a static field here,
 * and each call replaces what the previous call published.
 */
package com.caldefen.android;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigParser extends JSONObject {
    /**
     * Rebuilt on every parseConfig call and then shared as GuardState.headerMap. It maps each host
     * string to a list of string values from the entries.
     */
    private static Hashtable hostRules = null;
    /**
     * Only read, as a bit mask for one key argument. Nothing in this class changes it.
     */
    private static int seed = 27;

    private ConfigParser(String str) throws JSONException {
        super(str);
    }

    /**
     * Throws JSONException when the text is not a JSON object, or when a required key is missing
     * or cannot be read as the requested type. GuardState fields that were assigned before the
     * failing key keep their new values, because nothing is rolled back.
     */
    public static ConfigParser parseConfig(String str) throws JSONException {
        ConfigParser configParser = new ConfigParser(str);
        byte[] data = payload;
        // The entries array is required. getJSONArray throws if the key is absent or its value is
        // not an array.
        JSONArray entries = configParser.getJSONArray(decodeString(data[681], 477, data[1]));
        // A fresh table is made on each call, so hosts from a previous configuration do not carry
        // over.
        hostRules = new Hashtable();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            byte hostKey = data[681];
            // Lowercasing with Locale.ENGLISH keeps the grouping independent of the device locale.
            String host = entry.getString(decodeString(hostKey, hostKey | 81, data[188])).toLowerCase(Locale.ENGLISH).intern();
            try {
                URL url;
                // A value that lacks the expected leading prefix has the prefix prepended before
                // URL parsing. This lets a bare name such as a plain domain still parse as a URL.
                if (host.startsWith(decodeString(data[199] - 1, 480, data[188]))) {
                    url = new URL(host);
                } else {
                    url = new URL(decodeString(data[199] - 1, 480, data[188]) + host);
                }
                // These getter results are discarded. Only the getHost call below changes host.
                url.getHost();
                url.getPort();
                url.getDefaultPort();
                url.getProtocol();
                url.toExternalForm();
                // On success, the key becomes just the host part of the URL, without scheme, port
                // or path. On MalformedURLException, the lowercased text stays the key unchanged.
                host = url.getHost().intern();
            } catch (MalformedURLException ignored) {
            }
            // Entries with the same host append to one shared list. Two entries for one host
            // therefore give a single key with two values, in array order.
            if (hostRules.containsKey(host)) {
                List list = (List) hostRules.get(host);
                if (list != null) {
                    list.add(entry.getString(decodeString(data[42], 130, data[40])).intern());
                }
            } else {
                ArrayList arrayList = new ArrayList();
                arrayList.add(entry.getString(decodeString(data[42], 130, data[40])).intern());
                hostRules.put(host, arrayList);
            }
        }
        // The host table is published before the scalar keys are read. A missing key later on
        // still leaves this new table in GuardState.
        GuardState.headerMap = hostRules;
        // Optional. isNull is true both for a missing key and for a JSON null, and in either case
        // pendingMessage keeps its previous value.
        if (!configParser.isNull(decodeString(-data[92], -data[510], data[72]))) {
            GuardState.pendingMessage = configParser.getString(decodeString(-data[92], -data[510], data[72])).intern();
        }
        // From here on, these string keys are required. getString throws as soon as one is
        // missing, and the assignments after it do not run.
        GuardState.buildNumber = configParser.getString(decodeString(data[458], 533, data[68])).intern();
        GuardState.deviceModel = configParser.getString(decodeString(data[37], 480 | seed, data[68])).intern();
        GuardState.osVersion = configParser.getString(decodeString(data[42], 215, data[68])).intern();
        GuardState.vendorId = configParser.getString(decodeString(data[7], data[0], data[68])).intern();
        GuardState.encryptionKey = configParser.getString(decodeString(data[296], 396, data[4])).intern();
        GuardState.hashKey = configParser.getString(decodeString(data[199], data[29], data[4])).intern();
        GuardState.extraKey = configParser.getString(decodeString(data[199], 268, data[4])).intern();
        GuardState.locale = configParser.getString(decodeString(data[32], 140, data[68])).intern();
        byte sessionKey = data[276];
        GuardState.sessionId = configParser.getString(decodeString(sessionKey, sessionKey | 166, data[68])).intern();
        byte sdkKey = data[56];
        GuardState.sdkVersion = configParser.getString(decodeString(sdkKey, sdkKey | 660, data[68])).intern();
        GuardState.osName = configParser.getString(decodeString(data[458] - 1, 113, data[68])).intern();
        GuardState.serverAddress = configParser.getString(decodeString(data[234], 400, data[17])).intern();
        GuardState.clientId = configParser.getString(decodeString(data[72], data[40], data[17])).intern();
        GuardState.deviceId = configParser.getString(decodeString(data[7], 583, data[17])).intern();
        GuardState.sessionToken = configParser.getString(decodeString(data[77], 335, data[17])).intern();
        int licenseKey = data[458] - 1;
        GuardState.licenseKey = configParser.getString(decodeString(licenseKey, licenseKey | 516, data[17])).intern();
        GuardState.signature = configParser.getString(decodeString(data[37], 441, data[17])).intern();
        GuardState.packageName = configParser.getString(decodeString(data[105], 594, data[17])).intern();
        GuardState.nonce = configParser.getString(decodeString(-data[92], 686, data[17])).intern();
        byte publicKey = data[226];
        GuardState.publicKey = configParser.getString(decodeString(publicKey, publicKey | 454, data[17])).intern();
        byte aliasKey = data[56];
        GuardState.keyAlias = configParser.getString(decodeString(aliasKey, data[681], data[17])).intern();
        GuardState.hostName = configParser.getString(decodeString(data[458], 361, data[17])).intern();
        byte statusKey = data[81];
        // Status is taken from the first of two alternative keys that is present. If neither key
        // exists, setStatus is not called.
        if (configParser.has(decodeString(statusKey, statusKey | 64, data[32]))) {
            byte statusValueKey = data[81];
            GuardState.setStatus(configParser.getString(decodeString(statusValueKey, statusValueKey | 64, data[32])).intern());
        } else if (configParser.has(decodeString(data[611], 301, data[17]))) {
            GuardState.setStatus(configParser.getString(decodeString(data[611], 301, data[17])).intern());
        }
        // Both label keys are optional. When a key is absent, the matching GuardState label is
        // left as it was.
        if (configParser.has(decodeString(data[611], 225, -data[416]))) {
            GuardState.prefixLabel = configParser.getString(decodeString(data[611], 225, -data[416])).intern();
        }
        if (configParser.has(decodeString(data[81], 565, data[35]))) {
            GuardState.suffixLabel = configParser.getString(decodeString(data[81], 565, data[35])).intern();
        }
        // strictMode is reset to false on every parse, whatever the input contains.
        GuardState.strictMode = false;
        // The boolean options are read only when present. getBoolean throws if the value cannot be
        // read as a boolean, and that aborts the rest of the parse.
        if (configParser.has(decodeString(data[126], 409, data[31]))) {
            GuardState.autoRetry = configParser.getBoolean(decodeString(data[126], 409, data[31]));
        }
        if (configParser.has(decodeString(data[458], 288, data[1]))) {
            GuardState.logEnabled = configParser.getBoolean(decodeString(data[458], 288, data[1]));
        }
        int errorKey = data[458] - 1;
        // lastError is replaced only when its key is present. Otherwise the earlier error text
        // stays.
        if (configParser.has(decodeString(errorKey, errorKey | 588, data[17]))) {
            int errorValueKey = data[458] - 1;
            GuardState.lastError = configParser.getString(decodeString(errorValueKey, errorValueKey | 588, data[17])).intern();
        }
        if (configParser.has(decodeString(data[56], -data[555], data[32]))) {
            // The integer is multiplied by 1000, so an input of 5 stores 5000. int arithmetic
            // wraps for inputs above 2147483.
            GuardState.maxCacheSize = configParser.getInt(decodeString(data[56], -data[555], data[32])) * 1000;
        }
        // Returns the parsed object so callers can still read keys that parseConfig does not copy.
        return configParser;
    }

    // Rebuilds a string by walking the payload table and accumulating the stored deltas.
    private static String decodeString(int lengthKey, int offset, int charKey) {
        // The length is 50 minus lengthKey, so a key of 40 gives 10 characters. Callers pass table
        // bytes as keys, which means the table decides how long each key name is.
        int length = 50 - lengthKey;
        byte[] data = payload;
        // Reading effectively starts one past offset + 4, because index is incremented before each
        // use. With offset 100, the first byte read is payload[105].
        int index = offset + 4;
        // The first character is 118 minus charKey. Each later character adds the next table byte
        // and subtracts 2, and the byte cast keeps only the low 8 bits.
        int value = 118 - charKey;
        byte[] chars = new byte[length];
        int last = length - 1;
        int pos = 0;
        while (true) {
            chars[pos] = (byte) value;
            int next = pos + 1;
            if (pos == last) {
                // new String(bytes, 0) sets the high byte of each char to zero, so every byte maps
                // to a char from 0 to 255 without using any charset.
                return new String(chars, 0).intern();
            }
            index++;
            value = value + data[index] - 2;
            pos = next;
        }
    }

    /**
     * The table is read by decodeString, and callers also index it directly to get key arguments.
     * Changing any byte can therefore change both key names and the arguments used to locate them.
     */
    private static final byte[] payload = {
            69, 3, 89, 73, 20, -4, -27, 38, -10, 13,
            75, 7, 8, -3, -77, 78, 5, 2, -2, 12,
            -3, -9, 13, -6, -5, -34, 49, 2, -2, -1,
            -4, 0, 21, -9, 8, 1, -38, 37, 5, -5,
            16, -40, 39, -27, 38, -14, 16, 3, -9, 8,
            1, -9, 13, -6, -5, -16, 34, -5, -29, 30,
            12, -4, -10, 21, -15, 7, 11, -1, 9, -12,
            15, -12, 19, -12, 8, -10, -17, 23, 6, -6,
            -23, 31, 6, -2, 13, 22, 1, -3, -28, 38,
            -10, 13, -41, 39, 8, -13, 15, 6, -19, 13,
            13, 2, 5, 10, -33, 32, 5, 0, 3, -13,
            1, -15, 30, 8, -1, -13, 4, 16, 8, -10,
            -31, 37, 7, -11, 13, -29, 26, 16, 2, -16,
            8, 0, 9, 6, 3, 5, 7, -5, 0, 15,
            0, 4, -7, 7, 8, 8, -10, -36, 49, 2,
            -2, -1, -4, 0, 21, -9, 8, 1, -38, 37,
            5, -5, 16, -40, 39, -27, 38, -14, 16, 3,
            -9, 8, 1, 37, 2, -2, 12, -3, -78, 67,
            13, 8, -11, -2, 5, 23, -87, 69, 14, 1,
            8, -17, 10, 7, 7, -81, 8, -10, -32, 43,
            -11, 3, 12, -5, -23, 37, -10, 0, 21, -9,
            8, 1, -25, 20, 17, 2, -9, 7, -5, 14,
            8, -10, -30, 32, 12, -39, 33, 11, -9, 4,
            -1, 21, -17, -12, 40, -9, -9, -30, 39, -1,
            0, 10, -32, 39, 8, -13, 15, 6, -19, 13,
            37, 2, -2, 12, -3, -78, 70, 13, -8, 16,
            -3, -69, 79, -82, 69, 14, 1, 8, -17, 10,
            7, 7, -81, 20, -4, -30, 25, 21, -2, 21,
            -2, -13, 15, -2, -11, 13, -74, 72, 11, 5,
            -3, -49, -24, 2, -5, -41, 45, -5, 15, 4,
            -48, 57, -7, -13, 20, 2, 0, 5, 0, 3,
            -34, 30, -9, 26, -4, 3, -3, 5, -11, -34,
            47, -8, 16, -1, -4, -3, 9, 6, 3, -82,
            72, 14, -1, 0, -75, 87, -1, -4, -48, -24,
            -9, 13, -6, -5, -30, 43, -11, 3, 12, -5,
            -23, 37, -10, 0, 21, -9, 8, 1, -25, 20,
            17, 2, -9, 7, -5, 14, -9, 13, -6, -5,
            -15, 23, 6, -6, -23, 31, 6, -2, 13, 3,
            3, -3, 22, -7, 10, -82, 82, 1, 5, 4,
            -82, 72, 14, -1, 0, -75, 87, -1, -4, -48,
            -24, 20, -4, -29, 30, -9, 13, -6, -5, -34,
            45, -5, 15, 4, -13, 16, -18, 19, -12, -26,
            27, 15, -8, 10, -5, -15, 22, 12, -11, -2,
            21, -34, 33, -1, -1, -4, 24, 2, 2, 2,
            2, 2, 2, 2, 2, 2, -9, 13, -6, -5,
            -28, 32, 12, -39, 33, 11, -9, 4, 36, -1,
            -7, 5, 5, -5, 4, -1, 7, -3, -10, 14,
            -1, -74, 72, 14, -1, 0, -75, 87, -1, -4,
            -48, -24, 2, -5, 9, 14, 2, -2, 5, -55,
            -9, 2, -9, 13, -6, -5, -29, 37, 7, -11,
            13, -29, 26, 16, 2, -16, 8, 0, -4, 22,
            -61, -24, 8, -10, -32, 53, -6, -5, 11, 9,
            -51, 31, 21, -13, 1, 5, 4, -82, 72, 14,
            -1, 0, -75, 87, -1, -4, -48, -24, 8, -10,
            -18, 34, -5, -29, 30, 12, -4, -10, 21, -15,
            7, -7, 72, 11, 5, -80, -9, 13, -6, -5,
            -30, 53, -6, -5, 11, 9, -51, 31, 21, -13,
            -3, -10, -1, 21, -13, -32, 39, -1, 0, 10,
            -32, 39, 8, -13, 15, 6, -19, 13, -9, 13,
            -6, -5, -31, 39, 12, -16, 3, 12, -5, -9,
            13, -6, -5, -19, 36, -1, -7, 5, 5, -5,
            -14, 29, -10, -1, 21, -13, 37, 2, 7, 7,
            -5, -69, 69, 4, 15, 4, -82, 10, -9, 13,
            -6, -5, -33, 44, 1, -27, 25, 17, 5, -6,
            5, -5, 3, -1, 21, -12, 2, 4, 7, -5,
            -69, 85, -12, 0, 20, -1, -11, 0, 11, -1,
            9, -12, 15, -12, 19, -12, -66, 50, 33, -1,
            -1, -4, 24, -87, 73, 7, 5, -11, 1, 13,
            -39, 46, 3, 11, -39, 19, 20, 3, -13, -41,
            -24, -9, 13, -6, -5, -18, 38, -10, 13, 8,
            -10, -21, 36, -1, -7, 5, 5, -5, -14, 29,
            -10, -1, 21, -13, 39, 1, 2, -9, 7, -5,
            -69
    };
}
