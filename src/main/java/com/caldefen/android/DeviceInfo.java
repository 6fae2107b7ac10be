/*
 * Collects a one-time snapshot of device hardware, storage, screen and app-count details into
 * string fields whose Gson serialized names set the JSON keys. The private constructor does all
 * the work. It reads Build constants, memory info, StatFs figures for the data directory and an
 * external files directory, the display size, and the non-system apps matched by an intent query,
 * passing every byte count through formatBytes. getInstance caches the first object built, so
 * later calls get the same values whatever Context they pass. Service names, intent strings,
 * suffixes and fallback texts all come from decode over the shared byte table.
 */
package com.caldefen.android;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.caldefen.android.support.content.ContextCompat;

import java.io.File;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class DeviceInfo {

    /**
     * Filled once by getInstance and never reset, so the snapshot reflects the device state at the
     * first call.
     */
    private static DeviceInfo instance;

    /**
     * Read only by decode: each entry is a signed step added to a running character code, so
     * changing or reordering any byte alters every string that passes over it.
     */
    private static final byte[] encodedTable = {90, 114, 125, 37, 50, -20, -4, 13, -36, 17, -6, 9, -27, 20, 15, -23, 78, 6, 7, 1, 51, 5, -10, -13, 1, 11, -37, 21, -31, 35, 3, -1, -21, 9, -2, -9, -3, -37, 45, -2, 1, 43, -13, 11, -12, 12, -5, -8, -7, -56, 57, 3, 4, -17, 7, 4, -72, 51, -4, 17, -17, 0, 6, 1, 5, -77, 28, -13, 18, -9, -13, 3, -5, 11, -33, 16, 0, 15, -13, 11, -15, 9, 3, 11, -12, 12, -5, -8, -7, 32, 53, -7, -17, 12, -4, 0, -2, 11, -12, 12, -5, -8, -7, -56, 57, 3, 4, -17, 7, 4, -72, 49, 0, 15, -13, 4, -3, -66, 29, -14, 6, 3, 41, -11, 37, -7, -16, 3, -12, 9, 6};
    /**
     * Feeds several decode arguments through arithmetic and bit operations, so changing it shifts
     * those decoded strings.
     */
    private static int seed = 76;

    /**
     * The annotation names, not the Java field names, become the JSON keys when Gson serializes
     * this object.
     */
    @com.google.gson.annotations.SerializedName("deviceModel")
    private String model;
    @com.google.gson.annotations.SerializedName("deviceType")
    private String type;
    @com.google.gson.annotations.SerializedName("deviceArchitecture")
    private String architecture;
    @com.google.gson.annotations.SerializedName("deviceProcessor")
    private String processor;
    @com.google.gson.annotations.SerializedName("deviceRAM")
    private String ram;
    @com.google.gson.annotations.SerializedName("deviceInternalStorageTotalSpace")
    private String internalStorageTotal;
    @com.google.gson.annotations.SerializedName("deviceInternalStorageUsedSpace")
    private String internalStorageUsed;
    @com.google.gson.annotations.SerializedName("deviceInternalStorageAvailableSpace")
    private String internalStorageAvailable;
    @com.google.gson.annotations.SerializedName("deviceExternalStorageTotalSpace")
    private String externalStorageTotal;
    @com.google.gson.annotations.SerializedName("deviceExternalStorageAvailableSpace")
    private String externalStorageAvailable;
    @com.google.gson.annotations.SerializedName("deviceExternalStorageUsedSpace")
    private String externalStorageUsed;
    @com.google.gson.annotations.SerializedName("deviceScreenSize")
    private String screenSize;
    @com.google.gson.annotations.SerializedName("deviceScreenResolution")
    private String[] screenResolution;
    @com.google.gson.annotations.SerializedName("numberOfInstalledApps")
    private int installedAppCount;
    @com.google.gson.annotations.SerializedName("frequencyOfAppUsage")
    private String appUsageFrequency;

    private DeviceInfo(Context context) {
        this.model = Build.MODEL;
        this.type = decode(encodedTable[16], encodedTable[52], 65);
        this.architecture = Build.CPU_ABI;
        this.processor = decode(69, encodedTable[61], encodedTable[61] | 0x2e);
        // The returned service is cast to ActivityManager, so the decoded name must resolve to
        // that service or the cast fails.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(decode(seed - 5, encodedTable[21], 65));
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // If the service is missing, memoryInfo keeps totalMem at 0, and formatBytes then returns
        // its fallback text.
        if (activityManager != null) activityManager.getMemoryInfo(memoryInfo);
        this.ram = formatBytes(memoryInfo.totalMem);
        File dataDirectory = Environment.getDataDirectory();
        StatFs statFs = new StatFs(dataDirectory.getPath());
        long blockSize = statFs.getBlockSizeLong();
        long blockCount = statFs.getBlockCountLong();
        // Total bytes is blockCount times blockSize, for example 1,000,000 blocks of 4096 bytes
        // gives 4,096,000,000 bytes, which formatBytes reports in its gigabyte branch.
        this.internalStorageTotal = formatBytes(blockCount*blockSize);
        dataDirectory = Environment.getDataDirectory();
        statFs = new StatFs(dataDirectory.getPath());
        blockSize = statFs.getBlockSizeLong();
        blockCount = statFs.getBlockCountLong();
        long availableBlocks = statFs.getAvailableBlocksLong();
        // Used space is total minus available blocks: with 1,000,000 blocks, 250,000 available and
        // 4096-byte blocks, that is 750,000 times 4096, or 3,072,000,000 bytes.
        this.internalStorageUsed = formatBytes((blockCount-availableBlocks)*blockSize);
        dataDirectory = Environment.getDataDirectory();
        statFs = new StatFs(dataDirectory.getPath());
        blockSize = statFs.getBlockSizeLong();
        availableBlocks = statFs.getAvailableBlocksLong();
        this.internalStorageAvailable = formatBytes(availableBlocks*blockSize);
        // The helper returns total, available, used in that order, and the assignments below
        // follow that order rather than the field declaration order.
        String[] externalSizes = getExternalStorageSizes(context);
        if (externalSizes.length == 3) {
            this.externalStorageTotal = externalSizes[0];
            this.externalStorageAvailable = externalSizes[1];
            this.externalStorageUsed = externalSizes[2];
        } else {
            this.externalStorageTotal = decode(69, encodedTable[61], encodedTable[61] | 0x2e);
            this.externalStorageUsed = decode(69, encodedTable[61], encodedTable[61] | 0x2e);
            this.externalStorageAvailable = decode(69, encodedTable[61], encodedTable[61] | 0x2e);
        }
        // The diagonal is computed from a separate window manager lookup inside getScreenDiagonal.
        this.screenSize = getScreenDiagonal(context);
        // If no window manager is found, both entries stay null and Gson writes the array with
        // null elements.
        String[] resolution = new String[2];
        WindowManager windowManager = (WindowManager) context.getSystemService(decode(121, encodedTable[30], encodedTable[30] | 0x54));
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getRealSize(size);

            int shortSide = size.x;
            int longSide = size.y;
            // Smaller dimension first
            if (shortSide>longSide) {
                int swap = longSide;
                longSide = shortSide;
                shortSide = swap;
            }
            // Each side is turned into text and gets the same decoded suffix.
            resolution[0] = Integer.toString(shortSide) + decode(encodedTable[25], encodedTable[61], encodedTable[61]);
            resolution[1] = Integer.toString(longSide) + decode(encodedTable[25], encodedTable[61], encodedTable[61]);
        }
        this.screenResolution = resolution;
        // Only the size of the list is kept.
        this.installedAppCount = getUserApps(context).size();
        // No usage data is gathered; the field gets the same decoded text used when other values
        // are unavailable.
        this.appUsageFrequency = decode(69, encodedTable[61], encodedTable[61] | 0x2e);
    }

    /**
     * Lazy creation with no synchronization; the Context is used only on the call that builds the
     * instance.
     */
    public static DeviceInfo getInstance(Context context) {
        if(DeviceInfo.instance == null) DeviceInfo.instance = new DeviceInfo(context);
        return DeviceInfo.instance;
    }

    /**
     * Returns the diagonal in inches, derived from pixel counts divided by dots per inch, or the
     * fallback text when there is no window manager.
     */
    private static String getScreenDiagonal(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(decode(121, encodedTable[30], encodedTable[30] | 0x54));
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            int widthPixels = metrics.widthPixels;
            int heightPixels = metrics.heightPixels;

            try {
                Point point = new Point();
                // The Display method is looked up by a decoded name and invoked with a Point; if
                // the lookup or call throws, the pixel counts from DisplayMetrics stay in use.
                Method method = Display.class.getMethod(decode(encodedTable[19], 0-encodedTable[47], seed-5), Point.class);
                method.invoke(display, point);
                widthPixels = point.x;
                heightPixels = point.y;
            } catch (Exception ex) {
                //Do nothing
            }

            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            // Inches per side are pixels divided by density: 1080 and 1920 pixels at 480 dpi give
            // 2.25 and 4.0, and the square root of 5.0625 plus 16 is about 4.59.
            double widthSquared = Math.pow(widthPixels / displayMetrics.xdpi, 2);
            double heightSquared = Math.pow(heightPixels / displayMetrics.ydpi, 2);
            return String.format(decode(encodedTable[7], encodedTable[19], encodedTable[21]), Math.sqrt(widthSquared + heightSquared));
        } else return decode(69, encodedTable[61], encodedTable[61] | 0x2e);
    }

    /**
     * Returns package names of resolved activities whose application lacks FLAG_SYSTEM; any
     * exception ends the scan and returns the names gathered so far, possibly none.
     */
    private ArrayList getUserApps(Context context) {
        ArrayList packages = new ArrayList();
        try {
            // Both the intent action and its category come from decode, so they decide which
            // activities the query matches.
            Intent intent = new Intent(decode(seed | 16, 0-encodedTable[15], 65), null);
            intent.addCategory(decode(seed >>> 1, encodedTable[118], 65));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            PackageManager packageManager = context.getPackageManager();
            List activities = packageManager.queryIntentActivities(intent, 0);
            // One entry is added per resolved activity, so a package with several matching
            // activities adds its name more than once and raises the count.
            for (Object item : activities) {
                ResolveInfo resolveInfo = (ResolveInfo) item;
                ApplicationInfo applicationInfo = resolveInfo.activityInfo.applicationInfo;
                boolean isSystemApp = (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                if (!isSystemApp) {
                    packages.add(applicationInfo.packageName);
                }
            }
        } catch (Exception ex) {
            //Do nothing
        }
        return packages;
    }

    /**
     * Always returns three strings; each stays the decoded fallback unless the second external
     * directory can be measured.
     */
    private String[] getExternalStorageSizes(Context context) {
        String[] sizes = new String[]{decode(69, encodedTable[61], encodedTable[61] | 0x2e), decode(69, encodedTable[61], encodedTable[61] | 0x2e), decode(69, encodedTable[61], encodedTable[61] | 0x2e)};
        try {
            File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
            // Only the case of exactly two directories is measured, and index 1 is used; any other
            // count keeps the fallbacks.
            if (dirs.length==2) {
                File dir = dirs[1];
                if (dir.exists()) {
                    StatFs statFs = new StatFs(dir.getPath());
                    long blockSize = statFs.getBlockSizeLong();
                    long blockCount = statFs.getBlockCountLong();
                    long availableBlocks = statFs.getAvailableBlocksLong();
                    // Used blocks are total minus available, the same arithmetic as the internal
                    // storage figure.
                    long usedBlocks = blockCount-availableBlocks;
                    sizes[0] = formatBytes(blockCount*blockSize);
                    sizes[1] = formatBytes(availableBlocks*blockSize);
                    sizes[2] = formatBytes(usedBlocks * blockSize);
                }
            }
        } catch (Exception ex) {
            // A null directory entry or a StatFs failure lands here, and the fallback strings are
            // returned.
            ex.printStackTrace();
        }
        return sizes;
    }

    /**
     * Scales by powers of 1024 and picks the largest unit whose value is strictly above 1; zero
     * returns the fallback text.
     */
    private static String formatBytes(long bytes) {
        String result = decode(69, encodedTable[61], encodedTable[61] | 0x2e);
        if (bytes!=0) {
            double kb = bytes/1024.0;
            double mb = kb/1024.0;
            double gb = mb/1024.0;
            double tb = gb/1024.0;
            // The number pattern and each unit suffix are decoded, so the digits shown depend on
            // the decoded pattern.
            DecimalFormat format = new DecimalFormat(decode(encodedTable[0]-1, encodedTable[19], encodedTable[75]));
            // Because each test is strictly greater than 1, exactly 1024 bytes gives kb equal to
            // 1.0 and falls to the plain byte branch, while 1536 bytes gives 1.5 in the kilobyte
            // branch.
            if (tb>1) result = format.format(tb) + decode(encodedTable[31], encodedTable[61], encodedTable[61]);
            else if (gb>1) result = format.format(gb) + decode(119,encodedTable[61], encodedTable[61]);
            else if (mb>1) result = format.format(mb) + decode(0-encodedTable[8],encodedTable[61], encodedTable[61]);
            else if (kb>1) result = format.format(kb) + decode(117,encodedTable[61], encodedTable[61]);
            else result = format.format((double) bytes) + decode(84, encodedTable[30], encodedTable[61]);
        }
        return result;
    }

    // Decodes an obfuscated string from the byte table
    private static String decode(int index, int length, int value) {
        // The first output byte is value plus 32; each later byte adds the next table entry plus
        // 2, reading from index plus 5, for length plus 3 bytes in all.
        int current = value + 32;
        int size = length + 3;
        int position = index + 4;
        byte[] table = encodedTable;
        byte[] out = new byte[size];
        int outIndex = -1;
        int last = size - 1;
        while (true) {
            outIndex++;
            out[outIndex] = (byte) current;
            if (outIndex == last) {
                // The high-byte constructor with 0 maps each byte to a character from 0 to 255,
                // and the result is interned.
                return new String(out, 0).intern();
            }
            position++;
            current = current + table[position] + 2;
        }
    }
}
