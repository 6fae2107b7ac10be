/*
 * Decides whether the device looks rooted by running eight independent probes and reporting one
 * ThreatInfo if any of them succeeds. The constructor fixes four path lists, merging optional
 * ConfigLists entries with built-in defaults. collect first records an entry in the shared
 * DatabaseHandler and then runs every probe: file and directory checks on those lists, a native
 * su-file check, a Utility package lookup and three external commands whose output is scanned.
 * Every command, path, marker and the JSON result comes from decode over encodedTable, so the
 * static arrays depend on encodedTable being initialised first.
 */
package com.caldefen.android;

import android.content.Context;

import com.caldefen.android.internal.vguard.cache.DatabaseHandler;
import com.caldefen.android.internal.vguard.engine.NativeThreatsChecker;
import com.caldefen.android.internal.vguard.util.Utility;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

public final class RootCheck implements ThreatCollector {

    /**
     * Holds the running deltas that decode reads from fixed positions. Inserting or removing a
     * value shifts every string read from later positions, and it also changes indexed arguments
     * used throughout this class, such as encodedTable[61].
     */
    private static final byte[] encodedTable = {79, -109, -12, -23, 68, 6, -6, 1, -15, 8, -62, 73, -22, 7, 5, -63, 3, 53, -3, 19,
            -19, -50, 68, 2, 52, -2, 2, 5, -3, -54, 68, 2, 6, -65, 57, 2, 11, -12, 13, -19, -52, 58, 13, -2, -8, 14,
            -21, 3, -57, 63, -12, 6, 2, 10, -8, 12, -2, -63, 75, -20, 7, 0, 3, 8, -18, 14, -69, 69, 2, 68, 6, -6, 1,
            -15, 8, -62, 51, 7, 5, -63, 68, 2, 54, 15, -17, 80, -15, 19, -12, -72, 73, 10, -83, 77, 2, 6, -7, 6, -15,
            -1, -68, 87, -14, 11, -12, -72, 82, 5, -87, 80, -11, 13, -5, -4, 10, 0, -10, 6, -1, 5, -82, -1, 2, 6, -7, 6,
            -34, 19, -4, 3, 1, 13, -56, 53, -3, 19, -19, -50, 61, 3, -12, -2, 11, -61, 51, 7, 5, -63, 68, -17, 7, 5,
            -63, 68, 6, -6, 1, -15, 8, -62, 73, -22, 7, 5, 34, -5, -11, 13, -31, 2, -18, 37, -3, -2, 8, 5, -3, -2, 8,
            -24, 34, -48, 51, -15, 10, 1, -1, -71, -12, 83, 2, -85, 70, 9, 6, -7, -10, -54, 0, 16, -71, 53, 5, -7, 8, 5,
            -8, 3, 9, -13, -55, 69, 2, -5, -11, 13, 1, 2, 68, 6, -6, 1, -15, 8, -62, 50, 15, 0, -65, 54, 16, -71, 53, 5,
            -7, 8, 5, -8, 3, 9, -13, -56, 70, 2, -5, -11, 13, 1, 2, -72, 4, -3, 51, 15, -5, -16, -2, 13, -78, 76, -7,
            17, -17, 7, -76, 17, 9, -26, 51, 34, -5, -11, 13, -31, 2, -18, 37, -3, -2, 8, -27, -17, 51, 34, -5, -11, 13,
            -31, 2, -53, 67, 5, -3, -2, 8, -75, 68, 17, -3, -17, 19, -11, 6, -1, -51, -27, 53, 1, 17, -71, 68, 2, 12,
            -2, -63, 64, 1, 4, -11, 13, -15, 9, 6, -71, 51, 13, -10, 14, -3, -6, -5, -54, 69, 2, -71, 55, 7, -3, 11,
            -15, -3, 4, 8, 2, -1, 5, 2, -59, 51, 2, 6, -7, 6, -58, 51, -12, 18, 1, -15, 13, 12, -2, -63, 70, -12, 1, 9,
            -14, 12, -15, 17, 2, 5, -75, 69, 2, -5, -11, 13, 3, -2, -14, 13, 68, 6, -6, 1, -15, 8, -62, 51, 7, 5, -63,
            68, 6, -6, 1, -15, 8, -62, 68, -15, -53, 73, -22, 7, 5, -63, 68, 2, 68, 6, -6, 1, -15, 8, -62, 73, -22, 7,
            5, -63, 68, 2, 68, 6, -6, 1, -15, 8, -62, 51, 7, 5, 2, 6, -7, 6, 68, 6, -6, 1, -15, 8, -62, 51, 7, 5, -63,
            -1, 55, 19, -4, -69, 68, 2, 68, 6, -6, 1, -15, 8, -62, 51, 7, 5, -63, 72, -15, 1, -6, 5, 68, -17, 7, 5, 68,
            6, -6, 1, -15, 8, -62, 51, 7, 5, -63, 55, -5, 8, 3, 7, -18, 5, -1, -54, -8, -55, 73, -18, 4, 10, -11, 13,
            -71, 61, -6, 13, -4, -9, 7, 7, 2, 68, 6, -6, 1, -15, 8, -62, 70, -2, -1, -67, 72, -18, -56, 65, -9, 0, -1,
            -55, 69, -3, 0, 5, -69, 68, 2, 68, 6, -6, 1, -15, 8, -62, 68, -15, -53, 73, -22, 7, 5, -63, 5, -3, -2, 8,
            -37, 41, 3, -32, 29, 0, 5, -38, 19, 19, -11, 13, -17, -56, 5, 53, -3, 19, -19, -50, 61, 3, -12, -2, 11, -61,
            51, 7, 5, -63, 68, 2, 68, 2, 6, -65, 57, 2, 11, -12, 13, -19, -52, 72, 0, -20, -48, -2, 6, -6, -2, 63, -12,
            6, 2, 10, -8, -7, 18, -47, 29, 4, 8, 2, -1, -27, 34, -3, 4, 8, 2, -1, 5, 2, 68, 6, -6, 1, -15, 8, -62, 51,
            7, 5, -63, 55, -5, 8, 3, 7, -18, 5, -1, -54, 68, 2, 71, -17, 9, -10, 11, 3, -67, 51, 7, 5, 2, -27, 68, 6,
            -6, 1, -15, 8, -62, 51, 7, 5, -63, -1, 55, 19, -4, -69, 12, -2, -63, 64, 1, 4, -11, 13, -15, 9, 6, -71, 51,
            13, -10, 14, -3, -6, -5, -54, 69, 2, 53, -3, 19, -19, -50, 61, 3, -12, -2, 11, -61, 53, -3, 19, -19, -50,
            61, 3, -12, -2, 11, -61, 73, -22, 7, 5, -63, 12, -2, -63, 70, -5, 1, -6, 5, -7, 6, 9, -2, -71, 63, -12, 6,
            2, 10, -8, 62, -12, 6, 2, 10, -8, -60, 65, -8, 0, 62, -12, 6, 2, 10, -8, 68, 2, -70, 51, 7, 5, -63, 68, 2,
            53, -3, 19, -19, -50, 61, 3, -12, -2, 11, -61, 73, -22, 7, 5, -63, 68, 2, 68, -17, 7, 5, -63, 68, 2, 68, 6,
            -6, 1, -15, 8, -62, 70, -2, -1, -67, 72, -18, -56, 65, -9, 0, -1, -55, 69, -3, 0, 5, -69, 53, -3, 19, -19,
            -50, 61, 3, -12, -2, 11, -61, 68, 2, 68, 6, -6, 1, -15, 8, -62, 68, -17, 7, 5, 53, -3, 19, -19, -50, 50, 15,
            0, -65, 54, 16, -71, 53, 5, -7, 8, 5, -8, 3, 9, -13, -56, 70, 2, -5, -11, 13, 1, 2, -72, 4, -3, 51, 15, -5,
            12, -2, -63, 61, 4, 6, -2, -11, 1, 2, -7, 17, -1, 0, -19, -51, 69, 2, -5, -11, 13, 3, -2, -14, 13, 68, 6,
            -6, 1, -15, 8};

