/*
 * Provisions token firmware from a downloaded file and removes it again. loadTokenFirmware reads
 * the file as JSON, base64-decodes a zipped payload into the app's files directory, extracts it,
 * moves vtapta.bin into a folder named after the serial, loads the token through
 * ConfigurationManager and has the OTP or PKI interface process header.enc with the aPin. Success
 * logs the serial checks, deletes temporary files and records the token. Failure calls
 * cleanUpFiles(false, ...), whose removeTokenFirmware unloads the token, deletes its folder and
 * strips it from the stored list and defaults. cleanUpFiles reads the download path that
 * loadTokenFirmware stores, so it must run after it.
 */
package com.caldefen.android.vtap;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.JsonReader;

import com.caldefen.android.vguard.VGException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import vkey.android.pki.pkiTAInterface;
import vkey.android.vos.VosWrapper;
import vkey.android.vtap.LoadTaWrapper;
import vkey.android.vtap.vtapTAInterface;

public class ProvisioningManager {
    /**
     * Holds the same array as ChecksumTables.checksumChars, not a copy. validateCheckSum indexes
     * it with the weighted sum modulo 53, so only indexes 0 to 52 are ever read.
     */
    private static final char[] checksumChars;

    /**
     * Indexed directly by character code in validateCheckSum, so every character that reaches the
     * sum must have a code below this array's length.
     */
    private static final int[] checksumWeights;

    static {
        checksumChars = ChecksumTables.checksumChars;
        checksumWeights = ChecksumTables.checksumWeights;
    }

    /**
     * Used for the files directory, for SharedPreferences and for every singleton lookup in this
     * class.
     */
    public Context context;

    private DebugLogger logger;

    /**
     * Supplies and releases the VM handle that manifest processing needs.
     */
    private LoadTaWrapper taLoader;

    /**
     * This class only reads this serial, in tokenSerialFormatIntegrityCheck, where a null, empty
     * or non-10-character value is logged as not received.
     */
    public String ackTokenSerial;

    /**
     * Set by loadTokenFirmware and read by cleanUpFiles, which builds a File from it. cleanUpFiles
     * must therefore not run before a path is stored, because new File with a null path throws
     * NullPointerException.
     */
    public String downloadFilePath;

    /**
     * Creates the shared DebugLogger on first use. Every construction points the logger's static
     * VosWrapper at this context's instance, so the most recently built ProvisioningManager
     * decides which one the logger uses.
     */
    public ProvisioningManager(Context context) {
        this.context = context;
        if (DebugLogger.instance == null) {
            DebugLogger.instance = new DebugLogger();
        }
        DebugLogger.vosWrapper = VosWrapper.getInstance(context);
        this.logger = DebugLogger.instance;
        taLoader = LoadTaWrapper.getInstance(context);
    }

    /**
     * Deletes a directory's contents depth-first and returns false if any child could not be
     * deleted. A plain file or a missing path gives a null listing, so nothing is deleted and the
     * result is true. The directory itself is deleted last, but that deletion is not counted in
     * the result.
     */
    private static boolean deleteRecursively(File file) {

        boolean deleted = true;

        File[] contents = file.listFiles();

        if (contents != null) {

            for (File f : contents) {
                if (f.isDirectory()) {
                    // The non-short-circuit & keeps the recursion running after an earlier
                    // failure, so as much as possible is still deleted.
                    deleted = deleted & deleteRecursively(f);
                }
                // Runs for directories too, after their contents are gone; deleting a directory
                // fails while it still has children.
                if (!f.delete()) {

                    deleted = false;
                }
            }
            if (file.exists()) file.delete();
        }

        return deleted;
    }

    /**
     * Checks the character classes of a PKI serial. Length is not checked here;
     * tokenSerialFormatIntegrityCheck requires 10 characters before calling.
     */
    public static boolean isPkiSerialFormat(String tokenSerial) {
        if (VTapUtils.isNullOrEmpty(tokenSerial)) {
            return false;
        }

        char[] chars = tokenSerial.toCharArray();
        // Rejects a first character that lowercasing would change, such as an uppercase letter.
        if (chars[0] != tokenSerial.toLowerCase().toCharArray()[0]) {
            return false;
        }

        char secondChar = tokenSerial.charAt(1);
        //Remove 1st and 2nd chars
        char[] nineDigitSerial = tokenSerial.substring(2).toCharArray();

        // The lowercase set leaves out l, so a serial starting with l fails.
        if ("abcdefghijkmnopqrstuvwxyz".indexOf(chars[0]) < 0) {
            return false;
        }

        // The second character comes from the digit-and-uppercase set, whose digits leave out 0,
        // 1, 5 and 8.
        if ("234679ACDEFGHJKLMNPQRTUVWXYZ".indexOf(secondChar) < 0) {
            return false;
        }

        // Covers the third character onward, eight characters for a 10-character serial, each of
        // which must come from the shorter set.
        for (char c : nineDigitSerial) {
            if ("234679ACDEF".indexOf(c) < 0) {
                return false;
            }
        }
        return true;

    }

