/*
 * Decides, for a requested file name, whether the copy in the app's private files directory is
 * used as it is or replaced from the bundled assets, and dispatches the matching read or copy task
 * so the result arrives through a FileIOListener. verifyFile runs checkFile through a TaskRunner
 * and blocks on its latch until checkFile has dispatched work or failed, then rethrows any
 * captured failure. Version checks read either a 12-byte base64 header or a whole EncryptedPacket
 * from both copies. The class also deletes files, checks free storage, and builds names and
 * messages from a shared byte table through decodeString.
 */
package com.caldefen.android;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.StatFs;

import com.caldefen.android.internal.vguard.util.Utility;
import com.caldefen.android.vguard.VGException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public final class FileVerifier {

    public final Context context;

    public FileVerifier(Context context) {
        this.context = context;
    }

    /**
     * Reads the first 12 bytes of the stored file and parses them as a version; an IOException
     * leaves the result as the empty string. One read may return fewer than 12 bytes, and the rest
     * of the array then stays zero.
     */
    private String getAppAssetVersion(String fileName) {
        InputStream packageStream = null;
        String version = "";

        try {
            packageStream = context.openFileInput(fileName);

            byte[] packageBytes = new byte[12];
            packageStream.read(packageBytes);
            version = parseVersion(packageBytes);

        } catch (IOException e) {
        } finally {
            if (packageStream != null) try {
                packageStream.close();
            } catch (IOException e) {
            }
        }

        return version;
    }

    /**
     * Same 12-byte version read as getAppAssetVersion, but taken from the bundled asset of the
     * same name.
     */
    private String getSdkAssetVersion(String fileName) {
        AssetManager assets = context.getAssets();
        InputStream packageStream = null;
        String version = "";

        try {
            packageStream = assets.open(fileName);

            byte[] packageBytes = new byte[12];
            packageStream.read(packageBytes);

            version = parseVersion(packageBytes);

        } catch (IOException e) {
        } finally {
            if (packageStream != null) try {
                packageStream.close();
            } catch (IOException e) {
            }
        }

        return version;
    }

    /**
     * Loads the whole stored file as an EncryptedPacket. Any IOException, including
     * FileNotFoundException for a missing file, is wrapped in VGException, and the stream is
     * closed in finally even when parsing fails.
     */
    private EncryptedPacket loadCachedPackage(String fileName) throws VGException {
        EncryptedPacket encryptedPacket;

        try {
            InputStream packageStream = context.openFileInput(fileName);

            try {
                byte[] raw = readAllBytes(packageStream);
                encryptedPacket = new EncryptedPacket(raw);
            } finally {
                packageStream.close();
            }
        } catch (IOException e) {
            throw new VGException(e);
        }

        return encryptedPacket;
    }

    /**
     * Same as loadCachedPackage, but reads the bundled asset instead.
     */
    private EncryptedPacket loadDefaultPackage(String fileName) throws VGException {
        AssetManager assets = context.getAssets();
        EncryptedPacket encryptedPacket;

        try {
            InputStream packageStream = assets.open(fileName);

            try {
                byte[] raw = readAllBytes(packageStream);
                encryptedPacket = new EncryptedPacket(raw);
            } finally {
                packageStream.close();
            }
        } catch (IOException e) {
            throw new VGException(e);
        }

        return encryptedPacket;
    }

    public final void verifyFile(String fileName, FileIOListener listener) throws VGException {
        // The one-element array lets the lambda running on the TaskRunner hand a failure back to
        // this thread.
        VGException[] exception = new VGException[]{null};
        TaskRunner taskRunner = new TaskRunner();

        taskRunner.execute(() -> checkFile(fileName, listener, taskRunner, exception));

        try {
            // Blocks until checkFile counts the latch down, which it does after dispatching work
            // on success and in its catch on failure; file contents are delivered through the
            // listener, not returned here.
            taskRunner.initLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restoring the interrupt flag keeps the interruption visible to callers; the method
            // then goes on and may still rethrow a captured failure.
            Thread.currentThread().interrupt();
        }

        if (exception[0] != null)
            throw exception[0];
    }

    private void checkFile(String fileName,
                           FileIOListener listener,
                           TaskRunner taskRunner,
                           VGException[] exception) {
        try {
            // Whether the file already exists in private storage decides between validating it and
            // copying it fresh from the assets.
            boolean fileExists = new File(context.getFilesDir() + File.separator + fileName).exists();
            if (fileExists) {
                // doRead records whether a branch already dispatched a copy; while it stays false,
                // the existing file is read back unchanged.
                boolean doRead = false;

                // For these two names the stored file is compared with the asset by full packet
                // tag and body.
                if (decodeString(encodedStrings[54], encodedStrings[54] | 0x108, 47).equals(fileName) || decodeString(encodedStrings[54], encodedStrings[19], encodedStrings[306]).equals(fileName)) {
                    doRead = updateIfChanged(fileName, listener);
                }

                // For this name only the 12-byte version headers are compared; a later matching
                // branch overwrites the doRead value set by an earlier one.
                if (decodeString(encodedStrings[31], encodedStrings[31] | 0x1E4, (encodedStrings[31] | 0x1E4) & 0x38).equals(fileName)) {
                    doRead = updateIfNewer(fileName, listener);
                }

                // For this name the asset is recopied only when Utility.shouldRefreshAsset reports
                // that a refresh is due.
                if (decodeString(encodedStrings[72], 209, 49).equals(fileName) && Utility.shouldRefreshAsset(context)) {
                    AssetLoadTask assetTask = new AssetLoadTask(context, listener);
                    assetTask.execute(new String[]{fileName});
                    doRead = true;
                }

                // read existing file
                if (!doRead) {
                    FileReadTask fileReadTask = new FileReadTask(context, listener);
                    fileReadTask.execute(new String[]{fileName});
                }
            } else {
                // For a missing file of this name the refresh check still runs, but the copy below
                // happens whatever it answers.
                if (fileName.equals(decodeString(encodedStrings[72], 209, 49))) {
                    Utility.shouldRefreshAsset(context);
                }
                AssetLoadTask assetTask = new AssetLoadTask(context, listener);
                assetTask.execute(new String[]{fileName});
            }

            // release the waiting caller
            taskRunner.initLatch.countDown();
            // The TaskRunner's executor is shut down and cleared once the work is dispatched, so
            // the runner is not used again.
            if (taskRunner.executor != null) {
                taskRunner.executor.shutdown();
                taskRunner.executor = null;
            }
        } catch (Exception e) {
            // Any failure, including one from a version check, is wrapped for verifyFile to
            // rethrow, and the latch is still released so the caller does not wait forever.
            exception[0] = new VGException(e);
            taskRunner.initLatch.countDown();
        }
    }

    /**
     * Copies the asset over the stored file only when the asset's header version is strictly
     * greater than the stored one, and returns true in that case so checkFile skips the plain
     * read.
     */
    private boolean updateIfNewer(String fileName, FileIOListener listener) throws VGException {
        boolean fetchedByAssetLoader = false;
        try {
            // compare the version of the stored file with the bundled asset
            String internalJsonFileVersion = getAppAssetVersion(fileName);
            String cachedJsonFileVersion = getSdkAssetVersion(fileName);

            if (VersionComparator.compareVersions(cachedJsonFileVersion, internalJsonFileVersion) > 0) {
                fetchedByAssetLoader = true;
                AssetLoadTask assetTask = new AssetLoadTask(context, listener);

                assetTask.execute(new String[]{fileName});
                fetchedByAssetLoader = true;
            }

        } catch (Exception e) {
            // Failures are absorbed, leaving the result false so the stored file is read, unless
            // the exception has no message and free space is under 10 MiB; only then is it
            // rethrown as VGException.
            if (e.getMessage() != null || FileVerifier.hasEnoughSpace()) {
                String errorMsg = decodeString(encodedStrings[14], encodedStrings[334] + 1, 28) + e.getMessage() + decodeString(encodedStrings[151], 215, -encodedStrings[140]);
            } else {
                throw new VGException(e);
            }
        }

        return fetchedByAssetLoader;
    }

    /**
     * Copies the asset over the stored file when the asset's packet tag is at least the stored tag
     * and the two bodies differ byte for byte. Example: equal tags with different bodies trigger a
     * copy, while an older asset tag never does.
     */
    private boolean updateIfChanged(String fileName, FileIOListener listener) throws VGException {
        boolean fetchedByAssetLoader = false;
        try {
            // compare the stored file with the bundled asset
            EncryptedPacket internalEncryptedPacket = loadCachedPackage(fileName);
            EncryptedPacket cachedEncryptedPacket = loadDefaultPackage(fileName);

            String savedVer = internalEncryptedPacket.tag;
            String releaseVer = cachedEncryptedPacket.tag;
            byte[] internalEncryptedPacketBody = internalEncryptedPacket.body;
            byte[] cachedEncryptedPacketBody = cachedEncryptedPacket.body;

            if (VersionComparator.compareVersions(releaseVer, savedVer) >= 0) {
                if (!Arrays.equals(internalEncryptedPacketBody, cachedEncryptedPacketBody)) {
                    fetchedByAssetLoader = true;
                    AssetLoadTask assetTask = new AssetLoadTask(context, listener);

                    assetTask.execute(new String[]{fileName});
                    fetchedByAssetLoader = true;
                }
            }
        } catch (VGException e) {
            // A VGException from loading either packet, such as a missing or unreadable file, is
            // absorbed and the method returns false.
            String errorMsg = decodeString(encodedStrings[14], offset - 2, -encodedStrings[251]) + e.getMessage() + decodeString(encodedStrings[151], 215, -encodedStrings[140]);

        } catch (Exception e) {
            // Other failures follow the same rule as in updateIfNewer: they are rethrown only when
            // the message is null and free space is low.
            if (e.getMessage() != null || FileVerifier.hasEnoughSpace()) {
                String errorMsg = decodeString(encodedStrings[14], offset + 298, encodedStrings[38] - 1) + e.getMessage() + decodeString(encodedStrings[151], 215, -encodedStrings[140]);
            } else {
                throw new VGException(e);
            }
        }

        return fetchedByAssetLoader;
    }

    /**
     * Scans the top level of the files directory and deletes each entry whose name matches a
     * table-derived name ignoring case, or starts with one table-derived prefix.
     */
    public final boolean deleteStaleFiles() {
        String rootDir = context.getFilesDir().getAbsolutePath();
        File file = new File(new StringBuilder().append(rootDir).append(File.separator).toString());
        // listFiles returns null when the directory cannot be listed; nothing is deleted then, and
        // the method returns true.
        File[] fileList = file.listFiles();
        boolean deleted = true;

        if (fileList != null) {
            for (File currentFile : fileList) {
                boolean matchFound = false;
                String currentFileName = currentFile.getName();

                byte leadByte = encodedStrings[0];
                matchFound = currentFileName.equalsIgnoreCase(decodeString(leadByte, leadByte | 0x219, 47))
                    || currentFileName.equalsIgnoreCase(decodeString(encodedStrings[0], encodedStrings[0] | 0x240, 47))
                    || currentFileName.startsWith(decodeString(encodedStrings[0], 149, encodedStrings[37]))
                    || currentFileName.equalsIgnoreCase(decodeString(encodedStrings[0], encodedStrings[68], offset & 0xB8))
                    || currentFileName.equalsIgnoreCase(decodeString(encodedStrings[19], encodedStrings[19] | 0x12B, offset & 0xB8))
                    || currentFileName.equalsIgnoreCase(decodeString(-encodedStrings[197], 215, -encodedStrings[1]));
                if (matchFound) {
                    try {
                        if (currentFile.exists()) {
                            // deleted is overwritten on each attempt, so the return value reflects
                            // only the last matching file, and it stays true when nothing matched.
                            deleted = currentFile.delete();
                        }
                    } catch (SecurityException e) {
                        String errorMsg = decodeString(49, 153, encodedStrings[19]) + e;
                        deleted = false;
                    }
                }
            }
        }
        return deleted;
    }

    /**
     * Base64-decodes the header and reads the first four decoded bytes as numbers, joined by a
     * separator taken from the table.
     */
    private static String parseVersion(byte[] dataContentBytes) {
        ByteBuffer versionBuffer = ByteBuffer.wrap(CryptoUtil.base64Decode(dataContentBytes));
        versionBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // Masking with 0xFF turns each signed byte into 0 to 255, so a stored byte of -1 prints as
        // 255.
        int major = versionBuffer.get() & 0xFF;
        int minor = versionBuffer.get() & 0xFF;
        int majorRev = versionBuffer.get() & 0xFF;
        int minorRev = versionBuffer.get() & 0xFF;
        return new StringBuilder().append(major).append(decodeString(encodedStrings[247] + 1, 215, -encodedStrings[140])).append(minor).append(decodeString(encodedStrings[247] + 1, 215, -encodedStrings[140])).append(majorRev).append(decodeString(encodedStrings[247] + 1, 215, -encodedStrings[140])).append(minorRev).toString();
    }

    /**
     * Reads the stream to its end in 1 KB chunks and returns everything read; an empty stream
     * yields an empty array. The caller keeps the stream and must close it.
     */
    static byte[] readAllBytes(InputStream is) throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];

        while (true) {
            int numRead = is.read(buffer, 0, buffer.length);
            if (numRead == -1) {
                break;
            }
            baos.write(buffer, 0, numRead);
        }

        baos.flush();

        return baos.toByteArray();
    }

    public static boolean hasEnoughSpace() {
        // free space on the data partition
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        long blockSizeByte = statFs.getBlockSizeLong();
        long availableBlocks = statFs.getAvailableBlocksLong();
        // Free bytes are block size times available blocks. Example: 4096-byte blocks with 2000
        // available give 8,192,000 bytes, below the 10,485,760-byte (10 MiB) threshold, so the
        // result is false.
        long remainingBytes = blockSizeByte * availableBlocks;
        String currentBlockSizeByte = decodeString(encodedStrings[12] - 1, 306, encodedStrings[38] - 1) + remainingBytes;
        if (remainingBytes < 10485760) {
            decodeString(49, 547, encodedStrings[38] - 1);
            return false;
        }
        return true;
    }

    /**
     * Deletes one file in the private files directory by name. Returns true only when the file
     * existed and File.delete succeeded; it returns false when the file is absent or a
     * SecurityException is raised.
     */
    public final boolean deleteFile(String fileName) {
        File file = new File(new StringBuilder().append(context.getFilesDir()).append(File.separator).append(fileName).toString());
        boolean deleted = false;
        try {
            if (file.exists()) {
                deleted = file.delete();

                String msg = decodeString(offset & 0xBB, 532, offset & 0xB8) + fileName + decodeString(encodedStrings[89], 208, encodedStrings[12]) + deleted;
            }
        } catch (SecurityException e) {
            String msg = decodeString(49, 460, encodedStrings[182]) + fileName + decodeString(-encodedStrings[347], 65, -encodedStrings[75]) + e;
        }
        return deleted;
    }

    /**
     * Mutable static that only feeds arithmetic for decodeString arguments, so changing it changes
     * which table entries are decoded.
     */
    private static int offset = 118;

    // decodes one entry of the encoded string table
    private static String decodeString(int value, int offset, int length) {
        // The parameters are rebased, and the parameter offset hides the static field. Reading
        // starts four entries past offset, the first output byte is 118 minus value, and the
        // output is 56 minus length bytes long, so length must be below 56. Each following byte is
        // the previous one minus the next table entry minus one, wrapping as a byte. Example: a
        // length argument of 47 gives a nine-character string.
        offset += 4;
        value = 118 - value;
        length = 56 - length;
        byte[] _encodedStrings = encodedStrings;
        byte[] bytes = new byte[length];
        int i = length - 1;
        int n = 0;
        while (true) {
            bytes[n] = (byte) (value);
            if (n == i) break;
            value = ((value - _encodedStrings[offset]) - 1);
            offset += 1;
            n += 1;
        }
        // The hibyte constructor maps each byte to a char from 0 to 255, and intern makes repeated
        // decodes return the same String instance.
        return new String(bytes, 0).intern();
    }

    /**
     * decodeString reads runs of bytes from this table, and other code uses single entries as
     * numeric arguments, so editing any byte can change several names and messages at once.
     */
    private static final byte[] encodedStrings = {
        2, -41, 80, 102, 9, 1, -8, 12, -20, -2, 2, 12, 54, -73, 10, -15, -41, 10, -4, 0, 67, -71, -4,
        -10, 4, -11, 21, -18, 12, 68, -87, 16, -14, -2, 9, -7, 0, 51, 25, -88, 13, -4, -1, 75, -79, 8,
        -1, 0, 67, -85, 4, 78, -83, 12, 3, -4, 67, -71, -13, 2, 1, 76, -66, -19, -1, 13, -16, 0, 82,
        -71, -4, -4, 6, 54, 13, -38, -52, 20, -3, -12, -5, 10, -7, 0, 51, 25, 18, -12, 0, 60, -73, 6,
        -5, -4, 13, -4, 67, -71, -4, -10, 4, -11, 21, -18, 12, 68, -70, -14, -1, 2, -4, 81, -68, 1,
        -21, 1, 13, 0, 67, -9, -4, 13, -4, 67, -84, 9, 1, -8, 12, -20, -2, 2, 12, 68, -70, -14, -1,
        2, -4, 81, -55, 14, 1, -52, 20, -3, -12, -5, 10, -7, 0, 77, -9, 18, -12, 0, 11, -52, 20, -3,
        -12, -5, 10, -7, 0, 77, -85, 11, -11, 2, -9, 8, 77, -88, 14, -2, -4, 6, 68, -85, 1, -8, 15,
        -6, 6, 70, -85, 4, 78, -68, -10, 6, 3, -14, 77, -55, 40, -35, -5, 36, 13, -38, -52, 20, -3, -12, -5,
        10, -7, 0, 51, 25, 25, -3, 2, 8, -4, -4, 6, -23, 1, -8, 8, -14, 45, -30, -20, 18, -19, -2,
        4, -4, 12, -69, -12, 9, -15, 82, -79, -2, -6, 83, -70, -20, 14, -11, -2, 71, 11, -84, 17, -22,
        12, -6, 6, 70, -70, -9, 10, -4, 0, 67, -85, 4, 78, -69, -2, -18, 12, 5, -3, 9, 1, -8, 12, -20,
        -2, 2, 12, -34, -18, 12, 5, -3, 68, -71, -4, -10, 4, -11, 21, -18, 12, 68, -87, 16, -14, -2,
        9, -7, 0, 51, 25, 6, -5, 19, 43, -7, -46, 2, -54, 20, -9, -4, 10, -2, -11, 6, 68, -42, -38,
        -7, 14, -14, 3, 12, -12, 75, -46, -25, -9, -3, -4, -8, 88, -52, -23, -18, 20, 42, 25, -43, 82,
        -66, -16, -1, 79, -86, 4, 8, -12, 16, -4, -2, 56, 11, -77, 6, -16, 76, -77, 82, -83, 12, -12,
        3, 10, -3, -3, 68, -81, -3, 2, 8, -4, -4, 6, 68, -88, 13, -12, 11, 71, -70, -9, 10, -4, 0, 67,
        -87, 16, -14, -2, 9, -7, 0, -41, 10, -4, 0, 67, -84, 9, 1, -8, 12, -20, -2, 2, 12, 68, -87, 16,
        -14, -2, 9, -7, 0, 51, 25, -4, 13, -4, 67, -84, 9, 1, -8, 12, -20, -2, 2, 12, 68, -70, -14, -1,
        2, -4, 81, -70, -20, 20, -3, -12, -5, 10, -7, 0, 77, -9, 14, 0, -36, -4, 6, -15, 37, -21,
        -14, 12, -7, 1, -14, -52, 20, -3, -12, -5, 10, -7, 0, 77, -85, 11, -11, 2, -9, 8, 77, -88, 14,
        -2, -4, 6, 68, -85, 1, -8, 15, -6, 6, 70, -85, 4, 78, -68, -10, 6, 3, -14, -8, 4, 79, -4, -10,
        4, -11, 21, -18, 12, -34, -18, 12, 5, -3, 68, -84, 9, 1, -8, 12, -20, -2, 2, 12, 68, -87, 16, -14,
        -2, 9, -7, 0, 51, 25, -34, -8, 6, -16, 14, 0, 67, 1, -4, 1, -2, 69, -73, 6, -5, -10, -2, -5, 2, 12,
        34, -9, -39, -34, 78, -84, 2, 14, -3, -3, 68, -77, 6, -2, -15, 83, -80, 0, 77, -69, -2, -18, 12, 5,
        -3, 59, 1, -4, 1, -2, 69, -62, 5, -21
    };

}