    /**
     * This is not final, yet it is read in decode index arithmetic: keyBase << 1 is 474, so decode
     * starts at encodedTable[435]. It is declared before the static arrays below, so it already
     * holds 237 when their initialisers run.
     */
    private static int keyBase = 237;

    private final Context context;

    private final ConfigLists config;

    private final NativeThreatsChecker nativeChecker;

    /**
     * These four lists are set only in the constructor and read by collect. suFilePathList goes to
     * Utility.hasAny, binaryFileList to anyFileExists, suPathList to hasSuPath and
     * hasSuFilesNative, and dirPathList to hasNonEmptyDir.
     */
    private String[] suFilePathList;

    private String[] binaryFileList;

    private String[] suPathList;

    private String[] dirPathList;

    public RootCheck(Context context, ConfigLists config, NativeThreatsChecker nativeChecker) {
        this.context = context;
        this.nativeChecker = nativeChecker;
        this.config = config;
        // Without ConfigLists the built-in arrays are shared directly. With it, a null or empty
        // configured list also falls back to the defaults, as mergeLists shows.
        if (config != null) {
            this.suFilePathList = mergeLists(config.packageNames, suFilePaths);
            this.binaryFileList = mergeLists(config.binaryPaths, binaryFilePaths);
            this.suPathList = mergeLists(config.suPaths, suPaths);
            this.dirPathList = mergeLists(config.dirPaths, dirPaths);
            return;
        }
        this.suFilePathList = suFilePaths;
        this.binaryFileList = binaryFilePaths;
        this.suPathList = suPaths;
        this.dirPathList = dirPaths;
    }