    /**
     * Splits the stored comma-separated list and logs it to both loggers. The result is null, not
     * an empty array, when nothing is stored.
     */
    public final String[] getAllProvisionedTokens() {
        String[] tokenList = null;
        String tokens = new SecureStorage(context).get("tokens");
        if (tokens != null) {
            tokenList = tokens.split(",");
        }
        DiagnosticLogger.getInstance(context).log("getAllProvisionedTokens : tokenList:" + Arrays.toString(tokenList), true);
        DebugLogger.log("ProvisioningManager     ", "Provision", "getAllProvisionedTokens : tokenList:" + Arrays.toString(tokenList), true);
        return tokenList;
    }

    /**
     * Runs the same checks as isPkiSerialFormat, except that the first character must be unchanged
     * by uppercasing and must come from the same set as the second.
     */
    public static boolean isOtpSerialFormat(String tokenSerial) {
        if (VTapUtils.isNullOrEmpty(tokenSerial)) {
            return false;
        }

        char[] chars = tokenSerial.toCharArray();
        if (chars[0] != tokenSerial.toUpperCase().toCharArray()[0]) {
            return false;
        }

        char secondChar = tokenSerial.charAt(1);
        //Remove 1st and 2nd chars
        char[] nineDigitSerial = tokenSerial.substring(2).toCharArray();

        // Unlike the PKI check, the first character here is drawn from the same set as the second.
        if ("234679ACDEFGHJKLMNPQRTUVWXYZ".indexOf(chars[0]) < 0) {
            return false;
        }

        if ("234679ACDEFGHJKLMNPQRTUVWXYZ".indexOf(secondChar) < 0) {
            return false;
        }

        for (char c : nineDigitSerial) {
            if ("234679ACDEF".indexOf(c) < 0) {
                return false;
            }
        }
        return true;

    }

    public final boolean validateCheckSum(final ArrayList extractedContent) {
        boolean checkSumValidationResult = false;
        // Accepts only a list of exactly two non-null entries, serial first and aPin second. Both
        // are cast to String, so any other element type throws ClassCastException.
        if (extractedContent != null && !extractedContent.isEmpty() && extractedContent.size() == 2 && extractedContent.get(0) != null && extractedContent.get(1) != null) {
            String tokenSerial = ((String) extractedContent.get(0)).trim();
            String aPin = ((String) extractedContent.get(1)).trim();

            // The serial must be 10 characters after trimming and the aPin one of four lengths;
            // anything else leaves the result false.
            if (!tokenSerial.isEmpty() && tokenSerial.length() == 10) {
                if (!aPin.isEmpty() && (aPin.length() == 16 || aPin.length() == 46 || aPin.length() == 128 || aPin.length() == 160)) {
                    // The checksum covers the serial and the aPin without its last char, which is the check character
                    int remainingBytesLength = aPin.length();
                    // Every accepted length takes the same concatenation. With a 16-character
                    // aPin, for example, the checked string is 10 + 15 = 25 characters.
                    switch (remainingBytesLength) {
                        case 16:
                            tokenSerial = tokenSerial + aPin.substring(0, aPin.length() - 1);
                            break;
                        case 46:
                            tokenSerial = tokenSerial + aPin.substring(0, aPin.length() - 1);
                            break;
                        case 128:
                            tokenSerial = tokenSerial + aPin.substring(0, aPin.length() - 1);
                            break;
                        case 160:
                            tokenSerial = tokenSerial + aPin.substring(0, aPin.length() - 1);
                            break;
                    }

                    char[] tokenSerialApindChars = tokenSerial.toCharArray();
                    int checksumCalculation = 0;
                    for (char c : tokenSerialApindChars) {
                        // Any character from this set makes the whole check fail at once, before
                        // the sum is finished and without reaching the log below.
                        if ("lBIOS1580".indexOf(c) >= 0) {
                            return false;
                        }
                        checksumCalculation = checksumCalculation + checksumWeights[c];
                    }

                    // Worked example: a weighted sum of 120 gives 120 % 53 = 14, so the aPin's
                    // last character must equal checksumChars[14].
                    int checksumModulus = checksumCalculation % 53;
                    // Guards the index in case the sum is negative or the table has fewer than 53
                    // entries; outside that range the result stays false.
                    if (checksumModulus >= 0 && checksumModulus < checksumChars.length) {
                        checkSumValidationResult = checksumChars[checksumModulus] == aPin.charAt(aPin.length() - 1);
                    }
                }
            }

        }
        DebugLogger.log("ProvisioningManager     ", "Provision", "validateCheckSum: " + checkSumValidationResult, true);
        return checkSumValidationResult;
    }

