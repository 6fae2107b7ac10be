/*
 * Turns a parsed configuration and a list of detected threats into a threat level, a formatted
 * message and a local broadcast. processThreats first calls loadCachedState, which copies message
 * templates, a TTL and per-key counts from the JSON into fields and replays a stored level-3
 * result from SecurePreferences while it is within the TTL. Otherwise the highest count among the
 * detected threats' appName keys picks the level. Each level formats its own template, may persist
 * a timestamp and payload, and builds a DialogItem. broadcastResult then sends everything locally
 * and, for levels 2 and 3 without autoRetry, schedules a ShutdownTask on this object's Timer.
 */
package com.caldefen.android;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.caldefen.android.internal.vguard.cache.DatabaseHandler;
import com.caldefen.android.internal.vguard.engine.BasicThreatInfo;
import com.caldefen.android.internal.vguard.secure.preference.SecurePreferences;
import com.caldefen.android.vguard.LocalBroadcastManager;
import com.caldefen.android.vguard.VGException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manage threat detection information and relay it to the UI.
 */

public final class ThreatReporter {
    /**
     * Source bytes for every key, action and log string built by decodeString; single entries are
     * also read directly as decodeString arguments, so editing one value can change several
     * strings and their lengths.
     */
    private static final byte[] encodedTable = {78, 5, -62, -39, -37, -15, 68, -14, 15, -8, 11, 17, -19, -9, 14, 5, -18, 50, -29, -10, 1, 11, 2, -1, -7, 76, -47, 4, 15, -2, 2, 3, -17, 0, 85, -43, -2, 13, -7, -19, 10, 8, -3, -4, 4, 3, -7, 76, -64, -14, 1, 81, -67, -4, -9, 19, 0, -9, 8, 2, 69, -67, -16, 4, 18, -18, 12, -5, 2, 52, 28, 16, -13, 21, -16, 15, 55, -53, -4, -9, 19, 0, -9, 8, 2, 6, -19, 17, -14, 14, 1, -8, 65, -62, -5, 13, 16, -45, 21, -16, 15, -30, -3, 0, 85, -85, 74, -65, -3, 58, 27, -82, 17, 3, -12, 79, -66, -11, 3, -2, 5, 8, -14, 16, 62, -69, 10, -17, 79, -2, 13, -83, 13, -9, 14, 5, -18, 2, 84, -69, -8, -5, 8, 11, -5, 13, 38, -41, 2, 30, -22, -14, -2, 9, -2, 8, -4, -9, 19, 0, -9, 8, 2, 36, -46, 1, 44, -50, 9, 8, -8, 14, 2, -5, 13, 36, -36, -9, 19, 0, -9, 8, -10, 8, -12, -1, 40, -23, -13, 1, 19, -5, 3, -5, 13, 23, -35, 13, -10, -32, 3, 0, 4, -13, 0, 35, -18, -13, 4, 2, 2, -4, 15, 70, -28, 30, -28, -18, 20, 66, -4, -9, 19, 0, -9, 8, 18, -20, -3, 9, -18, -13, 4, 2, 2, 11, 0, -12, 42, -35, -2, -47, 4, 15, -2, 2, 3, -17, 0, 85, -85, 12, 7, -19, 76, -50, -12, 11, -13, 4, 7, 6, 55, -71, 16, -13, 21, -16, 15, 55, -39, 16, -13, 21, -16, 15, -26, 24, 8, -12, 11, -7, 8, -25, 12, 13, -9, 14, 5, -18, -10, 16, 2, 4, 4, 7, -21, -9, 51, -46, 1, 45, -36, -9, 19, 0, -9, 8, 2, 43, 27, -83, 3, -2, 17, -5, 13, 39, -42, 8, -12, -1, -10, 8, -12, -1, 33, -20, -10, 9, 8, -19, -9, 14, 5, -18, 85, -49, -18, -13, 4, 2, 2, -4, 15, 70, -44, -19, -14, 55, 27, 16, -13, 21, -16, 15, 55, -53, -4, -9, 19, 0, -9, 8, 2, 6, -19, 17, -14, 14, 1, -8, 65, -68, 0, 20, -16, -1, 22, -20, 12, -3, 9, -9, 51, -46, 1, 45, -36, -9, 19, 0, -9, 8, 2, -2, -2, 8, -20, 14, -5, -2, 0, -24, 6, -7, -3, 17, 70, -51, -19, -9, 14, 5, -18, 85, -34, -40, 12, -17, 1, 15, -13, 58, 27, 13, -9, 14, 5, -18, 31, -10, -10, -8, 17, -35, 13, -10, 85, -51, -20, -3, 9, -12, -1, 4, 10, -2, -2, 8, 70, -72, -9, 84, -77, -6, 10, 1, -3, 1, 9, 2, -4, 9, -18, 16, -30, -3, 0, 85, -85, 74, -65, -3, 58, 27, -82, 17, 3, -12, 79, -66, -11, 3, -2, 5, 8, -14, 16, 62, -69, 10, -17, 79, -2, 13, -77, 0, 80, -83, 13, -9, 14, 5, -18, 2, 84, -69, -8, -5, 8, 11, -9, 51, -46, 1, 45, -36, -9, 19, 0, -9, 8, 2, 43, 27, -69, 6, -10, -6, 15, 12, 7, -19, 76, -50, -12, 11, -13, 4, 7, 6, 55, -71, 16, -13, 21, -16, 15, 55, -39, 16, -13, 21, -16, 15, -26, 24, 8, -12, 11, -7, 8, -25, 12, 13, -9, 14, 5, -18, -10, 16, 2, 4, 4, 7, -21, 12, 7, -19, 76, -50, -12, 11, -13, 4, 7, 6, 55, -71, 16, -13, 21, -16, 15, 55, -36, 17, 3, -12, -16, 29, -11, 3, -2, 5, 8, -14, 16, -25, 14, 14, -13, -1, 10, -7, -2, 15, -2, 21, -33, 4, 10, -2, -2, 8, 16, -10, -10, -8, 17, -13, -86, 8, 13, -9, 14, 5, -18, 2, -9, 2, 4, 4, 7, -21, 36, -10, -10, -8, 17, 12, 7, -19, 76, -50, -12, 11, -13, 4, 7, 6, 55, -71, 16, -13, 21, -16, 15, 55, -68, 0, 20, -18, 0, 3, 12, 7, -19, 76, -50, -12, 11, -13, 4, 7, 6, 55, -71, 16, -13, 21, -16, 15, 55, -29, -2, 13, -7, -19, 10, 8, -3, 0, 3, 0, 4, -13, 0, 22, -16, 2, 4, 4, 7, -21, 14, -13, 4, 2, 2, 11};
    /**
     * Non-final static that is only combined with bit masks to form decodeString offsets; nothing
     * in this class modifies it.
     */
    private static int keySalt = 204;


