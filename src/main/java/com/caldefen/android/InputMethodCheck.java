/*
 * Reports a threat when an enabled input method's ID contains a marker string that decode builds
 * from encodedTable. collect hands that marker to hasEnabledInputMethod, which gets the enabled
 * input methods through a system service whose name is also built by decode. On the first matching
 * ID, collect adds one ThreatInfo parsed from a third built string; otherwise the returned list
 * stays empty.
 */
package com.caldefen.android;

import android.content.Context;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.List;

public final class InputMethodCheck implements ThreatCollector {

    private final Context context;

    public InputMethodCheck(Context context) {
        this.context = context;
    }

    @Override
    public final List collect() {
        List infoList = new ArrayList<>();

        if (hasEnabledInputMethod(decode(encodedTable[5], encodedTable[28], encodedTable[19]).intern())) {
            infoList.add(ThreatInfo.parseFromJson(decode(encodedTable[28], encodedTable[28], encodedTable[13]).intern()));
        }
        return infoList;
    }

    private boolean hasEnabledInputMethod(String marker) {
        List listInputMethod = ((InputMethodManager) this.context.getSystemService(decode(encodedTable[4], encodedTable[32], -encodedTable[32]).intern())).getEnabledInputMethodList();
        for (int i = 0; i < listInputMethod.size(); i++) {
            if (((InputMethodInfo) listInputMethod.get(i)).getId().contains(marker)) {
                return true;
            }
        }
        return false;
    }

    // Rebuilds an obfuscated string from the running deltas stored in encodedTable.
    private static String decode(int imeOffset, int decoded, int userStr) {
        // The array holds 20 - imeOffset bytes, so imeOffset 5 yields 15 bytes. The first byte is
        // 22 * decoded + 83 cut to a byte. Each later byte adds the next table entry, starting at
        // encodedTable[userStr + 5], and then subtracts 3.
        byte[] keyStr = new byte[20 - imeOffset];
        int c = (22 * decoded) + 83;
        int index = userStr + 4;
        int i = 0;
        while (true) {
            keyStr[i] = (byte) c;
            if (i == keyStr.length - 1) {
                return new String(keyStr, 0);
            }
            index++;
            c = (c + encodedTable[index]) - 3;
            i++;
        }
    }

    private static final byte[] encodedTable = new byte[] {37, -123, -55, 30, 8, 5, 8, 2, -18, 17, -5, 18, -9, 10, -8, 31, -6, 17, -38, 29, 23, -20, 16, -11, 20, -11, -17, 37, 0, -41, 40, 0, 1, 11, 31, -6, 17, -38, 29, 23, -20, 16, -11, 20, -11, -17, 5, 0};

}
