/*
 * Reports one threat when the app's own APK holds two zip entries with the same name. collect
 * stores a progress marker, streams the APK found through getPackageResourcePath with
 * ZipInputStream, and stops at the first repeated name. The threat comes from a fixed JSON
 * description whose threatType gets a one-character separator and the APK file name appended. Any
 * IOException yields an empty list.
 */
package com.caldefen.android;

import android.content.Context;

import com.caldefen.android.internal.vguard.cache.DatabaseHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class DuplicateEntryChecker implements ThreatCollector {
    private final Context context;

    public DuplicateEntryChecker(Context context) {
        this.context = context;
    }

    @Override
    public final List<ThreatInfo> collect() {
        String cacheKey = GuardState.cacheKey;
        String finalizeState = decodeEntryString(1,26,41);
        //store the state in the cache
        DatabaseHandler databaseHandler = GuardState.databaseHandler;
        if(databaseHandler != null && cacheKey != null && finalizeState != null) {
            databaseHandler.put(cacheKey,finalizeState,true);
        }

        List<ThreatInfo> threatInfoList = new ArrayList<>();
        String applicationAPK = context.getPackageResourcePath();

        // try-with-resources closes both streams on every exit path, including the break and an
        // IOException.
        try (FileInputStream fis = new FileInputStream(applicationAPK);
             ZipInputStream zis = new ZipInputStream(fis)) {

            HashSet<String> entryNameSet = new HashSet<>();
            int duplicateMax = 0;

            ZipEntry ze;
            // ZipInputStream walks the local entry headers in file order, so every stored entry is
            // seen, including ones sharing a name.
            while ((ze = zis.getNextEntry()) != null) {
                // HashSet.add returns false when the name is already present; names are compared
                // exactly, so names differing only in case count as distinct.
                if (!entryNameSet.add(ze.getName())) { //Failed
                    //Contains duplicate entry name
                    duplicateMax = 1;
                    break;
                }
            }

            if (duplicateMax != 0) {
                File f = new File(applicationAPK);
                // The null check guards only the text append; the parsed result is added to the
                // list either way.
                ThreatInfo threatEntity = ThreatInfo.parseFromJson(decodeEntryString(50,-1,27));
                if (threatEntity != null) {
                    // entryKey | 0x61 is 12 | 97 = 109, and with lengthKey 0 the decoder returns
                    // one character fixed by valueKey alone, without reading ENTRY_DATA.
                    threatEntity.threatType = threatEntity.threatType + decodeEntryString(70,entryKey | 0x61,0) + f.getName();
                }
                threatInfoList.add(threatEntity);
            }

            zis.closeEntry();

        } catch (IOException ignore) { }
        return threatInfoList;
    }


    private static final byte[] ENTRY_DATA;

    static {
        byte[] array_relative_mapping = { 127, -41, 80, 123, 42, 9, -16, -3, 13, 9, -43, 20, 18, 1, -15, 13, -39, 26, 20, -52, 51, -8, -4, 3, -6, 11, -49, 37, -3, -2, 8, -16, -2, 13, -78, 76, -7, 17, -17, 7, -76, 19, 7, -26, 34, 42, 9, -16, -3, 13, 9, -43, 20, 18, 1, -15, 13, -39, 26, 20, -52, 51, -8, -4, 3, -6, 11, -49, 37, -3, -2, 8, -25, -19, 34, 42, 9, -16, -3, 13, 9, -43, 20, 18, 1, -15, 13, -39, 26, 20, -52, 51, -8, -4, 3, -6, 11, -84, 67, 5, -3, -2, 8, -75, 68, 17, -3, -17, 19, -11, 6, -1, -51, -27, -11, 4, -8, -69, 83, -3, -11, 9, 6, -84, 73, 11, -15, 13, -17, 19, -11, 5, -7, -71, 90, -17, 7, -80, 69, 9, 6, -2, -9, -4, 14, -56, -27, 5, -3, -2, 8, -2, 5, -7, -71, 70, 9, 3, -82, 34, 42, 9, -16, -3, 13, 9, -88, 45, 20, 18, 1, -15, 13, -82, 43, 26, 20, -89, 37, 51, -8, -4, 3, -6, 11, 42, 9, -16, -3, 13, 9, -88, 45, 20, 18, 1, -15, 13, -82, 75, -6, 20, -89, 69, 19, -8, -4, 3, -6, 11, -84, 70, 9, 6, -7, -10, -68, 73, 5, -78, 65, 15, 0, -54, -26 };
        ENTRY_DATA = array_relative_mapping;
    }
    private static int entryKey = 12;
    // Decodes an obfuscated string from ENTRY_DATA
    private static String decodeEntryString(int valueKey, int indexKey, int lengthKey) {
        // Builds lengthKey + 1 bytes starting from 116 - valueKey; index begins at indexKey + 4
        // and is advanced before each read, so (50,-1,27) gives 28 bytes from ENTRY_DATA[4]
        // through [30].
        byte[] out = new byte[lengthKey + 1];
        int pos = 0;
        int current = 116 - valueKey;
        int index = indexKey + 4;
        while (true) {
            out[pos] = (byte) current;
            ++index;
            if (pos == out.length - 1)
                return (new String(out, 0)).intern();
            ++pos;
            current += ENTRY_DATA[index];
        }
    }

}