    private final Context context;
    private final SecurePreferences preferences;


    /**
     * Maps the decimal string of an int from the configuration to an Integer count, filled by
     * loadCachedState. Entries are put or overwritten but never removed, so keys from earlier
     * configurations persist across calls.
     */
    private final HashMap threatCounts;
    /**
     * Message templates from the configuration. Level 3 formats primaryToken, level 2
     * secondaryToken, level 1 tertiaryToken and level 4 fallbackToken.
     */
    private String primaryToken = "";
    private String secondaryToken = "";
    private String tertiaryToken = "";
    private String fallbackToken = "";
    /**
     * Last level computed by processThreats. It is 0 when no detected key matches a count, or when
     * all matching counts are 0 or less.
     */
    private int threatLevel = 0;


    /**
     * Read from the configuration and set to 0 when absent. It is used in milliseconds both for
     * the freshness check in loadCachedState and for the expiry time sent by broadcastResult.
     */
    private int ttlSeconds;
    /**
     * Set only by broadcastResult while a ShutdownTask is pending; that task cancels it and clears
     * it through clearTimer.
     */
    private Timer timer;

    public ThreatReporter(Context context) {
        this.context = context;
        this.preferences = SecurePreferences.getInstance(context);
        this.threatCounts = new HashMap();
    }

