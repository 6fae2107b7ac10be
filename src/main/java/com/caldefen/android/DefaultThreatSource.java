package com.caldefen.android;

import android.content.Context;

import com.caldefen.android.internal.vguard.cache.DatabaseHandler;
import com.caldefen.android.internal.vguard.engine.NativeThreatsChecker;
import com.caldefen.android.internal.vguard.engine.checks.FuncPtrCheck;
import com.caldefen.android.internal.vguard.util.Utility;

import java.util.ArrayList;
import java.util.List;

public final class DefaultThreatSource implements ThreatCollector {

    private final SuidThreatCollector suidCollector;
    private DuplicateEntryChecker duplicateEntryChecker = null;
    private DeviceAdminChecker deviceAdminChecker = null;
    private final OpenPortThreatCollector openPortCollector;
    private final FuncPtrCheck funcPtrCheck;
    private final DexOptChecker dexOptChecker;

    public DefaultThreatSource(Context context, NativeThreatsChecker nativeChecker) {
        this.suidCollector = new SuidThreatCollector(nativeChecker);
        this.funcPtrCheck = new FuncPtrCheck();
        this.openPortCollector = new OpenPortThreatCollector(context, nativeChecker);

        if (PermissionChecker.hasPermission(context)) {
            this.deviceAdminChecker = new DeviceAdminChecker(context);
        }
        this.dexOptChecker = new DexOptChecker(context, nativeChecker);
    }

    @Override
    public final List collect() {
        String id2 = GuardState.cacheKey;
        String param = decode(encodedData[21], 220, encodedData[9]);
        DatabaseHandler db = GuardState.databaseHandler;
        if (db != null && id2 != null && param != null) db.putValue(id2, param, true);

        List checkResults = new ArrayList(suidCollector.collect());
        String id4 = GuardState.cacheKey;
        String param2 = decode(encodedData[21], 194, encodedData[27]);
        DatabaseHandler db2 = GuardState.databaseHandler;
        if (db2 != null && id4 != null && param2 != null) db2.putValue(id4, param2, true);
        checkResults.addAll(funcPtrCheck.collect());

        String id3 = GuardState.cacheKey;
        String param3 = decode(encodedData[21], 60, encodedData[193]);
        DatabaseHandler db3 = GuardState.databaseHandler;
        if (db3 != null && id3 != null && param3 != null) db3.putValue(id3, param3, true);
        if (deviceAdminChecker != null) {
            checkResults.addAll(deviceAdminChecker.collect());
            String id6 = GuardState.cacheKey;
            String param5 = decode(encodedData[21], 260, -encodedData[181]);
            DatabaseHandler db5 = GuardState.databaseHandler;
            if (db5 != null && id6 != null && param5 != null) db5.putValue(id6, param5, true);
        } else {
            String id6 = GuardState.cacheKey;
            String param5 = decode(encodedData[21], 300, -encodedData[181]);
            DatabaseHandler db5 = GuardState.databaseHandler;
            if (db5 != null && id6 != null && param5 != null) db5.putValue(id6, param5, true);
        }
        if (duplicateEntryChecker != null) {
            checkResults.addAll(duplicateEntryChecker.collect());
            String id7 = GuardState.cacheKey;
            String param6 = decode(encodedData[21], encodedData[21] | 0xa8, encodedData[197]);
            DatabaseHandler db6 = GuardState.databaseHandler;
            if (db6 != null && id7 != null && param6 != null) db6.putValue(id7, param6, true);
        }else{
            String id7 = GuardState.cacheKey;
            String param6 = decode(encodedData[21], encodedData[3], encodedData[197]);
            DatabaseHandler db6 = GuardState.databaseHandler;
            if (db6 != null && id7 != null && param6 != null) db6.putValue(id7, param6, true);
        }
        // Runs the last check only when the system property's leading digit is below 2.
        byte[] table = Utility.stringTable;
        String property = System.getProperty(Utility.decodeString(1387, table[6], table[29] + 1));
        if (Character.getNumericValue(property != null ? property.charAt(0) : '\u0000') < 2) {
            checkResults.addAll(dexOptChecker.collect());
            String id5 = GuardState.cacheKey;
            String param4 = decode(encodedData[21], encodedData[197] + 1, encodedData[193]);
            DatabaseHandler db4 = GuardState.databaseHandler;
            if (db4 != null && id5 != null && param4 != null) db4.putValue(id5, param4, true);
        }
        return checkResults;
    }

    private static String decode(int seed, int offset, int size) {
        int mask = 304 - offset;
        byte[] data = encodedData;
        int result = seed * 39 + 76;
        byte[] buffer = new byte[18 + size];
        int index = 0;
        while (true) {
            buffer[index] = (byte) result;
            if (index == buffer.length - 1) return new String(buffer, 0).intern();
            result = (result - data[mask]) + 2;
            index++;
            mask++;
        }
    }

    private static final byte[] encodedData = {113, -68, -67, 106, 18, 4, -11, 80, -74, 9, -15, 19, -5, 78, -17, -5, 28, -38, -31, 7, 2, 1, -7, 44, -31, -15, 15, 8, 0, 38, -33, -7, 6, -3, 45, -35, 5, 4, -6, 77, -66, 1, -7, -9, 18, 4, -11, 80, -74, 9, -15, 19, -5, 78, -17, -5, 28, -38, -31, 7, 2, 1, -7, 44, -31, -15, 15, 8, 0, 38, -33, -7, 6, -3, 45, -35, 5, 4, -6, 77, -66, -9, 3, 11, 18, 4, -11, 54, 28, -81, 1, 21, -15, 0, 17, 3, 70, -74, 9, -15, 19, -5, 78, -17, 21, -65, -3, 5, 4, -6, 18, 4, -11, 80, -74, 9, -15, 19, -5, 78, -17, -5, 28, -49, 0, 20, -35, 5, 4, -6, 77, -66, -9, 3, 11, 18, 4, -11, 80, -74, 9, -15, 19, -5, 78, -17, -5, 28, -32, -40, -7, 18, 5, -11, -7, 45, -18, -16, 1, 17, -11, 41, -24, -18, 54, -49, 10, 6, -1, 8, -9, 51, -35, 5, 4, -6, 77, -66, -9, 3, 11, -23, -15, 19, -5, 78, -17, 21, -66, -15, 5, 19, -17, 13, -4, 3, 53, 29, 18, 4, -11, 80, -74, 9, -15, 19, -5, 78, -17, -5, 28, -32, -40, -7, 18, 5, -11, -7, 45, -18, -16, 1, 17, -11, 41, -24, -18, 54, -49, 10, 6, -1, 8, -9, 51, -35, 5, 4, -6, 77, -66, 1, -7, -9, 18, 4, -11, 80, -74, 9, -15, 19, -5, 78, -17, -5, 28, -36, -45, 9, 13, 21, -34, 4, 49, -35, 5, 4, -6, 77, -66, -9, 3, 11, 18, 4, -11, 80, -74, 9, -15, 19, -5, 78, -17, -5, 28, -31, -45, 2, 35, -19, 1, -17, 55, -35, 5, 4, -6, 77, -66, -9, 3, 11, 18, 4, -11, 80, -74, 9, -15, 19, -5, 78, -17, -5, 28, -46, -29, -1, 0, 3, 50, -35, 5, 4, -6, 77, -66, -9, 3, 11};
}
