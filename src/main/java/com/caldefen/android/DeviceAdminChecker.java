/*
 * Reports each active device administrator that is not among the broadcast receivers answering one
 * specific intent. collect stores a progress marker in the shared cache, gets the active admins
 * from DevicePolicyManager, and builds the receiver list with findReceiverComponents. Each admin
 * missing from that list becomes a ThreatInfo parsed from a fixed JSON description, with
 * threatCategory set to the admin's package name. Every string constant comes from
 * decodeAdminString reading ADMIN_DATA.
 */
package com.caldefen.android;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.caldefen.android.internal.vguard.cache.DatabaseHandler;

import java.util.ArrayList;
import java.util.List;

public final class DeviceAdminChecker implements ThreatCollector {
    private final Context context;

    public DeviceAdminChecker(Context context) {
        this.context = context;
    }

    @Override
    public final List<ThreatInfo> collect() {

        // Progress marker: the value is stored under the shared key only when the DatabaseHandler,
        // the key and the decoded value are all non-null; otherwise this step is skipped and the
        // check still runs.
        String cacheKey = GuardState.cacheKey;
        String finalizeState = decodeAdminString(110,43,7);
        //store the state in the cache
        DatabaseHandler databaseHandler = GuardState.databaseHandler;
        if(databaseHandler != null && cacheKey != null && finalizeState != null) {
            databaseHandler.put(cacheKey,finalizeState,true);
        }

        List<ThreatInfo> threatInfoList = new ArrayList<>();
        DevicePolicyManager devicePolicyManager
                = (DevicePolicyManager) context.getSystemService(decodeAdminString(145,28,30));
        // getActiveAdmins returns null rather than an empty list when no administrator is active,
        // which is why the loop below is guarded.
        List<ComponentName> activeAdminList = devicePolicyManager.getActiveAdmins();
        List<ComponentName> receiverList = findReceiverComponents(context);

        new StringBuilder().append(decodeAdminString(224,36,3)).append(activeAdminList);

        if (activeAdminList != null) {
            for (ComponentName componentName : activeAdminList) {

                // ComponentName equality needs both package and class name to match, so an active
                // admin counts as known only when a queried receiver has the same package and
                // class.
                if (!receiverList.contains(componentName)) {
                    // A new ThreatInfo is parsed for each unmatched admin so each entry keeps its
                    // own threatCategory; two unknown admins give two entries.
                    ThreatInfo threatInfo = ThreatInfo.parseFromJson(decodeAdminString(263,0,21));
                    threatInfo.threatCategory = componentName.getPackageName();
                    threatInfoList.add(threatInfo);
                }
            }
        }
        return threatInfoList;
    }

    private static ArrayList<ComponentName> findReceiverComponents(Context context) {
        ArrayList<ComponentName> adminReceiverClasses = new ArrayList<>();
        Intent intent = new Intent(decodeAdminString(42,25,4), null);
        List<ResolveInfo> adminReceivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        for (ResolveInfo resolveInfo : adminReceivers) {
            // Each receiver is rebuilt from its application package name plus receiver class name,
            // the same shape getActiveAdmins returns, so contains can compare them.
            adminReceiverClasses.add(new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name));
        }
        return adminReceiverClasses;
    }

    private static final byte[] ADMIN_DATA;

    static {
        byte[] array_relative_mapping = { 42, -88, 33, 116, 3, -10, -1, 84, -79, 9, 70, -73, -5, -5, -1, 19, -11, 0, 7, 1, 68, -68, -1, -17, 13, 6, -2, 69, -65, -3, -9, 4, -5, 78, -65, -15, 0, 4, 3, 6, 2, -19, 11, -6, 1, 52, -13, 10, -14, 3, 6, 5, 54, -51, -15, 0, 66, -51, -2, -17, 11, -6, 1, 64, -22, -1, -17, 13, 6, -2, -26, 30, -3, -9, 4, -5, -17, 26, -9, 13, -1, -10, 7, 1, -33, 5, 0, -1, -9, 42, -33, -17, 13, 6, -2, 36, -35, -9, 4, -5, 78, -84, 12, -10, 13, 4, -19, 84, -70, -9, -6, 7, 10, 67, 16, 2, -13, 78, -76, 7, -17, 17, -7, 76, -19, -7, 26, -40, -33, 5, 0, -1, -9, 42, -33, -17, 13, 6, -2, 36, -35, -9, 4, -5, 43, -37, 3, 2, -8, -1, -17, 13, 6, -2, 6, -17, 1, 3, 3, 6, -22, -1, 5, 0, -1, -9, 78, -68, -1, -17, 13, 6, -2, 69, -65, -3, -9, 4, -5, 78, -65, -15, 0, 4, 3, 6, 2, -19, 11, -6, 1, 52, 25, 19, -40, -33, 5, 0, -1, -9, 42, -33, -17, 13, 6, -2, 36, -35, -9, 4, -5, 78, -67, -5, 3, 2, -8, 75, -68, -17, 3, 17, -19, 11, -6, 1, 51, 27, 3, -10, -1, 84, -79, 9, 70, -65, -2, -17, 11, -13, 17, 69, -68, -1, -17, 13, 6, -2, 69, -65, -3, -9, 4, -5, 78, -65, -15, 0, 4, 3, 6, 2, -19, 11, -6, 1, 52, -33, 5, 0, -1, -9, 42, -33, -17, 13, 6, -2, 36, -35, -9, 4, -5, 43, -37, 3, 2, -8 };
        ADMIN_DATA = array_relative_mapping;
    }
    // Decodes an obfuscated string from ADMIN_DATA
    private static String decodeAdminString(int indexKey, int valueKey, int lengthKey) {
        // Builds 43 - lengthKey bytes: the first is valueKey + 72 and each next one is the
        // previous minus ADMIN_DATA[index], with index starting at indexKey + 4. For (224,36,3)
        // that gives 40 bytes reading ADMIN_DATA[228] through [266]. new String(bytes, 0) maps
        // each byte to a char 0-255 by its unsigned value, and intern returns the pooled instance.
        byte[] out = new byte[43 - lengthKey];
        int pos = 0;
        int current = valueKey + 72;
        int index = indexKey + 4;
        while (true) {
            out[pos] = (byte) current;
            if (++pos == out.length)
                return (new String(out, 0)).intern();
            current -= ADMIN_DATA[index];
            ++index;
        }
    }

}