    /**
     * Static accessor that lets ShutdownTask reach the private timer field.
     */
    public static Timer getTimer(ThreatReporter reporter) {
        return reporter.timer;
    }

    // Always resets the timer to null, whatever is passed in.
    public static Timer clearTimer(ThreatReporter reporter, Timer timer) {
        reporter.timer = null;
        return null;
    }

    /**
     * Returns false for null input. It returns true when loadCachedState replayed a fresh stored
     * result, in which case nothing new is computed. Otherwise it returns true only for level 3,
     * and false for levels 1, 2, 4 and any other level.
     */
    public final boolean processThreats(ConfigParser parsedData, List threats) throws VGException {
        if (parsedData == null) {
            return false;
        }
        // Also fills the templates, TTL and threatCounts, so it must run before maxCount and the
        // template formatting below.
        boolean duplicateResult = loadCachedState(parsedData);

        if (!duplicateResult) {
            // Removes the stored timestamp and payload, so a later call cannot replay them unless
            // level 3 writes them again below.
            preferences.remove(decodeString(encodedTable[70], encodedTable[33], encodedTable[33] | 0x15b));
            preferences.remove(decodeString(encodedTable[73], encodedTable[33], -encodedTable[52]));
            Map detectionMap = new HashMap();

            // Groups categories by appName and keeps duplicates; two threats with the same appName
            // give one key whose list has two entries.
            for (ThreatInfo threat : (List<ThreatInfo>) threats) {
                List categories = (List) detectionMap.get(threat.appName);
                if (categories == null) {
                    categories = new ArrayList();
                    detectionMap.put(threat.appName, categories);
                }
                categories.add(threat.threatCategory);
            }

            String mapSummary = decodeString(encodedTable[64], encodedTable[326], 399) + detectionMap;

            // For example, counts {"1"=2, "5"=3} with detected keys "1" and "7" give level 2,
            // because "7" has no count and "5" was not detected.
            this.threatLevel = maxCount(threatCounts, detectionMap.keySet());

            String countsSummary = decodeString(encodedTable[71], -encodedTable[416], 327) + threatCounts;

            String levelSummary = decodeString(encodedTable[37], -encodedTable[164], 195) + this.threatLevel;

            StringBuilder stringBuilder = new StringBuilder();

            // Appends a separator and the alias of each detected key whose count is positive; keys
            // with no count, or a count of 0 or less, add nothing.
            for (String key : (Set<String>) detectionMap.keySet()) {
                Integer categoryCount = (Integer) threatCounts.get(key);
                if (categoryCount == null || categoryCount <= 0) {
                    continue;
                }

                stringBuilder.append(decodeString(encodedTable[33], encodedTable[109], encodedTable[33]))
                        .append(ThreatInfo.resolveAlias(key));
            }

            // Holds one name/value pair carrying the joined aliases, which TemplateFormatter
            // inserts into the template chosen below.
            ArrayList params = new ArrayList();
            // Starts true. Every case except 3 resets it to duplicateResult, which is false on
            // this path.
            boolean handled = true;
            params.add(new BasicNameValuePair(decodeString(encodedTable[1], -encodedTable[111], 628), stringBuilder.toString()));


            String paramsSummary = decodeString(encodedTable[33], encodedTable[17], 212) + params;


            String target = "";
            String payload = "";
            long timestamp = 0;
            DialogItem dialogRequest = null;

            // Level 0 and levels above 4 take the default path: no dialog, an empty target and
            // payload, and a zero timestamp. A broadcast is still sent.
            switch (this.threatLevel) {
                case 1:
                    target = GuardState.serverAddress;
                    payload = TemplateFormatter.getInstance().format(this.tertiaryToken, params);
                    dialogRequest = new DialogItem(this.context, 1, GuardState.serverAddress, payload, GuardState.encryptionKey);
                    handled = duplicateResult;
                    break;
                case 2:
                    broadcastUpdate();
                    target = GuardState.nonce;
                    payload = TemplateFormatter.getInstance().format(this.secondaryToken, params);
                    dialogRequest = new DialogItem(this.context, 2, GuardState.nonce, payload, GuardState.hashKey);
                    handled = duplicateResult;
                    break;
                case 3:
                    broadcastUpdate();
                    // Only level 3 persists its timestamp and formatted payload, under the same
                    // keys that loadCachedState reads back and the start of this branch removes.
                    timestamp = System.currentTimeMillis();
                    preferences.put(decodeString(encodedTable[70], encodedTable[33], encodedTable[33] | 0x15b), Long.toString(timestamp));
                    target = GuardState.deviceId;
                    payload = TemplateFormatter.getInstance().format(this.primaryToken, params);

                    preferences.put(decodeString(encodedTable[73], encodedTable[33], -encodedTable[52]), payload);
                    dialogRequest = new DialogItem(this.context, 3, GuardState.deviceId, payload, GuardState.hashKey);
                    break;
                case 4:
                    // Sets the global strictMode flag and leaves target empty. The dialog reuses
                    // kind 1, with lastError and the encryption key.
                    GuardState.strictMode = true;
                    payload = TemplateFormatter.getInstance().format(this.fallbackToken, params);

                    dialogRequest = new DialogItem(this.context, 1, GuardState.lastError, payload, GuardState.encryptionKey);
                    handled = duplicateResult;
                    break;
                default:
                    handled = duplicateResult;
                    break;
            }

            // With autoRetry set, the dialog is queued through StateNotifier. Without it,
            // broadcastResult may schedule the ShutdownTask instead.
            if (GuardState.autoRetry) {
                StateNotifier.getInstance().enqueue(dialogRequest);
            }
            // Sent for every level, including 0, with the original threat list rather than the
            // grouped map.
            broadcastResult(threats, this.threatLevel, target, payload, timestamp);
            duplicateResult = handled;
        }
        return duplicateResult;
    }


