/*
 * Decides whether the app is running in a cloned or altered environment by combining two groups of
 * checks. The first group tests the files directory path against two decoded prefixes, checks the
 * app's uid against the current process description, matches the data directory against a decoded
 * pattern, and tests a uid string from Utility. Only when none of those flags does the second
 * group compare the manifest uid with an effective uid and look for another queried package that
 * shares the same uid. The result is true when either group flags.
 */
package com.caldefen.android;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Process;

import com.caldefen.android.internal.vguard.util.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppCloneChecker {

    /**
     * Application-level context taken in the constructor; every package, storage and process
     * lookup goes through it.
     */
    private final Context appContext;

    public AppCloneChecker(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Starts from the package name and swaps in applicationInfo.dataDir. If the lookup throws
     * NameNotFoundException, the package name itself is tested instead.
     */
    private static Boolean isPackageNameSuspicious(Context context) {

        String dataPackage = context.getPackageName();
        try {

            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(dataPackage, 0);

            dataPackage = packageInfo.applicationInfo.dataDir;
            context.getFilesDir().toString();

        } catch (PackageManager.NameNotFoundException e) {
        }

        // String.matches needs the whole data directory string to match the decoded pattern, not
        // just a part of it.
        return dataPackage.matches(decode(-encodedData[74], 110, -encodedData[74]));
    }

    /**
     * The second group runs only when the first found nothing, so a directory flag cuts the uid
     * comparison and the package query short.
     */
    public final boolean isEnvironmentSuspicious() {
        //CHECK#1
        PackageManager pm = appContext.getPackageManager();
        // Stays null if the app's own lookup fails. Every later uid read then uses -1, which never
        // equals Process.myUid(), so bCloneProcCheck turns false and checkDir ends up true.
        ApplicationInfo appInfo = null;
        try {
            appInfo = pm.getApplicationInfo(appContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        // getExternalFilesDir returns null when shared storage is unavailable; in that case the
        // internal files directory is used for the path test.
        File appDir = appContext.getExternalFilesDir(null);
        if (appDir == null) {

            appDir = appContext.getFilesDir();
            String state = Environment.getExternalStorageState();
            byte[] table = Utility.stringTable;
            Utility.decodeString(1207, table[16], table[148]).equals(state);
            String currentState = Environment.getExternalStorageState();
            if (!Utility.decodeString(1207, table[16], table[148]).equals(currentState)) {
                Utility.decodeString(279, table[13], table[148]).equals(currentState);
            }
        }


        boolean checkDir=false;
        if (appDir != null) {

            String path = appDir.getAbsolutePath();
            // True only when the path starts with both decoded prefixes. A path that fails the
            // first prefix yields false without the second being tested.
            boolean bPath = !path.startsWith(decode(encodedData[14], 221, -encodedData[74])) ? false
                    : path.startsWith(decode(encodedData[101], encodedData[118], -encodedData[74]));

            String procInfo = getRunningProcessInfo(appContext);
            int uid = appInfo != null ? appInfo.uid : -1;
            // Needs the manifest uid to equal the running uid and the process text from
            // getRunningProcessInfo to contain that uid's decimal digits. An empty process text
            // always fails this.
            boolean bCloneProcCheck = uid == Process.myUid() && procInfo.contains(String.valueOf(uid));
            boolean bCloneNameCheck = isPackageNameSuspicious(appContext);

            boolean uidCheck = Utility.getUID()
                    .startsWith(decode(encodedData[325], 308, 85));
            // Any single failure flags the directory group: a missing uid prefix, a failed path
            // test, a failed process check, or a data directory matching the pattern.
            checkDir = !uidCheck || !bPath || !bCloneProcCheck || bCloneNameCheck;
        }


        //CHECK#2
        boolean checkCodePath =false;
        if(!checkDir){


            int originalUid = appInfo != null ? appInfo.uid : -1;
            // The uid is compared as a decimal string with Utility.getEffectiveUID(); any
            // mismatch, including -1 from a failed lookup, flags the second group at once.
            if (String.valueOf(originalUid).equals(Utility.getEffectiveUID())) {

                List<String> packageNames = new ArrayList<>();
                Intent intent = new Intent(
                        decode(encodedData[44], 354, encodedData[428] + 1),
                        null
                );
                intent.addCategory(decode(encodedData[38], encodedData[38] | 0xa6, encodedData[428] + 1));
                // Collects the package name of every activity that answers the intent built from
                // the decoded action and category.
                List<ResolveInfo> launcherApps = pm.queryIntentActivities(intent, 0);
                for (ResolveInfo app : launcherApps) {
                    packageNames.add(app.activityInfo.packageName);
                }

                // Flags when some other package from that list reports the same uid as this app.
                ApplicationInfo crossInfo = findInstalledByUid(originalUid, pm, packageNames);
                checkCodePath = crossInfo != null;

            } else {
                checkCodePath = true;
            }
        }

        // Same as checkDir || checkCodePath.
        return !checkDir && !checkCodePath ? false : true;
    }

    /**
     * Returns the first listed package, other than the app itself, whose uid equals originalUid,
     * or null if there is none. Names that can't be looked up are skipped, and duplicate names are
     * looked up again.
     */
    private ApplicationInfo findInstalledByUid(int originalUid, PackageManager pm, List<String> packageNames) {
        String currentPkg = appContext.getPackageName();
        for (String pkgName : packageNames) {
            if (pkgName.equals(currentPkg)) continue;
            try {
                ApplicationInfo otherInfo = pm.getApplicationInfo(pkgName, 0);
                if (otherInfo.uid == originalUid) {
                    return otherInfo;
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return null;
    }

    /**
     * Builds one line for the entry whose pid equals this process: process name, pid and uid
     * joined by decoded separators. The result stays empty if no entry matches. It also stays
     * empty when a null list or any other exception is swallowed by the catch.
     */
    private static String getRunningProcessInfo(Context context) {


        ActivityManager am = (ActivityManager) context.getSystemService(decode(encodedData[12], 197, 65));
        String result = "";
        try {
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();

            for (ActivityManager.RunningAppProcessInfo info : processes) {

                // If several entries share the pid, the last one overwrites the result.
                if (info.pid == Process.myPid()) {
                    result = info.processName + decode(seed >>> 1, 299, encodedData[3]) + info.pid
                            + decode(encodedData[18], encodedData[213], seed >>> 1) + info.uid
                            + decode(-encodedData[194], 132, encodedData[86]);


                }
            }

        } catch (Exception e) {
        }
        return result;
    }


    /**
     * Table read by decode; its entries also serve as the numeric arguments to decode, so editing
     * one entry can change both decoded text and the keys used elsewhere.
     */
    private static final byte[] encodedData = {
            23,22,-51,8,-11,28,-20,-10,-3,-2,19,-12,24,-30,14,-3,-3,42,26,-86
            ,11,4,41,-69,-2,4,-4,16,-7,1,53,-55,-9,-9,8,10,-20,14,0
            ,52,-2,0,-9,-73,6,4,41,25,-2,-18,3,2,-10,0,14,68,-71,-4
            ,-4,6,68,-81,14,-20,11,71,-74,-11,82,-11,30,-21,2,17,-15,-13,7
            ,20,-35,2,11,-3,-15,-1,41,4,9,-46,-1,2,-4,81,-49,-18,-3
            ,-9,9,-7,1,68,-79,12,-13,7,68,-79,-2,-6,83,-71,-10,-7,6
            ,9,67,-54,2,-20,18,50,3,-6,0,3,-51,45,-1,3,-6,0
            ,2,26,-86,11,4,41,25,11,4,67,-71,-13,2,1,76,-49,-18
            ,-3,-9,9,-7,1,68,-46,-21,-14,12,-7,1,-14,55,11,4,35
            ,-68,-6,2,1,-9,5,-14,-14,9,-15,2,5,4,53,-60,-6
            ,-7,14,-10,-7,69,-54,1,-20,14,-3,-9,-4,-8,74,-31,10,-21
            ,6,10,-6,2,-14,-3,-18,10,-14,12,-12,-6,14,0,1,-18,13
            ,67,-88,4,8,-12,14,3,-2,-11,6,42,25,-69,-2,4,-4,16
            ,-7,1,53,-55,-9,-9,8,10,-20,14,0,52,14,0,1,-18,13
            ,67,-83,12,3,-4,2,-2,-11,6,68,-11,34,-18,-18,16,-12,-1,6
            ,-8,24,-30,14,-3,-3,42,-42,-7,6,9,67,-80,-6,11,2,-14
            ,81,-66,-16,-1,53,25,-11,37,-21,-9,-6,26,-30,14,-3,-3,20
            ,-18,-20,11,45,-73,6,4,41,-3,2,11,40,25,68,-48,-16
            ,-1,3,2,5,1,-20,10,-7,0,29,-18,-20,11,45,-3,2,11
            ,-3,-15,-1,82,-71,-13,2,1,76,-34,-35,-18,10,-14,12,-12,-6
            ,88,-46,-21,-14,12,-7,1,-14,55,-14,9,-15,2,5,4,53,-60
            ,-6,-7,14,-10,-7,69,-52,-3,-18,10,-7,0,63,-32,11,-9,-6
            ,-16,-1,3,2,5,1,-20,10,-7,0,24,11,4,9,11,4,67
            ,-71,-13,2,1,76,-34,-46,9,-15,2,5,4,67,-48,-5,50,-49
            ,-35,2,11,-3,-15,-1,56,2,-20,18,64,-69,-6,-10,81,-74,-11
            ,82,-11,37,-21,-9,-6,29,-18,-20,11,38,-48,-1,3,2,5,1
            ,-20,10,-7,0,36,4,9
    };
    /**
     * getRunningProcessInfo passes seed >>> 1, which is 27 for 54.
     */
    private static int seed = 54;

    // Decodes an obfuscated string from encodedData.
    private static String decode(int lengthKey,int offsetKey,int startKey){
        // The output length is 32 - lengthKey, so lengthKey must be at most 31. The first byte is
        // startKey + 32, and each next byte subtracts encodedData[pos] + 1. Since pos starts at
        // offsetKey + 4 and is pre-incremented, the first entry read is offsetKey + 5.
        byte[] chars = new byte[32-lengthKey];
        int value=startKey+32,pos=offsetKey+4,j=0;
        for(;;){chars[j++]=(byte)value;if(j==chars.length)break;value=value-encodedData[++pos]-1;}
        // The hibyte constructor with 0 maps each byte to one char in the range 0 to 255, with no
        // charset decoding.
        return new String(chars,0).intern();
    }
}