    /**
     * Returns defaults unchanged when configured is null or empty. Otherwise it returns the union
     * from unionSets, which drops nulls and duplicates and keeps no order, so configured {a, null}
     * with defaults {a, b} gives the two-element array {a, b} in hash order.
     */
    private String[] mergeLists(String[] configured, String[] defaults) {
        if (configured != null && configured.length > 0) {
            Set union = unionSets(configured, defaults);
            defaults = (String[]) union.toArray(new String[union.size()]);
        }
        return defaults;
    }

    /**
     * configured must be non-null, which mergeLists guarantees; defaults may be null.
     */
    private static HashSet unionSets(String[] configured, String[] defaults) {
        HashSet hashSet = new HashSet();
        for (String str : configured) {
            if (str != null) {
                hashSet.add(str);
            }
        }
        if (defaults != null) {
            for (String str : defaults) {
                if (str != null) {
                    hashSet.add(str);
                }
            }
        }
        return hashSet;
    }

    /**
     * Returns true only if the built command starts and prints at least one line. A failed start,
     * an empty first read or any Exception while reading gives false, and once the process has
     * started, finally destroys it on every path. The second command element is the same string
     * that hasSuPath and hasSuFilesNative append as a suffix.
     */
    private static boolean canExecuteSu() {
        Process process;
        try {
            Runtime runtime = Runtime.getRuntime();
            String[] command = {decode(452, encodedTable[199], encodedTable[4]), decode(244, encodedTable[7], encodedTable[61])};
            process = runtime.exec(command);
        } catch (IOException e) {
            return false;
        }
        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            try {
                line = bufferedReader.readLine();
            } catch (Throwable error) {
                try {
                    bufferedReader.close();
                } catch (Throwable closeError) {
                    error.addSuppressed(closeError);
                }
                throw error;
            }
            if (line != null) {
                bufferedReader.close();
                return true;
            }
            bufferedReader.close();
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            process.destroy();
        }
    }

    /**
     * Runs only with a nativeChecker and a non-empty suPathList. The same built suffix is appended
     * to each path, and the resulting array with its length goes to checkForSuFilesNative, whose
     * answer is returned as is.
     */
    private boolean hasSuFilesNative() {
        boolean result = false;
        if (this.nativeChecker != null && this.suPathList != null && this.suPathList.length > 0) {
            String decodeSus = decode(244, encodedTable[7], encodedTable[61]);

            int susPaths = this.suPathList.length;
            String[] arr = new String[susPaths];
            for (int i = 0; i < susPaths; i++) {
                StringBuilder sb = new StringBuilder();
                sb.append(this.suPathList[i]);
                sb.append(decodeSus);
                arr[i] = sb.toString();
            }
            if (susPaths > 0) {
                result = this.nativeChecker.checkForSuFilesNative(arr, susPaths);
            }
        }
        return result;
    }

    /**
     * Runs one built command and splits the first Scanner token of its output by a built
     * separator. If exec throws, an empty array is returned. If the output has no token, next
     * throws, the catch leaves output as the empty string, and split yields one empty string,
     * which hasRiskyPackage skips because it has fewer than four fields.
     */
    private static String[] runCommandOutput() {
        Process process;
        InputStream inputStream;
        try {
            process = Runtime.getRuntime().exec(decode(keyBase << 1, encodedTable[250], encodedTable[5]));
            inputStream = process.getInputStream();
        } catch (IOException e) {
            process = null;
            inputStream = null;
        }

        if (inputStream == null) {
            return new String[0];
        }
        String output = "";

        try (Scanner scanner = new Scanner(inputStream)) {
            output = scanner.useDelimiter(decode(243, encodedTable[7], -encodedTable[3])).next();
        } catch (Exception e) {
        } finally {
            // The process is destroyed after reading whether or not the scan succeeded, and
            // leaving the try also closes the Scanner and its stream.
            process.destroy();
        }

        if (output != null) {
            byte separatorKey = encodedTable[61];
            return output.split(decode(877, separatorKey, separatorKey | 0x69));
        }
        return new String[0];
    }

    @Override // com.caldefen.android.ThreatCollector
    public final List collect() {
        String cacheKey = GuardState.cacheKey;
        String entryValue = decode(654, 25, encodedTable[61]);
        DatabaseHandler databaseHandler = GuardState.databaseHandler;
        // Stores a built value under GuardState.cacheKey before any probe runs; this is skipped
        // when the shared handler or the key is null.
        if (databaseHandler != null && cacheKey != null && entryValue != null) {
            databaseHandler.put(cacheKey, entryValue, true);
        }
        List infoList = new ArrayList<>();

        // All eight probes are evaluated into locals before the combined test, so each call runs
        // every command and file check even when an earlier probe has already found something.
        boolean hasSuFile = anyFileExists(this.binaryFileList);
        boolean hasSuProcess = hasSuspiciousProcess();
        boolean hasSuFilePath = Utility.hasAny(this.context, Arrays.asList(this.suFilePathList));
        boolean hasSuPath = hasSuPath(this.suPathList);
        boolean canSu = canExecuteSu();
        boolean hasSuNative = hasSuFilesNative();
        boolean hasNonEmpty = hasNonEmptyDir(this.dirPathList);
        boolean hasRisk = hasRiskyPackage(riskyPackages);

        // At most one ThreatInfo is added however many probes fire, and it is parsed from a JSON
        // string built by decode.
        if (hasSuFile || hasSuProcess || hasSuFilePath || hasSuPath || canSu || hasSuNative || hasNonEmpty || hasRisk) {
            infoList.add(ThreatInfo.parseFromJson(decode(745, encodedTable[36], -encodedTable[562])));
        }
        return infoList;
    }

    /**
     * Starts a built command, skips its first output line and returns true at the first later line
     * that contains either of two built markers. An IOException from starting it yields false, and
     * the process is destroyed once scanning ends.
     */
    private static boolean hasSuspiciousProcess() {
        boolean found = false;
        try {
            ProcessBuilder processBuilder = new ProcessBuilder(decode(893, encodedTable[7], encodedTable[16]));
            Process process = processBuilder.start();
            DataInputStream dataInputStream = new DataInputStream(process.getInputStream());

            try (Scanner scanner = new Scanner(dataInputStream)) {
                // The first line is a header and is skipped.
                scanner.nextLine();
                while (scanner.hasNext()) {
                    String nextLine = scanner.nextLine();
                    if (nextLine.contains(decode(283, encodedTable[13], encodedTable[83]))) {
                        found = true;
                        break;
                    } else if (nextLine.contains(decode(569, -encodedTable[59], encodedTable[83]))) {
                        found = true;
                        break;
                    }
                }
            } finally {
                process.destroy();
            }
        } catch (IOException e) {
        }
        return found;
    }

    // The result is set when any line with at least four fields names one of the given packages
    // and carries the expected flag.
    private boolean hasRiskyPackage(String[] packageNames) {
        boolean result = false;
        lines:
        for (String line : runCommandOutput()) {
            if (line != null) {
                String[] fields = line.split(decode(654, encodedTable[61], encodedTable[189]));
                if (fields.length >= 4) {
                    // result becomes true for each line with four or more fields and is reset to
                    // false below, unless a package and flag match first breaks out of the
                    // labelled loop. After the loop it is therefore true only for a match; a
                    // listed name without the flag leaves it false and scanning goes on.
                    result = true;

                    String nameText = fields[1];
                    String flagsText = fields[3];
                    // Field 1 is the name, compared case-insensitively with each package name, and
                    // field 3 holds the flags.
                    if (nameText != null && flagsText != null && packageNames != null) {
                        for (String packageName : packageNames) {
                            if (nameText.equalsIgnoreCase(packageName)) {
                                // The fourth field is split again into flags. A listed package
                                // carrying the expected flag ends the scan, which skips
                                // the reset below.
                                String[] flags = flagsText.split(decode(keyBase << 1, encodedTable[61], encodedTable[655]));
                                for (String flag : flags) {
                                    if (flag.equalsIgnoreCase(decode(336, encodedTable[7], encodedTable[7]))) {
                                        break lines;
                                    }
                                }
                            }
                        }
                    }
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Returns true when any path is an existing directory that lists at least one entry. A null
     * listFiles result counts as empty, and the loop checks every path instead of stopping early.
     */
    private static boolean hasNonEmptyDir(String[] paths) {
        File[] listFiles;

        boolean nonEmpty = false;
        if (paths != null) {
            for (String path : paths) {
                File dir = new File(path);
                if (dir.exists() && dir.isDirectory() && (listFiles = new File(path).listFiles()) != null && listFiles.length > 0) {
                    nonEmpty = true;
                }
            }
        }

        return nonEmpty;
    }

    /**
     * Appends the same built suffix to each path and returns true at the first resulting file that
     * exists; a null list yields false.
     */
    private static boolean hasSuPath(String[] paths) {
        String suffix = decode(244, encodedTable[7], encodedTable[61]);
        if (paths != null) {
            boolean found = false;
            for (String path : paths) {
                String baseName = path + suffix;
                if (new File(baseName).exists()) {
                    found = true;
                    break;
                }
            }
            return found;
        }
        return false;
    }

    /**
     * Returns true at the first path that exists; a null or empty list yields false.
     */
    private static boolean anyFileExists(String[] paths) {
        if (paths != null) {
            for (String path : paths) {
                if (new File(path).exists()) {
                    return true;
                }
            }
        }

        return false;
    }

    // Rebuilds an obfuscated string from the running deltas stored in encodedTable.
    private static String decode(int rk, int bit, int check) {
        byte[] keyArr = new byte[bit + 1];
        int c = 115 - check;
        int j = 909 - rk;
        int i = 0;
        while (true) {
            keyArr[i] = (byte) c;
            i++;
            if (i == keyArr.length) {
                return new String(keyArr, 0).intern();
            }
            c += encodedTable[j];
            j++;
        }
    }

    /**
     * These arrays are built by decode during class initialisation, which works because
     * encodedTable and keyBase are declared earlier in the class. They serve as defaults that the
     * constructor may merge with ConfigLists entries.
     */
    private static final String[] suFilePaths = {decode(226, -encodedTable[12], encodedTable[199]), decode(597, encodedTable[563] - 1, encodedTable[199]),
            decode(710, encodedTable[19], encodedTable[45]), decode(25, 25, encodedTable[199]), decode(549, -encodedTable[3], encodedTable[199]),
            decode(854, encodedTable[45], encodedTable[199]), decode(177, encodedTable[19], encodedTable[199]), decode(877, -encodedTable[3], encodedTable[53]),
            decode(316, -encodedTable[3], encodedTable[53]), decode(412, encodedTable[261], encodedTable[5])};
    /**
     * Some rk arguments are themselves table entries, such as -encodedTable[757], so they also
     * move if the table changes.
     */
    private static final String[] binaryFilePaths = {decode(-encodedTable[757], encodedTable[164] + 1, encodedTable[4]), decode(691, encodedTable[171], encodedTable[4])};
    /**
     * Every entry passes encodedTable[4] as check, so every entry gets the same first byte.
     * keyBase & 0x3de is 204, so the first entry reads from encodedTable[705].
     */
    private static final String[] suPaths = {decode(keyBase & 0x3de, encodedTable[36], encodedTable[4]), decode(776, encodedTable[83], encodedTable[4]),
            decode(keyBase & 0x3d3, encodedTable[199], encodedTable[4]), decode(761, encodedTable[14], encodedTable[4]), decode(526, encodedTable[36], encodedTable[4]),
            decode(keyBase + 5, encodedTable[199], encodedTable[4]), decode(432, -encodedTable[59], encodedTable[4]), decode(369, encodedTable[83], encodedTable[4]),
            decode(keyBase & 0x17e, -encodedTable[179], encodedTable[4]), decode(905, encodedTable[55], encodedTable[4]), decode(158, encodedTable[53], encodedTable[4]),
            decode(885, encodedTable[9], encodedTable[4]), decode(335, encodedTable[261], encodedTable[4]), decode(encodedTable[189] + 1, encodedTable[38], encodedTable[4]),
            decode(keyBase & 0x397, encodedTable[356], encodedTable[4]), decode(892, encodedTable[13], encodedTable[4]), decode(276, -encodedTable[12], encodedTable[4]),
            decode(470, encodedTable[356], encodedTable[4]), decode(142, encodedTable[193], encodedTable[4]), decode(115, encodedTable[13], encodedTable[4]),
            decode(603, encodedTable[5], encodedTable[4]), decode(498, encodedTable[45], encodedTable[4]), decode(395, -encodedTable[267], encodedTable[4]),
            decode(515, encodedTable[261], encodedTable[4]), decode(840, encodedTable[38], encodedTable[4])};
    private static final String[] dirPaths = {decode(318, encodedTable[23], encodedTable[4]), decode(148, encodedTable[5], encodedTable[4])};
    /**
     * collect passes these names to hasRiskyPackage, which compares field 1 of each command output
     * line against them.
     */
    private static final String[] riskyPackages = {decode(encodedTable[61], encodedTable[5], encodedTable[4]), decode(484, encodedTable[53], encodedTable[4]),
            decode(encodedTable[655], encodedTable[36], encodedTable[4]), decode(756, encodedTable[36], encodedTable[4]), decode(254, encodedTable[53], encodedTable[4]),
            decode(436, encodedTable[250], encodedTable[4]), decode(827, encodedTable[16], encodedTable[4])};
}