    /**
     * Deletes the temporary files of a provisioning attempt: the file at downloadFilePath, then
     * download, header.enc and zip in the files directory. With false, removeTokenFirmware first
     * unloads the token and removes its folder, list entry and defaults.
     */
    public void cleanUpFiles(final boolean isAciDownloadFilesParseSuccess, final String tokenSerial) {

        if (!isAciDownloadFilesParseSuccess) {
            removeTokenFirmware(tokenSerial);
        }
        File downloadFile = new File(downloadFilePath);
        if (downloadFile.exists()) {
            boolean downloadFileDeletionResult = downloadFile.delete();
            DiagnosticLogger.getInstance(context).log("cleanUpFiles : Path sent to loadTokenFirmware API: downloadFileDeletionResult:" + downloadFileDeletionResult, true);
            DebugLogger.log("ProvisioningManager     ", "Provision", "cleanUpFiles - Path sent to loadTokenFirmware API: downloadFileDeletionResult: " + downloadFileDeletionResult, true);
        }
        // A fixed second location, deleted whether or not it matches downloadFilePath.
        downloadFile = new File(context.getFilesDir(), File.separator + "download");
        if (downloadFile.exists()) {
            boolean downloadFileDeletionResult = downloadFile.delete();
            DiagnosticLogger.getInstance(context).log("cleanUpFiles : downloadFileDeletionResult:" + downloadFileDeletionResult, true);
            DebugLogger.log("ProvisioningManager     ", "Provision", "cleanUpFiles - downloadFileDeletionResult: " + downloadFileDeletionResult, false);
        }

        File manifestFile = new File(context.getFilesDir(), "header.enc");
        if (manifestFile.exists()) {
            boolean manifestDeletionResult = manifestFile.delete();
            DiagnosticLogger.getInstance(context).log("cleanUpFiles : manifestDeletionResult:" + manifestDeletionResult, true);
            DebugLogger.log("ProvisioningManager     ", "Provision", "cleanUpFiles - manifestDeletionResult: " + manifestDeletionResult, false);
        }

        File zipFile = new File(context.getFilesDir(), "zip");
        if (zipFile.exists()) {
            boolean zipFileDeletionResult = zipFile.delete();
            DiagnosticLogger.getInstance(context).log("cleanUpFiles : zipFileDeletionResult:" + zipFileDeletionResult, true);
            DebugLogger.log("ProvisioningManager     ", "Provision", "cleanUpFiles - zipFileDeletionResult: " + zipFileDeletionResult, false);
        }


    }


    /**
     * Returns the fingerprint as hex when the native call yields exactly 32 bytes. Any other
     * length is read as a little-endian error code and returned as its decimal string, and a null
     * result returns null.
     */
    public final String getDeviceFingerprintHash() {

        String result;
        byte[] dfpHash = VosWrapper.getInstance(context).getDeviceFingerprintHashWithError();
        if (dfpHash != null) {
            if (dfpHash.length != 32) {
                // For example, the bytes 0A 00 00 00 read as 10, so the result is the string 10.
                int errorCode = ByteBuffer.wrap(dfpHash).order(ByteOrder.LITTLE_ENDIAN).getInt();
                result = String.valueOf(errorCode);

                DiagnosticLogger.getInstance(context).log(" *** getDFPHash Error:" + result, true);
                DebugLogger.logError("ProvisioningManager     ", "Misc     ", "getDFPHash - *** Error:" + result, true);

            } else {
                result = VTapUtils.bytesToHex(dfpHash);

            }

        } else {
            result = null;
        }

        return result;
    }

