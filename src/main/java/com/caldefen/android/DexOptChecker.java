/*
 * Compares a freshly produced dex copy with an optimized file already on the device and reports
 * one threat when their contents differ. collect stores a progress marker, and returns at once for
 * a debuggable app in debug mode. Otherwise it passes the APK path and a path under the app's data
 * folder to NativeThreatsChecker.dexOptFunction. When that returns 0 it picks the first existing
 * candidate file, reads both files as strings and compares them. The copy is deleted before and
 * after the work, and any exception ends the check with the list built so far.
 */
package com.caldefen.android;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.caldefen.android.internal.vguard.cache.DatabaseHandler;
import com.caldefen.android.internal.vguard.engine.NativeThreatsChecker;
import com.caldefen.android.internal.vguard.util.Utility;
import com.caldefen.android.vguard.VGException;
import com.caldefen.android.vguard.VGuardFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class DexOptChecker implements ThreatCollector {
    private final NativeThreatsChecker threatsChecker;
    private final Context context;

    /**
     * create new DexOptChecker instance.
     */
    public DexOptChecker(Context context, NativeThreatsChecker threatsChecker) {
        this.context = context;
        this.threatsChecker = threatsChecker;
    }

    /**
     * Returns the file's contents, or an empty string when Utility.fileToString throws
     * VGException, so callers can't tell an unreadable file from an empty one.
     */
    private static String readFileString(String path) {
        File file = new File(path);
        String value = "";
        try {
            value = Utility.fileToString(file);
        } catch (VGException e) {
            // Ignore error
        }
        return value;
    }

    @Override
    public final List<ThreatInfo> collect() {
        String cacheKey = GuardState.cacheKey;
        String finalizeState = decodeDexOptString(3,200,9);
        //store the state in the cache
        DatabaseHandler databaseHandler = GuardState.databaseHandler;
        if(databaseHandler != null && cacheKey != null && finalizeState != null) {
            databaseHandler.put(cacheKey,finalizeState,true);
        }

        List<ThreatInfo> threatInfoList = new ArrayList<>();

        //Verifying the dexopt dex bytes contents
        boolean dexOptFileVerified = true;
        //Avoid alarm when App has debugging enabled
        if (Utility.isDebuggable(context) && VGuardFactory.debug) {

            // With the app debuggable and VGuardFactory.debug set, the check ends here with an
            // empty list before any file is touched.
            return threatInfoList;
        }

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName() , 0);

            String packagePath = packageInfo.applicationInfo.sourceDir;
            String dataPath = packageInfo.applicationInfo.dataDir;
            //Verifying the dexopt dex bytes contents
            String dexToCompare = dataPath + decodeDexOptString(71,132,21);

            //Remove old copy dex file from the data folder
            File oldCopyDexFile = new File(dexToCompare);
            // A copy left from an earlier run is removed first, so the later read can only see the
            // file produced for this run.
            if (oldCopyDexFile.exists()) {
                oldCopyDexFile.delete();
            }

            // Only a result of 0 leads to the comparison; any other value leaves
            // dexOptFileVerified true, so no threat is added.
            int returnVal = threatsChecker.dexOptFunction(packagePath, dexToCompare);

            if (returnVal == 0) {
                // Takes the fourth piece after splitting the APK path on a decoded pattern; a path
                // with fewer pieces throws ArrayIndexOutOfBoundsException, which the catch below
                // swallows, returning an empty list.
                String substrToFindBaseApk = packagePath.split(decodeDexOptString(71,243,34))[3];
                // Drops the last four characters of the APK path and appends a five-character
                // suffix; suffixKey | 0x11 is 102 | 17 = 119, so decoding starts at
                // DEX_OPT_DATA[283 - 119 = 164].
                String actualBaseCodePath = packagePath.substring(0, packagePath.length() - 4) + decodeDexOptString(72,suffixKey | 0x11,30);
                String odexPath = decodeDexOptString(71,71,7) + substrToFindBaseApk + decodeDexOptString(54,279,23);

                String valueToCompare = "";
                File odexPathFile = new File(actualBaseCodePath);
                File odexPathFile2 = new File(odexPath);

                // The first candidate wins when both exist; when neither exists there is nothing
                // to compare, so the copy is removed and no threat is reported.
                if (odexPathFile.exists()) {
                    valueToCompare = readFileString(actualBaseCodePath);
                } else if (odexPathFile2.exists()) {
                    valueToCompare = readFileString(odexPath);
                } else {

                    //Delete the newly copy dex file in data folder
                    if (oldCopyDexFile.exists()) {
                        oldCopyDexFile.delete();
                    }
                    return threatInfoList;
                }

                String dexOptValue = "";

                dexOptValue = readFileString(dexToCompare);

                // Whole file contents are compared as strings; the null checks cover fileToString
                // returning null, while two unreadable files both read as empty strings and so
                // compare equal.
                if (valueToCompare == null || dexOptValue == null || !valueToCompare.equals(dexOptValue)) {
                    dexOptFileVerified = false;
                }
            }

            //Delete the newly copy dex file in data folder
            if (oldCopyDexFile.exists()) {
                oldCopyDexFile.delete();
            }

            if (!dexOptFileVerified) {//Detected dexopt dex file has been changed
                // At most one ThreatInfo is added per run, however much the files differ.
                threatInfoList.add(ThreatInfo.parseFromJson(decodeDexOptString(53,175,23)));
            }

        } catch (Exception e) {
            // Ignore error
        }
        return threatInfoList;
    }


    private static final byte[] DEX_OPT_DATA;

    static {
        byte[] array_relative_mapping = { 16, 97, -10, -51, 37, 11, -9, 20, 2, -12, 16, -67, 56, 3, 21, 35, 9, -5, 17, -9, 7, -5, -69, 70, 3, 21, -86, 81, 3, 6, -82, 86, -13, 10, 5, -78, 72, 5, 5, -5, 49, 2, -31, 23, 3, 21, -51, 39, -1, 0, 10, -73, 70, 3, 19, -84, 79, 4, -9, 3, -13, -69, 73, 0, 11, -7, 15, -15, 21, -13, 1, -19, 23, 3, 21, -35, -9, -5, -14, -15, 28, -24, 2, -14, 0, 15, -76, 78, -5, 19, -15, 9, -74, 21, 9, -24, 35, 49, 2, -31, 23, 3, 21, -51, 39, -1, 0, 10, 49, 2, -31, 23, 3, 21, -51, 39, -1, 0, 10, 17, 2, -2, -1, -4, 0, 21, -9, 8, 1, -76, 81, -9, 3, 21, -86, 75, 7, 8, -13, 4, 13, -7, 13, 7, -87, 50, -13, 20, 2, -12, 1, 57, 5, 5, -5, 16, -66, 66, 3, 6, -68, 72, -5, 5, 67, -9, 3, 21, -23, -17, 35, 49, 2, -31, 23, 3, 21, -86, 69, 7, -1, 0, 10, -73, 70, 19, -1, -15, 21, -9, 8, 1, -49, -25, 7, 7, 3, -17, 13, 2, -5, 1, -19, 23, 3, 21, -35, -9, -5, -14, -15, 28, 55, -1, 21, -17, -48, 55, -1, 13, 12, -11, 4, -60, 56, 0, 4, 7, -1, -52, 55, -1, 21, -17, -31, 35, 17, 2, -46, -3, -2, -18, 33, -13, -29, 39, 11, -54, -24, 17, 2, -2, -1, -4, 0, 21, -9, 8, 1, -76, 81, -9, 3, 21, -86, 75, 7, 8, -13, 4, 13, -7, 13, 7, -87, 40, -3, 10, 5, -5, 1, -33, 2, 3, 21, -39, 35, 6, -82, 82, 4, -1, -10, 4, 16, 2, -81, 72, -3, 10, 5, -5, 1 };
        DEX_OPT_DATA = array_relative_mapping;
    }
    /**
     * Only feeds the index argument of the suffix decoded when the first candidate path is built.
     */
    private static int suffixKey = 102;
    // Decodes an obfuscated string from DEX_OPT_DATA
    private static String decodeDexOptString(int valueKey, int indexKey, int lengthKey) {
        // Builds 35 - lengthKey bytes starting from 118 - valueKey; each next byte is the previous
        // plus DEX_OPT_DATA[index] minus 2, with index starting at 283 - indexKey. For (3,200,9)
        // that gives 26 bytes reading entries 83 through 107.
        byte[] out = new byte[35 - lengthKey];
        int pos = 0;
        int current = 118 - valueKey;
        int index = 283 - indexKey;
        while (true) {
            out[pos] = (byte) current;
            if (++pos == out.length)
                return (new String(out, 0)).intern();
            int relShift = DEX_OPT_DATA[index];
            ++index;
            current = current + relShift - 2;
        }
    }

}