    /**
     * Logs whether any threats were given and turns each distinct ThreatInfo into a
     * BasicThreatInfo. It then sends them in a local intent with the level, target, payload and
     * expiry time. A positive timestamp becomes timestamp plus ttlSeconds in milliseconds:
     * timestamp 1000 with ttlSeconds 30 gives 31000. A timestamp of 0 sends 0.
     */
    private void broadcastResult(List threats, int threatLevel, String target, String payload, long timestamp) {
        long realTimestamp = 0;
        if (timestamp > 0) {
            realTimestamp = (ttlSeconds * 1000L) + timestamp;
        }

        ArrayList basicThreats = new ArrayList();
        // The HashSet drops duplicates according to ThreatInfo's equals and hashCode, and its
        // iteration order is unspecified.
        HashSet uniqueThreats = new HashSet(threats);
        if (!uniqueThreats.isEmpty()) {
            String cacheKey = GuardState.cacheKey;
            String message = decodeString(encodedTable[317], encodedTable[146], 97);
            DatabaseHandler databaseHandler = GuardState.databaseHandler;
            if (databaseHandler != null && cacheKey != null && message != null) {
                databaseHandler.writeLog(cacheKey, message, true);
            }
            Iterator it = uniqueThreats.iterator();

            while (it.hasNext()) {
                ThreatInfo threatInfo = (ThreatInfo) it.next();
                BasicThreatInfo basicThreatInfo = threatInfo.toBasicThreatInfo();
                basicThreats.add(basicThreatInfo);
            }
        } else {
            String cacheKey = GuardState.cacheKey;
            String message = decodeString(encodedTable[238], encodedTable[146], keySalt | 0x102);
            DatabaseHandler databaseHandler = GuardState.databaseHandler;
            if (databaseHandler != null && cacheKey != null && message != null) {
                databaseHandler.writeLog(cacheKey, message, true);
            }
        }
        try {
            Intent localIntent = new Intent(decodeString(encodedTable[73], encodedTable[33], encodedTable[33] | 0x287));
            localIntent.putExtra(decodeString(encodedTable[238], encodedTable[33], encodedTable[33] | 0x20f), true);
            localIntent.putParcelableArrayListExtra(decodeString(encodedTable[205], encodedTable[33], encodedTable[33] | 0x23d), basicThreats);
            localIntent.putExtra(decodeString(encodedTable[153], encodedTable[14], 699), threatLevel);
            localIntent.putExtra(decodeString(encodedTable[1], encodedTable[73], 318), target);
            localIntent.putExtra(decodeString(encodedTable[252], encodedTable[73], 178), payload);
            localIntent.putExtra(decodeString(encodedTable[37], encodedTable[64], 152), realTimestamp);
            // Without a context in GuardState the broadcast is skipped, but the shutdown timer
            // below can still be scheduled.
            Context context = GuardState.getContext();
            if (context != null) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
            }
            // Without autoRetry, levels 2 and 3 start a delayed shutdown. maxCacheSize is the
            // delay in milliseconds and is set to 5000 when not positive. The null check prevents
            // a second ShutdownTask while one is pending.
            if (!GuardState.autoRetry && (threatLevel == 2 || threatLevel == 3)) {
                if (GuardState.maxCacheSize <= 0) {
                    GuardState.maxCacheSize = 5000;
                }
                if (this.timer == null) {
                    this.timer = new Timer(decodeString(encodedTable[1], -encodedTable[4], -encodedTable[4] | 0x18a));
                    this.timer.schedule(new ShutdownTask(this), GuardState.maxCacheSize);
                }
            }
            String cacheKey = GuardState.cacheKey;
            String message = decodeString(encodedTable[69], encodedTable[69], keySalt | 0x21);
            DatabaseHandler databaseHandler = GuardState.databaseHandler;
            if (databaseHandler != null && cacheKey != null && message != null) {
                databaseHandler.writeLog(cacheKey, message, true);
            }
        } catch (Exception exception) {
            String cacheKey = GuardState.cacheKey;
            String message = new StringBuilder(decodeString(encodedTable[14], encodedTable[31], encodedTable[27])).append(exception).toString();
            DatabaseHandler databaseHandler = GuardState.databaseHandler;
            if (databaseHandler != null && cacheKey != null && message != null) {
                databaseHandler.writeLog(cacheKey, message, false);
            }
        }
    }


    /**
     * Returns the largest count among the given keys, or 0 when none match. Because the running
     * maximum starts at 0, negative counts never win.
     */
    private static int maxCount(Map threatCounts, Set detectedThreats) {
        int count = 0;
        Iterator it = detectedThreats.iterator();

        while (it.hasNext()) {
            String threat = (String) it.next();
            if (threatCounts.containsKey(threat)) {
                int current = (int) threatCounts.get(threat);
                if (current > count) {
                    count = current;
                }
            }
        }
        return count;
    }


    /**
     * Sends a local broadcast whose action and single boolean extra use the same decoded string,
     * then logs a fixed message. It uses the constructor's context, not GuardState.getContext().
     */
    private void broadcastUpdate() {
        Intent localIntent = new Intent(decodeString(encodedTable[195], encodedTable[33], encodedTable[33] | 0x2a0));
        localIntent.putExtra(decodeString(encodedTable[195], encodedTable[33], encodedTable[33] | 0x2a0), true);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(localIntent);
        String cacheKey = GuardState.cacheKey;
        String message = decodeString(encodedTable[37], encodedTable[69], encodedTable[378]);
        DatabaseHandler databaseHandler = GuardState.databaseHandler;
        if (databaseHandler != null && cacheKey != null && message != null) {
            databaseHandler.writeLog(cacheKey, message, true);
        }
    }

    /**
     * Works in two phases. First it copies templates, TTL and category counts from the JSON. Then,
     * if a stored level-3 result is still within the TTL, it replays it and returns true.
     */
    public final boolean loadCachedState(JSONObject cached) {
        boolean result = false;
        // A missing required key stops parsing at that point: fields set before it keep their new
        // values, later ones keep their old ones, and the JSONException is discarded. Only the
        // fallback template and the TTL are optional.
        try {
            primaryToken = cached.getString(decodeString(encodedTable[1], encodedTable[153], encodedTable[153] | 0xa0));
            secondaryToken = cached.getString(decodeString(encodedTable[22], encodedTable[153], encodedTable[153] | 0xb4));
            tertiaryToken = cached.getString(decodeString(encodedTable[31], encodedTable[153], 311));

            if (cached.has(decodeString(encodedTable[41], encodedTable[153], keySalt & 0x3bf))) {
                fallbackToken = cached.getString(decodeString(encodedTable[41], encodedTable[153], keySalt & 0x3bf));
            } else {
                fallbackToken = "";
            }

            if (cached.has(decodeString(encodedTable[85], encodedTable[64], 216))) {
                ttlSeconds = cached.getInt(decodeString(encodedTable[85], encodedTable[64], 216));
            } else {
                ttlSeconds = 0;
            }

            // Each array element adds one entry, keyed by the decimal string of one int field,
            // with a second int field as its count; maxCount compares these keys with appNames.
            JSONArray array = cached.getJSONArray(decodeString(encodedTable[27], encodedTable[218], 391));
            for (int i = 0; i < array.length(); i++) {
                JSONObject filterCategory = array.getJSONObject(i);
                threatCounts.put(Integer.toString(filterCategory.getInt(decodeString(encodedTable[85], encodedTable[22], 421))), filterCategory.getInt(decodeString(encodedTable[85], encodedTable[85], 637)));
            }
        } catch (JSONException exception) {
        }

        String storedTimestampStr = "";
        String storedPayload = "";
        long timestamp = 0;
        // Reads the timestamp and payload written by level 3 in processThreats; when no timestamp
        // is stored, it stays 0.
        try {
            storedTimestampStr = preferences.get(decodeString(encodedTable[70], encodedTable[33], encodedTable[33] | 0x15b));
            if (!TextUtils.isEmpty(storedTimestampStr)) {
                timestamp = Long.valueOf(storedTimestampStr);
            }
            storedPayload = this.preferences.get(decodeString(encodedTable[73], encodedTable[33], -encodedTable[52]));
        } catch (VGException exception) {
        }

        // With ttlSeconds 60 and a timestamp written 45 seconds ago, 45000 <= 60000 and the stored
        // result is replayed. With no stored timestamp, elapsedTime equals the current epoch
        // milliseconds, so the check passes only if the TTL is at least that large.
        long now = System.currentTimeMillis();
        long elapsedTime = now - timestamp;
        long ttlMillis = ttlSeconds * 1000L;
        if (elapsedTime <= ttlMillis) {
            // With autoRetry, the stored payload is queued as a level-3 DialogItem and
            // StateNotifier is notified. Otherwise it is broadcast as level 3 with an empty threat
            // list, which can also schedule the ShutdownTask.
            if (GuardState.autoRetry) {
                DialogItem staleDialog = new DialogItem(this.context, 3, GuardState.deviceId, storedPayload.intern(), GuardState.hashKey);

                StateNotifier.getInstance().enqueue(staleDialog);
                Context context = GuardState.getContext();

                if (context != null) {
                    StateNotifier.getInstance().onStateUpdate(context, decodeString(encodedTable[27], encodedTable[37], 454), true);
                }
            } else {
                ArrayList staleThreats = new ArrayList();
                broadcastResult(staleThreats, 3, GuardState.deviceId, storedPayload.intern(), timestamp);
            }
            result = true;
        }
        return result;
    }

    /**
     * Builds lengthBase + 5 bytes. The first is 118 - start, and each later byte is the previous
     * value minus the table entry plus 1, reading entries upward from index offset + 4. For
     * example, lengthBase 0 yields five bytes and reads entries offset + 4 through offset + 7. The
     * bytes become chars through String(byte[], int hibyte) with hibyte 0, and the result is
     * interned.
     */
    private static String decodeString(int lengthBase, int start, int offset) {
        int value;

        int tableIndex;

        byte[] decoded = new byte[(lengthBase + 5)];

        byte[] table = encodedTable;

        value = 118 - start;
        tableIndex = offset + 4;

        int position = 0;
        while (true) {
            decoded[position] = (byte) value;

            if (position == lengthBase + 4) {
                return new String(decoded, 0).intern();
            }

            value = (value - table[tableIndex]) + 1;
            tableIndex += 1;

            position += 1;
        }
    }


}