    /**
     * Runs three checks and only logs their outcomes: format by token type, the checksum of serial
     * plus aPin, and equality with ackTokenSerial. Nothing here changes state or stops
     * provisioning.
     */
    private void tokenSerialFormatIntegrityCheck(String tokenSerial, String aPin) {
        if (!VTapUtils.isNullOrEmpty(tokenSerial) && tokenSerial.length() == 10) {
            // A type that is neither OTP nor PKI skips the format check but still gets the
            // checksum and acknowledgement checks.
            if (VTapManager.getInstance(context).getTokenType(tokenSerial) == VTapInterface.TokenType.OTP) {
                boolean taTokenSerialIsOtpFormatCheck = isOtpSerialFormat(tokenSerial);
                DiagnosticLogger.getInstance(context).log("1. tokenSerialFormatIntegrityCheck : TA Token Serial Format Check : TTUUUUUUUU: " + taTokenSerialIsOtpFormatCheck, true);
                DebugLogger.log("ProvisioningManager     ", "Provision", "1. tokenSerialFormatIntegrityCheck : TA Token Serial Format Check : TTUUUUUUUU: " + taTokenSerialIsOtpFormatCheck, true);
            }else if (VTapManager.getInstance(context).getTokenType(tokenSerial) == VTapInterface.TokenType.PKI){
                boolean taTokenSerialIsPkiFormatCheck = isPkiSerialFormat(tokenSerial);
                DiagnosticLogger.getInstance(context).log("1. tokenSerialFormatIntegrityCheck : TA Token Serial Format Check : FTUUUUUUUU: " + taTokenSerialIsPkiFormatCheck, true);
                DebugLogger.log("ProvisioningManager     ", "Provision", "1. tokenSerialFormatIntegrityCheck : TA Token Serial Format Check : FTUUUUUUUU: " + taTokenSerialIsPkiFormatCheck, true);
            }

            ArrayList<String> tokenSerialAndPinForCheckSumValidationList = new ArrayList<String>();
            tokenSerialAndPinForCheckSumValidationList.add(tokenSerial);
            tokenSerialAndPinForCheckSumValidationList.add(aPin);
            boolean validateCheckSum = validateCheckSum(tokenSerialAndPinForCheckSumValidationList);
            DiagnosticLogger.getInstance(context).log("2. tokenSerialFormatIntegrityCheck : CheckSum Validation : " + validateCheckSum, true);
            DebugLogger.log("ProvisioningManager     ", "Provision", "2. tokenSerialFormatIntegrityCheck : CheckSum Validation : " + validateCheckSum, true);

            // An ackTokenSerial that is null, empty or not 10 characters counts as not received,
            // and no comparison is made.
            if (VTapUtils.isNullOrEmpty(ackTokenSerial) || ackTokenSerial.length() != 10) {
                DiagnosticLogger.getInstance(context).log("3. tokenSerialFormatIntegrityCheck : TokenSerial not received in getLoadAckTokenFirmware API", true);
                DebugLogger.log("ProvisioningManager     ", "Provision", "3. tokenSerialFormatIntegrityCheck : TokenSerial not received in getLoadAckTokenFirmware API", true);

            } else {
                // compareTo returns 0 only for an exact, case-sensitive match.
                if (ackTokenSerial.compareTo(tokenSerial) != 0) {
                    DiagnosticLogger.getInstance(context).log("3. tokenSerialFormatIntegrityCheck : TA TokenSerial not equal to TokenSerial received in getLoadAckTokenFirmware API", true);
                    DebugLogger.log("ProvisioningManager     ", "Provision", "3. tokenSerialFormatIntegrityCheck : TA TokenSerial not equal to TokenSerial received in getLoadAckTokenFirmware API", true);
                } else {
                    DiagnosticLogger.getInstance(context).log("3. tokenSerialFormatIntegrityCheck : TA TokenSerial equal to TokenSerial received in getLoadAckTokenFirmware API", true);
                    DebugLogger.log("ProvisioningManager     ", "Provision", "3. tokenSerialFormatIntegrityCheck : TA TokenSerial equal to TokenSerial received in getLoadAckTokenFirmware API", true);

                }
            }

        } else {
            DiagnosticLogger.getInstance(context).log(" *** tokenSerialFormatIntegrityCheck : Invalid tokenSerial: " + tokenSerial, true);
            DebugLogger.log("ProvisioningManager     ", "Provision", " *** tokenSerialFormatIntegrityCheck : Invalid tokenSerial: " + tokenSerial, true);

        }
    }

