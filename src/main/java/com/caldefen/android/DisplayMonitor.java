/*
 * Watches the device's displays through a singleton that listens to DisplayManager on the main
 * looper and runs a one-second delayed full scan on a single-thread scheduler. Display events go
 * from the listener into dispatchDisplayCheck, which handles them at once or, on devices whose
 * vendor, a system property and two secure settings match, re-checks them a second later. While
 * the app was in the background, event display ids are stored in deferredDisplayIds instead of
 * being reported, and a later refresh treats a non-empty set as a pending event. A report lists
 * the displays that are not built in and not off, adds marker entries for a pending event or a
 * matching accessibility service, and goes out as a JSON array in a local broadcast.
 */
package com.caldefen.android;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.accessibility.AccessibilityManager;

import com.caldefen.android.vguard.AppInBackgroundFinder;
import com.caldefen.android.vguard.LocalBroadcastManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DisplayMonitor {

    public static final String TAG = DisplayMonitor.class.getSimpleName();
    /**
     * Created lazily by getInstance; with the private constructor, that is the only way to obtain
     * an instance.
     */
    private static DisplayMonitor instance;
    /**
     * Ids of displays whose events arrived while the app was in the background; DisplayMonitor2
     * removes an id once the manager no longer knows the display.
     */
    public final HashSet<Integer> deferredDisplayIds = new HashSet();
    /**
     * One worker thread runs both the start-up scan and the delayed re-checks, so they run off the
     * main thread in the order they were submitted.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Set by start; every method that calls getDisplays needs start to have run first, or the
     * access throws a NullPointerException.
     */
    public DisplayManager displayManager = null;
    public DisplayMonitor2 displayListener;
    /**
     * Masked with different constants to build decodeString arguments, so changing it changes
     * every string those calls produce.
     */
    private static int seed = 252;
    /**
     * Delta table read by decodeString; each string uses a run of consecutive entries, so editing
     * one entry changes every string whose run covers it.
     */
    private static final short[] encodedChars = {39, 22, -13, 68, 1368, 1401, 1359, 1399, 1377, 1422, 1333, 1396, 1378, 1417, 1333, 1394, 1416, 1345, 1344, 1371, 1384, 1385, 1392, 1357, 1379, 1381, 1379, 1367, 1381, 1391, 1388, 1374, 1378, 1384, 1370, 1376, 1369, 1383, 1444, 1312, 1399, 1368, 1391, 1435, 1313, 1394, 1373, 1379, 1376, 1396, 1367, 1379, 1386, 1381, 1382, 1378, 1379, 1400, 1378, 1381, 1370, 1382, 1379, 1390, 1368, 1402, 1362, 1396, 1355, 1393, 1392, 1388, 1364, 1394, 1355, 1393, 1397, 1366, 1394, 1381, 1372, 1383, 1366, 1424, 1344, 1375, 1330, 1393, 1378, 1373, 1452, 1321, 1376, 1459, 1330, 1365, 1366, 1394, 1381, 1372, 1371, 1398, 1369, 1387, 1361, 1399, 1367, 1401, 1364, 1395, 1386, 1375, 1372, 1394, 1380, 1371, 1388, 1392, 1387, 1361, 1456, 1330, 1368, 1391, 1367, 1384, 1387, 1386, 1435, 1309, 1396, 1367, 1401, 1364, 1395, 1435, 1341, 1396, 1367, 1401, 1364, 1395, 1354, 1393, 1397, 1366, 1394, 1381, 1372, 1364, 1393, 1392, 1388, 1364, 1390, 1376, 1388, 1357, 1408, 1380, 1366, 1396, 1383, 1364, 1396, 1382, 1341, 1372, 1427, 1335, 1384, 1387, 1386, 1376, 1371, 1384, 1385, 1392, 1357, 1368, 1391, 1367, 1384, 1387, 1386, 1435, 1316, 1377, 1450, 1344, 1343, 1387, 1380, 1396, 1373, 1410, 1347, 1384, 1380, 1392, 1368, 1379, 1392, 1385, 1367, 1384, 1446, 1328, 1369, 1382, 1389, 1378, 1383, 1438, 1312, 1379, 1386, 1381, 1382, 1378, 1379, 1402, 1379, 1367, 1392, 1367, 1392, 1386, 1361, 1377, 1395, 1370, 1398, 1376, 1286, 1371, 1413, 1363, 1383, 1363, 1384, 1394, 1424, 1407, 1365, 1366, 1394, 1381, 1372, 1459, 1298, 1392, 1388, 1364, 1394, 1382, 1449, 1315, 1358, 1444, 1407, 1392, 1387, 1361, 1456, 1330, 1368, 1391, 1367, 1384, 1387, 1386, 1435, 1309, 1396, 1367, 1401, 1364, 1395, 1435, 1341, 1396, 1367, 1401, 1364, 1395, 1354, 1393, 1397, 1366, 1394, 1381, 1372, 1364, 1393, 1392, 1388, 1364, 1390, 1376, 1388, 1357, 1408, 1376, 1371, 1384, 1385, 1392, 1357, 1375, 1398, 1394, 1369, 1389, 1367, 1369, 1383, 1444, 1312, 1399, 1368, 1391, 1435, 1313, 1394, 1373, 1379, 1376, 1396, 1367, 1379, 1386, 1381, 1382, 1378, 1379, 1400, 1378, 1381, 1370, 1382, 1445, 1344, 1355, 1393, 1364, 1379, 1414, 1363, 1368, 1377, 1394, 1387, 1379, -10372, 10372, 863, 1368, 1401, 1359, 1399, 1377};
    /**
     * Display names treated as built in, alongside DEFAULT_DISPLAY; it is built at class load, so
     * seed and encodedChars must stay declared above it.
     */
    private static final List<String> knownDisplayNames = Arrays.asList(new String[]{decodeString(271, 11, seed & 58), decodeString(3, 0, 20859), decodeString(353, 17, 62)});

    public static DisplayManager getDisplayManager(DisplayMonitor monitor) {
        return monitor.displayManager;
    }

    /**
     * Returns the live set itself, so a remove by the caller changes this monitor's state.
     */
    public static Set getDeferredDisplayIds(DisplayMonitor monitor) {
        return monitor.deferredDisplayIds;
    }

    /**
     * Full rescan scheduled by start; the set is not cleared here, so the pending flag stays true
     * on later refreshes until DisplayMonitor2 removes the ids.
     */
    private void refreshDisplays(Context context) {
        this.reportDisplays(this.displayManager.getDisplays(), context, !this.deferredDisplayIds.isEmpty());
    }

    /**
     * Without a pending event, the display is handled at once. With one, a postponed re-check
     * happens only on a vendor match whose property reads 1 and whose two secure settings sum
     * above zero. It runs one second later if the display is on, and otherwise is dropped. Every
     * other case is handled at once with the pending flag.
     */
    public static void dispatchDisplayCheck(DisplayMonitor monitor, int displayId, boolean eventPending, Context context) {
        if (!eventPending) {
            monitor.handleDisplayEvent(displayId, false, context);
        } else {
            String manufacturer = Build.MANUFACTURER;
            String brand = Build.BRAND;
            // Both values are lower-cased, so case does not matter, and a match in either the
            // manufacturer or the brand is enough.
            boolean vendorMatch = manufacturer.toLowerCase().contains(decodeString(0, 2, 94)) || brand.toLowerCase().contains(decodeString(0, 2, 94));
            // readSystemPropertyInt returns -1 on any failure, so a failed read counts as not set.
            boolean propertySet = vendorMatch && readSystemPropertyInt() == 1;
            if (propertySet) {
                ContentResolver resolver = context.getContentResolver();
                int firstSetting = Settings.Secure.getInt(resolver, decodeString(seed & 903, 6, 87), 0);
                int seedValue = seed;
                // Missing settings default to 0; for example, values 0 and 1 sum to 1 and enable
                // the postponed path.
                boolean settingEnabled = Settings.Secure.getInt(resolver, decodeString(seedValue + 5, 14, seedValue & 351), 0) + firstSetting > 0;
                if (settingEnabled) {
                    // Only re-check later while the display is on
                    if (monitor.getDisplayState() == Display.STATE_ON) {
                        monitor.scheduler.schedule(() -> {
                            monitor.checkDisplayAfterDelay(displayId, context);
                        }, 1L, TimeUnit.SECONDS);
                    }
                    // Returns even when the display is not on, so in that case the event is
                    // neither reported nor deferred.
                    return;
                }
            }
            monitor.handleDisplayEvent(displayId, true, context);
        }
    }

    /**
     * Looks only at the first display from getDisplays and returns its state if it is the default
     * display or has a known name. Otherwise it returns -1, which equals neither STATE_ON nor
     * STATE_OFF.
     */
    private int getDisplayState() {
        Display display = this.displayManager.getDisplays()[0];
        boolean builtIn = display.getDisplayId() == Display.DEFAULT_DISPLAY || knownDisplayNames.contains(display.getName());
        return builtIn ? display.getState() : -1;
    }

    /**
     * Reads an int system property by reflection with -1 as the default; any exception, such as a
     * missing class or method or a failed invoke, also yields -1.
     */
    @SuppressLint({"PrivateApi"})
    private static int readSystemPropertyInt() {
        try {
            Class propertiesClass = Class.forName(decodeString(178, encodedChars[1] + 1, encodedChars[1] + 1 | 64));
            Method getter = propertiesClass.getMethod(decodeString(276, 2, 93), String.class, Integer.TYPE);
            int seedval = seed;
            // Method.invoke ignores the receiver for a static method, so passing the class object
            // here works.
            return (Integer) getter.invoke(propertiesClass, decodeString(seedval & 922, 17, seedval & 362), -1);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized DisplayMonitor getInstance() {
        if (instance == null) {
            instance = new DisplayMonitor();
        }

        return instance;
    }

    /**
     * Returns true at the first enabled service whose name, process name and package name all
     * equal the fixed strings; an empty list gives false.
     */
    private static boolean hasSuspiciousAccessibilityService(Context context) {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(decodeString(333, 9, 87));
        Iterator iterator = manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK).iterator();

        AccessibilityServiceInfo info;
        ServiceInfo serviceInfo;
        // The inner loop skips entries whose ServiceInfo is null, and the outer loop moves on
        // while any of the three fields differs.
        do {
            do {
                if (!iterator.hasNext()) {
                    return false;
                }

                info = (AccessibilityServiceInfo) iterator.next();
                serviceInfo = info.getResolveInfo().serviceInfo;
            } while (serviceInfo == null);
        } while (!decodeString(42, seed & 39, 89).equals(serviceInfo.name) || !decodeString(321, encodedChars[1] + 1, 89).equals(serviceInfo.processName) || !decodeString(321, encodedChars[1] + 1, 89).equals(serviceInfo.packageName));

        return true;
    }

    /**
     * Reuses an existing manager and listener on repeat calls, but each call schedules another
     * one-second scan; listener callbacks run on the main looper.
     */
    public final void start(Context context) {
        if (this.displayManager == null) {
            this.displayManager = (DisplayManager) context.getSystemService(decodeString(seed & 954, 3, 90));
        }

        if (this.displayListener == null) {
            this.displayListener = new DisplayMonitor2(this, context);
            this.displayManager.registerDisplayListener(this.displayListener, new Handler(Looper.getMainLooper()));
        }

        this.scheduler.schedule(() -> {
            this.refreshDisplays(context);
        }, 1L, TimeUnit.SECONDS);
    }

    /**
     * Runs on the scheduler thread one second after a postponed event and reports with the pending
     * flag unless the first display is off; a state of -1 still reports.
     */
    private void checkDisplayAfterDelay(int displayId, Context context) {
        if (this.getDisplayState() != Display.STATE_OFF) {
            this.handleDisplayEvent(displayId, true, context);
        }
    }

    /**
     * If AppInBackgroundFinder says the app was in the background, only the id is kept; otherwise
     * every current display is scanned and reported with the given flag.
     */
    private void handleDisplayEvent(int displayId, boolean eventPending, Context context) {
        if (AppInBackgroundFinder.getInstance().wasInBackground()) {
            this.deferredDisplayIds.add(displayId);
        } else {
            this.reportDisplays(this.displayManager.getDisplays(), context, eventPending);
        }
    }

    /**
     * Keeps displays that are neither the default display nor known by name and whose state is not
     * off. For example, a default display plus one external display on and one off yields one
     * entry. Each kept display is logged with its name and FLAG_SECURE state when a database
     * handler and cache key exist. The list order follows the HashSet, not the input array.
     */
    private ArrayList collectDisplayInfos(Display[] displays) {
        HashSet infos = new HashSet();
        Display[] all = displays;
        int count = displays.length;

        for (int index = 0; index < count; ++index) {
            Display display = all[index];
            display.toString();
            boolean builtIn = display.getDisplayId() == Display.DEFAULT_DISPLAY || knownDisplayNames.contains(display.getName());
            if (!builtIn && display.getState() != Display.STATE_OFF) {
                boolean secure = (display.getFlags() & Display.FLAG_SECURE) != 0;
                String cacheKey = GuardState.cacheKey;
                String msg = decodeString(113, 14, 73) + display.getName() + decodeString(123, 7, 0) + secure;
                if (GuardState.databaseHandler != null && cacheKey != null && msg != null) {
                    GuardState.databaseHandler.logEvent(cacheKey, msg, false);
                }

                infos.add(new DisplayInfo(display));
            }
        }

        return new ArrayList(infos);
    }

    /**
     * Marker entries carry no display; nothing is broadcast when the list ends up empty, meaning
     * no extra display, no pending flag and no matching service.
     */
    private void reportDisplays(Display[] displays, Context context, boolean eventPending) {
        ArrayList infos = this.collectDisplayInfos(displays);
        if (eventPending) {
            infos.add(new DisplayInfo(null, decodeString(295, seed & 16, 70)));
        }

        if (hasSuspiciousAccessibilityService(context)) {
            infos.add(new DisplayInfo(null, decodeString(191, 4, 55)));
        }

        if (!infos.isEmpty()) {
            broadcastReport(infos, context);
        }

    }

    /**
     * Each entry becomes a JSONObject through toJson; the array's string form goes into one extra
     * on an intent with a fixed action, sent through LocalBroadcastManager.
     */
    private static void broadcastReport(ArrayList infos, Context context) {
        int seedval = seed;
        Intent intent = new Intent(decodeString(seedval & 1008, 46, seedval & 367));
        JSONArray array = new JSONArray();
        Iterator iterator = infos.iterator();

        while (iterator.hasNext()) {
            DisplayInfo info = (DisplayInfo) iterator.next();
            array.put(info.toJson());
        }

        seedval = seed;
        intent.putExtra(decodeString(seedval & 352, 51, seedval & 367), array.toString());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // Rebuilds a string from the delta table, starting at the given offset
    private static String decodeString(int start, int length, int base) {
        // The first char is base + 10, and each next char is the previous one minus the table
        // entry plus 1381, reading from index 356 - start + 1. There are length + 4 chars in all;
        // for example, start 3 and length 0 give four chars built from entries 354 to 356.
        int value = base + 10;
        int index = 356 - start;
        int size = length + 4;
        int limit = size;
        char[] fillbuf = new char[size];
        int position = 0;
        while (true) {
            fillbuf[position] = (char) value;
            if (position == limit - 1)
                return new String(fillbuf).intern();
            value = value - encodedChars[index + ++position] + 1381;
        }
    }

    /**
     * Private, so getInstance is the only source of instances.
     */
    private DisplayMonitor() {
    }

    /**
     * One report entry holding a display name and an owner name; toJson builds a separate
     * JSONObject from these two fields.
     */
    public static final class DisplayInfo extends JSONObject {

        /**
         * Byte table for the nested decodeString; some of its entries also serve as that method's
         * arguments.
         */
        private static final byte[] encodedBytes = new byte[]{3, -61, -76, 36, -6, -11, 2, 3, 10, -25, 42, -20, -13, 7, 1, -16, 36, -41, 8, 8, -14, 33, -18, -3, -9, 9, -7, 1, 22, -20, -13, 7, 30, -19, -41, 8, 8, -14, 33, -18, -3, -9, 9, -7, 1, 22, -20, -13, 7};
        @com.google.gson.annotations.SerializedName("displayName")
        private final String displayName;
        @com.google.gson.annotations.SerializedName("OwnerPackageName")
        private final String ownerPackageName;

        /**
         * Passes a fixed default label, which is used only when no display is given.
         */
        public DisplayInfo(Display display) {
            this(display, decodeString(-(encodedBytes[9]), encodedBytes[14], -(encodedBytes[15])).intern());
        }

        /**
         * A JSONException is swallowed, so the object may come back with fewer than two keys.
         */
        public final JSONObject toJson() {
            JSONObject json = new JSONObject();

            try {
                json.put(decodeString(encodedBytes[0], encodedBytes[0] | 12, encodedBytes[18]).intern(), this.displayName);
                json.put(decodeString(24, (encodedBytes[14] - 1), encodedBytes[0]).intern(), this.ownerPackageName);
            } catch (JSONException e) {
            }

            return json;
        }

        /**
         * The first byte is 103 - base, and each next byte subtracts the table entry and 1,
         * reading from index 34 - 2 * offset. There are 19 - length bytes in all. String(byte[],
         * 0) turns each byte's low 8 bits into a char.
         */
        private static String decodeString(int base, int offset, int length) {
            int value = 103 - base;
            int index = 33 - offset * 2;
            int size = 19 - length;
            byte[] buffer = new byte[size];
            int last = size - 1;
            int position = 0;
            while (true) {
                index++;
                buffer[position] = (byte) value;
                if (position == last) {
                    return new String(buffer, 0);
                }
                byte delta = encodedBytes[index];
                position++;
                value = value - delta - 1;
            }
        }

        /**
         * With a display, the name comes from it and the owner from readHiddenName. With null, the
         * label is used unless it is empty, in which case the default is used, and the owner is
         * always the default.
         */
        public DisplayInfo(Display display, String label) {
            if (display != null) {
                this.displayName = display.getName();
                this.ownerPackageName = readHiddenName(display);
            } else {
                this.displayName = TextUtils.isEmpty(label) ? decodeString(-(encodedBytes[9]), encodedBytes[14], -(encodedBytes[15])).intern() : label;
                this.ownerPackageName = decodeString(-(encodedBytes[9]), encodedBytes[14], -(encodedBytes[15])).intern();
            }
        }

        /**
         * Scans the methods declared on the runtime Display class, invokes the first whose name
         * matches with no arguments, and returns "" when none matches or anything throws.
         */
        private static String readHiddenName(Display display) {
            try {
                Method[] methods = display.getClass().getDeclaredMethods();
                Method[] all = methods;
                int count = methods.length;

                for (int index = 0; index < count; ++index) {
                    Method m = all[index];
                    if (m.getName().equals(decodeString(encodedBytes[14] - 1, encodedBytes[8], encodedBytes[14] - 1).intern())) {
                        return (String) m.invoke(display);
                    }
                }
            } catch (Exception e) {
            }

            return "";
        }

    }
}
