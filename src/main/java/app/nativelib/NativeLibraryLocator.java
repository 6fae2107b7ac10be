/*
 * Finds native libraries packed inside the app's own APKs. getApkPaths supplies the base APK
 * followed by any split APKs. findLibraryEntry opens each one and returns the first
 * lib/<abi>/<library> entry that exists. listAbiDirs scans every entry of every APK to report
 * which ABI folders hold the library. Unreadable APKs are skipped, not reported.
 */
package app.nativelib;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import app.util.TextUtil;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class NativeLibraryLocator implements NativeLibraryPort {

    /**
     * Returns null when no APK holds the library under any given ABI. On success the returned
     * entry holds a still-open ZipFile, which the caller then owns and must close.
     */
    @Override
    public final LibraryEntry findLibraryEntry(Context context, String[] supportedAbis, String requestedLibrary,
                                            ExtractionLogger extractionLogger) {
        String[] apkPaths = getApkPaths(context);
        for (String apkPath : apkPaths) {
            ZipFile apk = null;
            int countOpenZipErrors = 0;
            // Opening is tried up to five times per APK. If every try throws, apk stays null and
            // this APK is skipped.
            while (countOpenZipErrors < 5) {
                countOpenZipErrors++;
                try {
                    apk = new ZipFile(new File(apkPath), ZipFile.OPEN_READ);
                    break;
                } catch (IOException ignored) {
                }
            }
            if (apk == null) {
                continue;
            }

            // Scan all ABIs, repeated up to five times
            int countFindZipEntryErrors = 0;
            while (countFindZipEntryErrors < 5) {
                countFindZipEntryErrors++;
                // ABIs are tried in the order given, so earlier ones win. For example, with
                // {"arm64-v8a", "armeabi-v7a"} and "libfoo.so", "lib/arm64-v8a/libfoo.so" is
                // checked first.
                for (String abi : supportedAbis) {
                    String zipPath = TextUtil.startBuilder("lib").append(File.separatorChar).append(abi)
                            .append(File.separatorChar).append(requestedLibrary).toString();
                    extractionLogger.log("Looking for %s in APK %s...", zipPath, apkPath);
                    ZipEntry entry = apk.getEntry(zipPath);
                    if (entry != null) {
                        return new LibraryEntry(apk, entry);
                    }
                }
            }

            // Closed only when nothing matched. A matching APK stays open inside the returned
            // entry.
            try {
                apk.close();
            } catch (IOException ignored) {
            }
        }

        return null;
    }

    /** Return all ABI directories that contain the given library. */
    public final String[] listAbiDirs(Context context, String library) {
        // Builds lib/([^/]*)/<library>, so group 1 captures one folder name. For example, the
        // entry "lib/x86/libfoo.so" yields "x86".
        String regex = TextUtil.startBuilder("lib").append(File.separatorChar).append("([^\\")
                .append(File.separatorChar).append("]*)").append(File.separatorChar).append(library)
                .toString();
        Pattern pattern = Pattern.compile(regex);
        // The set merges duplicates when several APKs carry the same ABI folder. The order of the
        // returned array is therefore unspecified.
        HashSet<String> abis = new HashSet<>();
        for (String apkPath : getApkPaths(context)) {
            ZipFile apk;
            try {
                apk = new ZipFile(new File(apkPath), ZipFile.OPEN_READ);
            } catch (IOException e) {
                continue;
            }
            Enumeration<? extends ZipEntry> zipEntries = apk.entries();
            while (zipEntries.hasMoreElements()) {
                ZipEntry zipEntry = zipEntries.nextElement();
                Matcher matcher = pattern.matcher(zipEntry.getName());
                if (matcher.matches()) {
                    abis.add(matcher.group(1));
                }
            }
            try {
                apk.close();
            } catch (IOException ignored) {
            }
        }
        return abis.toArray(new String[abis.size()]);
    }

    /** Get paths of all APKs associated with the given context, including split APKs. */
    public final String[] getApkPaths(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        String[] splitPaths = applicationInfo.splitSourceDirs;
        // A null or empty split list means only the base APK applies.
        if (splitPaths == null || splitPaths.length == 0) {
            // Launches/installs not using split APKs
            return new String[]{applicationInfo.sourceDir};
        }

        // The base APK goes first, then the splits in their given order. With two splits the
        // result has three paths.
        String[] apkPaths = new String[splitPaths.length + 1];
        apkPaths[0] = applicationInfo.sourceDir;
        System.arraycopy(splitPaths, 0, apkPaths, 1, splitPaths.length);
        return apkPaths;
    }

    /**
     * Pairs an open APK with the matching entry inside it. Both fields are public and mutable.
     */
    public static class LibraryEntry {

        public LibraryEntry(ZipFile zipFile, ZipEntry zipEntry) {
            this.zipFile = zipFile;
            this.zipEntry = zipEntry;
        }

        public ZipFile zipFile;
        public ZipEntry zipEntry;
    }
}