    /**
     * Returns 41011 when an argument is null or empty, and 40608 when the serial is already listed
     * or provisioning succeeds. It returns 40611 on an I/O error or a non-positive loadToken
     * result, 40609 when extraction or the move fails, and 40610 when the manifest is not
     * processed. Every failure after argument checking calls cleanUpFiles(false, ...), which also
     * removes the token's firmware.
     */
    public final int loadTokenFirmware(final String tokenSerial, final String aPin, final String downloadFilePathArg) {

        if (VTapUtils.isNullOrEmpty(tokenSerial) || VTapUtils.isNullOrEmpty(aPin) || VTapUtils.isNullOrEmpty(downloadFilePathArg)) {
            return 41011;
        }
        // Stored before any cleanup can run, because cleanUpFiles deletes the file at this path.
        downloadFilePath = downloadFilePathArg;
        DiagnosticLogger.getInstance(context).log("loadTokenFirmware tokenSerial:" + tokenSerial + " aPin:****" + " downloadFilePath:" + downloadFilePath, true);
        DebugLogger.log("ProvisioningManager     ", "Provision", "loadTokenFirmware - tokenSerial: " + tokenSerial + " aPin: ****" + " downloadFilePath: " + downloadFilePath, true);

        SecureStorage secureStorage = new SecureStorage(context);
        String[] tokenArr = null;
        String tokenListStr = secureStorage.get("tokens");
        if (tokenListStr != null) {
            tokenArr = tokenListStr.split(",");
        }
        if (tokenArr != null) {
            List<String> tokenList = Arrays.asList(tokenArr);
            // An exact serial match in the stored list reloads the existing token and deletes only
            // the temporary files. The new download is not processed, and the result is the same
            // code as a fresh success.
            if (tokenList.contains(tokenSerial)) {
                DiagnosticLogger.getInstance(context).log("getLoadAckTokenFirmware : Token already provisioned:" + tokenSerial, true);
                DebugLogger.log("ProvisioningManager     ", "Provision", "loadTokenFirmware - Token already provisioned:" + tokenSerial, true);
                int loadTokenResult = ConfigurationManager.getInstance(context).loadToken(tokenSerial);
                cleanUpFiles(true, tokenSerial);
                DiagnosticLogger.getInstance(context).log("loadTokenFirmware : loadTokenResult:" + loadTokenResult, true);
                DebugLogger.log("ProvisioningManager     ", "Provision", "loadTokenFirmware - loadTokenResult: " + loadTokenResult, true);

                return 40608;
            }
        }
        // The download is read as one JSON object whose keys are matched case-insensitively. Every
        // value entry is appended in order and all other keys are skipped. I/O errors, including a
        // missing file, are caught below and return 40611.
        try (JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(downloadFilePathArg)))) {

            DiagnosticLogger.getInstance(context).log("loadTokenFirmware : Json Reader Created", true);
            StringBuilder jsonValueStrBuilder = new StringBuilder();
            String mimeType = null;
            reader.beginObject();
            while (reader.hasNext()) {

                String jsonName = reader.nextName();
                if ("mimeType".equalsIgnoreCase(jsonName)) {
                    mimeType = reader.nextString();
                } else if ("value".equalsIgnoreCase(jsonName)) {
                    jsonValueStrBuilder.append(reader.nextString());
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            DiagnosticLogger.getInstance(context).log("loadTokenFirmware : Json Content Read:" + mimeType, true);
            DebugLogger.log("ProvisioningManager     ", "Provision", "loadTokenFirmware - Json Content Read: " + mimeType, true);
            // Only a JSON_Zip payload with a non-empty value is written. Otherwise nothing is
            // written, and the extraction step below still runs on whatever files/zip holds.
            if (!VTapUtils.isNullOrEmpty(mimeType) && "JSON_Zip".equalsIgnoreCase(mimeType) && !jsonValueStrBuilder.toString().isEmpty()) {
                byte[] decoded = Base64.decode(jsonValueStrBuilder.toString(), Base64.DEFAULT);
                DiagnosticLogger.getInstance(context).log("loadTokenFirmware : Base 64 Decoded", true);
                DebugLogger.log("ProvisioningManager     ", "Provision", "loadTokenFirmware - Base 64 Decoded", true);
                // FileOutputStream creates or truncates the file, so in either branch the decoded
                // payload replaces any earlier zip.
                File localzip = new File(context.getFilesDir(), "zip");
                if (localzip.exists()) {
                    localzip.delete();
                } else {
                    localzip.createNewFile();
                }
                try (FileOutputStream fileOutputStream = new FileOutputStream(localzip)) {
                    fileOutputStream.write(decoded);
                }
                DiagnosticLogger.getInstance(context).log("loadTokenFirmware : Zip File Created", true);
            }
        } catch (IOException ioe) {
            DiagnosticLogger.getInstance(context).log("loadTokenFirmware : IOException:" + ioe.getMessage(), true);
            DebugLogger.logError("ProvisioningManager     ", "Provision", "loadTokenFirmware - IOException:" + ioe.getMessage(), true);
            cleanUpFiles(false, tokenSerial);
            return 40611;
        }

        // Extracts into the files directory root, the same directory that is passed to moveFile
        // below along with vtapta.bin.
        String destination = context.getFilesDir() + "/";
        String zipFile = new File(context.getFilesDir(), "zip").getAbsolutePath();
        boolean unzipResult = new ZipExtractor(context, zipFile, destination).extract();
        DiagnosticLogger.getInstance(context).log("loadTokenFirmware : Unzip Token Firmware :" + unzipResult, true);
        DebugLogger.log("ProvisioningManager     ", "Provision", "loadTokenFirmware - Unzip Token Firmware :" + unzipResult, true);
        if (!unzipResult) {
            cleanUpFiles(false, tokenSerial);
            return 40609;
        }

        // Each token gets its own folder named by its serial, the same folder that
        // removeTokenFirmware deletes.
        String tokenFolderPath = destination + tokenSerial + "/";
        boolean moveFileResult = VTapUtils.moveFile(destination, "vtapta.bin", tokenFolderPath);
        DiagnosticLogger.getInstance(context).log("Moved file to " + tokenFolderPath + " ,moveFileResult:" + moveFileResult, true);
        DebugLogger.log("ProvisioningManager     ", "Provision", "loadTokenFirmware - Moved file to " + tokenFolderPath + " ,moveFileResult:" + moveFileResult, true);
        if (!moveFileResult) {
            cleanUpFiles(false, tokenSerial);
            return 40609;
        }
        // A positive result means the token loaded; zero or a negative value takes the final
        // branch and returns 40611.
        int loadTokenResult = ConfigurationManager.getInstance(context).loadToken(tokenSerial);
        DiagnosticLogger.getInstance(context).log("loadTokenFirmware : loadTokenResult:" + loadTokenResult, true);
        DebugLogger.log("ProvisioningManager     ", "Provision", "loadTokenFirmware - loadTokenResult: " + loadTokenResult, true);

        if (loadTokenResult > 0) {
            int processManifestResult;
            boolean manifestProcessed;

            // A handle of 0 means none is available. Manifest processing is then skipped and
            // counted as a failure, and there is nothing to release.
            long vmHandle = this.taLoader.getVmHandle();
            if (vmHandle != 0) {
                File headerFile = new File(context.getFilesDir().getAbsolutePath() + File.separator + "header.enc");
                // Both interfaces get the aPin, its length and the absolute path of header.enc. A
                // token of any other type yields 0, which the switch treats as a failure.
                if (VTapManager.getInstance(context).getTokenType(tokenSerial) == VTapInterface.TokenType.OTP) {
                    processManifestResult = vtapTAInterface.getInstance(context).processManifest(vmHandle, aPin, aPin.length(), headerFile.getAbsolutePath());
                    DiagnosticLogger.getInstance(context).log("vTapProcessManifest :" + processManifestResult, true);
                    DebugLogger.log("ProvisioningManager     ", "Misc     ", "vTapProcessManifest: " + processManifestResult, true);
                } else if (VTapManager.getInstance(context).getTokenType(tokenSerial) == VTapInterface.TokenType.PKI) {
                    processManifestResult = pkiTAInterface.getInstance(context).pkiProcessManifest(vmHandle, aPin, aPin.length(), headerFile.getAbsolutePath());
                    DiagnosticLogger.getInstance(context).log("vTapProcessManifest :" + processManifestResult, true);
                    DebugLogger.log("ProvisioningManager     ", "Misc     ", "vTapProcessManifest: " + processManifestResult, true);
                } else {
                    processManifestResult = 0;
                }

                // Only 30000 counts as processed. The listed negative codes are logged by name,
                // and any other value fails without a specific message.
                switch (processManifestResult) {
                    case 30000:

                        manifestProcessed = true;
                        break;
                    case -30201:

                        DiagnosticLogger.getInstance(context).log("Process Manifest Result: VTAP_TA_INVALID_FILE_NAME : " + processManifestResult, true);
                        DebugLogger.logError("ProvisioningManager     ", "Misc     ", "vTapProcessManifest: VTAP_TA_INVALID_FILE_NAME", true);
                        manifestProcessed = false;
                        break;
                    case -30202:

                        DiagnosticLogger.getInstance(context).log("Process Manifest Result: VTAP_TA_ERR_OPEN_HEADER_FILE : " + processManifestResult, true);
                        DebugLogger.logError("ProvisioningManager     ", "Misc     ", "vTapProcessManifest: VTAP_TA_ERR_OPEN_HEADER_FILE", true);
                        manifestProcessed = false;
                        break;
                    case -30203:

                        DiagnosticLogger.getInstance(context).log("Process Manifest Result: VTAP_TA_INCORRECT_HEADER_LEN : " + processManifestResult, true);
                        DebugLogger.logError("ProvisioningManager     ", "Misc     ", "vTapProcessManifest: VTAP_TA_INCORRECT_HEADER_LEN", true);
                        manifestProcessed = false;
                        break;
                    case -30204:

                        DiagnosticLogger.getInstance(context).log("Process Manifest Result: VTAP_TA_ERR_READ_TOKEN_MANIFEST : " + processManifestResult, true);
                        DebugLogger.logError("ProvisioningManager     ", "Misc     ", "vTapProcessManifest: VTAP_TA_ERR_READ_TOKEN_MANIFEST", true);
                        manifestProcessed = false;
                        break;
                    case -30205:

                        DiagnosticLogger.getInstance(context).log("Process Manifest Result: VTAP_TA_INCORRECT_TOKEN_MANIFEST : " + processManifestResult, true);
                        DebugLogger.logError("ProvisioningManager     ", "Misc     ", "vTapProcessManifest: VTAP_TA_INCORRECT_TOKEN_MANIFEST", true);
                        manifestProcessed = false;
                        break;
                    case -30206:
                        DiagnosticLogger.getInstance(context).log("Process Manifest Result: VTAP_TA_INCORRECT_APIN_LEN : " + processManifestResult, true);
                        DebugLogger.logError("ProvisioningManager     ", "Misc     ", "vTapProcessManifest: VTAP_TA_INCORRECT_APIN_LEN", true);
                        manifestProcessed = false;
                        break;
                    case -30301:
                        DiagnosticLogger.getInstance(context).log("Process Manifest Result: VTAP_TA_FAILED_SHA1_CALC : " + processManifestResult, true);
                        DebugLogger.logError("ProvisioningManager     ", "Misc     ", "vTapProcessManifest: VTAP_TA_FAILED_SHA1_CALC", true);
                        manifestProcessed = false;
                        break;
                    default:
                        manifestProcessed = false;
                        break;
                }
                // Released after every result, processed or not, and before the files are cleaned
                // up.
                this.taLoader.releaseVmHandle();
            } else {
                DiagnosticLogger.getInstance(context).log(" *** vTapProcessManifest : Invalid vmHandle: " + vmHandle, true);
                DebugLogger.logError("ProvisioningManager     ", "Misc     ", "vTapProcessManifest: *** Invalid vmHandle: " + vmHandle, true);

                manifestProcessed = false;
            }

            DiagnosticLogger.getInstance(context).log("loadTokenFirmware : processManifestResult:" + manifestProcessed, true);
            DebugLogger.log("ProvisioningManager     ", "Provision", "loadTokenFirmware - processManifestResult: " + manifestProcessed, true);

            // The device check runs whatever the manifest outcome. Only a result of 40302 sends
            // device information, with 2 after success and 3 after failure.
            final DeviceChecker deviceChecker = new DeviceChecker(context);
            final int deviceCheckResult = deviceChecker.check();
            if (manifestProcessed) {
                // Runs before cleanUpFiles; it only logs, so it cannot turn a success into a
                // failure.
                tokenSerialFormatIntegrityCheck(tokenSerial, aPin);
                // true keeps the token's folder and list entry and deletes only the temporary
                // files, including header.enc now that the manifest has been read.
                cleanUpFiles(true, tokenSerial);
                try {
                    // A storage failure here is reported but does not stop the method from
                    // returning success.
                    secureStorage.storage.put("PROVISIONING_STATUS", "true");
                } catch (VGException e) {
                    secureStorage.reportError("PUT", e);
                }
                ConfigurationManager.getInstance(context).addTokenToPref(tokenSerial);
                if (deviceCheckResult == 40302) {
                    int result = new DeviceChecker(context).checkWithDefault("greylist", 2);
                    DiagnosticLogger.getInstance(context).log("loadTokenFirmware : Provisioning Success Send Device Info:" + result, true);
                    DebugLogger.log("ProvisioningManager     ", "Provision", "loadTokenFirmware - Provisioning Success Send Device Info: " + result, true);
                }
                return 40608;
            } else {
                if (deviceCheckResult == 40302) {
                    int result = new DeviceChecker(context).checkWithDefault("greylist", 3);
                    DiagnosticLogger.getInstance(context).log("loadTokenFirmware : Provisioning Failed Send Device Info:" + result, true);
                    DebugLogger.log("ProvisioningManager     ", "Provision", "loadTokenFirmware - Provisioning Failed Send Device Info: " + result, true);
                }
                // false also runs removeTokenFirmware, which undoes the load and deletes the
                // extracted firmware.
                cleanUpFiles(false, tokenSerial);
                return 40610;
            }
        } else {
            cleanUpFiles(false, tokenSerial);
            return 40611;
        }
    }

    /**
     * Unloads the token, deletes its folder, then removes it from the stored list and from the OTP
     * and PKI defaults. Returns 40618 when deleteRecursively reports success, which includes a
     * folder that does not exist, and 40619 otherwise. Storage errors are reported but do not
     * change the result.
     */
    public final int removeTokenFirmware(final String tokenSerial) {
        int unloadTARes = ConfigurationManager.getInstance(context).unLoadTA(tokenSerial);
        DiagnosticLogger.getInstance(context).log("removeTokenFirmware : unloading already loaded token:" + unloadTARes, true);
        DebugLogger.log("ProvisioningManager     ", "Misc     ", "removeTokenFirmware - unloading already loaded token: " + unloadTARes, true);

        String folder = context.getFilesDir().toString() + "/" + tokenSerial + "/";
        File fileToBeDeleted = new File(folder);
        boolean deleteFileResult = deleteRecursively(fileToBeDeleted);
        DiagnosticLogger.getInstance(context).log("removeTokenFirmware : Folder Deletion result:" + deleteFileResult, true);
        DebugLogger.log("ProvisioningManager     ", "Misc     ", "removeTokenFirmware - Folder Deletion result: " + deleteFileResult, true);
        int removeTokenFirmwareRes = deleteFileResult ? 40618 : 40619;
        SecureStorage secureStorage = new SecureStorage(context);
        String tokenArrStr = secureStorage.get("tokens");
        if (tokenArrStr != null) {
            // Removes the serial wherever it sits. For A,B,C and B, the first replace gives A,C;
            // for C, the second gives A,B; for a lone A, the third leaves an empty string.
            String newTokenList = tokenArrStr.replace(tokenSerial + ",", "").replace("," + tokenSerial, "").replace(tokenSerial, "");
            // Removing the last token deletes the list key and sets the provisioning status to
            // false in both secure storage and the VTAP_SETTINGS preferences.
            if (newTokenList.equals("")) {
                try {
                    secureStorage.storage.remove("tokens");
                } catch (VGException e) {
                    secureStorage.reportError("REMOVE", e);
                }
                try {
                    secureStorage.storage.put("PROVISIONING_STATUS", "false");
                } catch (VGException e) {
                    secureStorage.reportError("PUT", e);
                }
                DiagnosticLogger.getInstance(context).log("removeTokenFirmware : provisioning status set to false", true);
                DebugLogger.log("ProvisioningManager     ", "Misc     ", "removeTokenFirmware: provisioning status set to false", true);
                SharedPreferences sharedPreferences = context.getSharedPreferences("VTAP_SETTINGS", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("PROVISIONING_STATUS", false);
                // apply writes to disk asynchronously, while the in-memory preferences change at
                // once.
                editor.apply();

            } else {
                try {
                    secureStorage.storage.put("tokens", newTokenList);
                } catch (VGException e) {
                    secureStorage.reportError("PUT", e);
                }
            }
        }
        /*Check if the removed token is the default OTP Token and clear it*/
        String defaultOTPToken = secureStorage.get("defaultOTPToken");
        // The default is cleared by storing null under the key rather than by removing the key.
        if (defaultOTPToken != null) {
            if (defaultOTPToken.equals(tokenSerial)) {
                try {
                    secureStorage.storage.put("defaultOTPToken", null);
                } catch (VGException e) {
                    secureStorage.reportError("PUT", e);
                }
                DiagnosticLogger.getInstance(context).log("removeTokenFirmware : default OTP Token set to null", true);
                DebugLogger.log("ProvisioningManager     ", "Misc     ", "removeTokenFirmware - default OTP Token set to null: ", true);
            }
        }
        /*Check if the removed token is the default PKI Token and clear it*/
        String defaultPKIToken = secureStorage.get("defaultPKIToken");
        // Cleared the same way as the OTP default, so a serial can be cleared from both if it
        // matches both.
        if (defaultPKIToken != null) {
            if (defaultPKIToken.equals(tokenSerial)) {
                try {
                    secureStorage.storage.put("defaultPKIToken", null);
                } catch (VGException e) {
                    secureStorage.reportError("PUT", e);
                }
                DiagnosticLogger.getInstance(context).log("removeTokenFirmware : default PKI Token set to null", true);
                DebugLogger.log("ProvisioningManager     ", "Misc     ", "removeTokenFirmware - default PKI Token set to null: ", true);
            }
        }

        DebugLogger.log("ProvisioningManager     ", "Misc     ", "removeTokenFirmware: " + removeTokenFirmwareRes, true);
        return removeTokenFirmwareRes;
    }

    /**
     * A token the server did not acknowledge is not kept: its firmware, list entry and defaults go.
     */
    public final void updateTokenState(boolean acknowledged, String tokenSerial) {
        // An acknowledged token is left as loadTokenFirmware recorded it.
        if (!acknowledged) {
            removeTokenFirmware(tokenSerial);
        }
    }
}
