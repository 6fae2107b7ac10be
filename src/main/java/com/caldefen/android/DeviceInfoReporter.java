/*
 * Collects device and app details, hashes them with SHA-256, and sends them, along with threat
 * lists, to a remote web service, logging each step both to GuardState's database handler and to
 * VosLogger. A single lazily created instance holds appKey and clientId, which feed the app info.
 * Most other state is read from static GuardState fields such as cacheKey (sent as device id),
 * timeout (sent as customer id), token and region. Strings used as keys, messages and algorithm
 * names are rebuilt at run time by decodeString from the class's byte table. A status value in
 * SecurePreferences decides the path: registerDevice and registerApp send only when it is absent
 * or equals a decoded constant, while syncThreats sends a hash check when it is present and
 * differs, and otherwise reports threats directly.
 */
package com.caldefen.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.text.format.Time;

import com.caldefen.android.internal.vguard.cache.DatabaseHandler;
import com.caldefen.android.internal.vguard.secure.preference.SecurePreferences;
import com.caldefen.android.internal.vguard.util.SHAMode;
import com.caldefen.android.internal.vguard.util.Utility;
import com.caldefen.android.internal.vguard.webservice.VTrackWebService;
import com.caldefen.android.vguard.VGException;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import vkey.android.vos.VosWrapper;

public class DeviceInfoReporter {
    /**
     * Holds the singleton created by getInstance; with the constructor private, getInstance is the
     * way to obtain an instance.
     */
    private static DeviceInfoReporter instance;

    // Delta-encoded table from which decodeString rebuilds the class's strings
    private static final byte[] stringTable = {111, 111, 117, 29, 83, -13, 9, -14, -5, 18, -2, -58, 5, -12, -12, 4, 9, -4, -2, -6,
            9, -15, -70, 66, -5, 8, -8, 17, -12, -47, 11, -3, -64, 71, -74, 61, -7, 19, -76, 71, -74, 57, 13, -21, 16,
            -15, -55, 68, -15, 8, -11, -6, 4, 0, 16, -14, -7, 1, -7, 9, 4, -9, 8, -17, 19, 1, -19, -1, 1, 13, -1, -21,
            16, 1, -14, 0, -8, 20, -20, 5, -36, -6, 8, 1, 12, 1, -45, 24, 17, -12, -47, -27, 30, 3, 0, -85, 85, -74, 65,
            3, -58, -27, 78, -2, -28, 15, -3, 12, -44, 43, -3, 2, -5, -8, 14, -16, -70, 3, 5, -12, -12, 4, 9, -4, -2,
            -6, 9, -15, -70, 79, -18, 8, -8, 17, -12, -47, 1, 16, -12, 12, -22, 18, -12, 5, -2, -14, 12, -11, 15, -13,
            9, -14, -5, 18, -2, 5, -12, -12, 4, 9, -4, -2, -6, 9, -15, -70, 66, -5, 20, -6, -14, 2, 2, -8, 17, -12, -22,
            32, -3, -10, 4, -8, -46, 1, -4, -10, 2, 2, -8, -29, 26, -12, -8, -21, 4, 2, 0, 15, -3, 12, -14, 10, -16, 16,
            -14, -37, 46, -1, -40, 36, -9, 8, -35, 33, -12, 0, 6, 5, -12, -12, 4, 9, -4, -2, -6, 9, -15, -70, 47, 30, 3,
            0, -85, 85, -74, 65, 3, -58, -27, 79, -2, 3, 0, -49, 32, 16, -14, -7, 1, -29, 36, -9, 8, -80, 66, -5, 20,
            -6, -14, 2, 2, -8, 17, -12, -22, 32, -3, -10, 4, -8, -46, 1, 16, -12, 12, -22, 18, -12, 5, -2, -7, 10, -12,
            3, -5, 3, 3, -15, 59, -53, 50, -44, -2, 41, 3, -4, -58, 66, -5, 8, -8, 17, -12, -47, 5, -12, -12, 4, 9, -4,
            -2, -6, 9, -15, -70, 79, -2, 3, 0, -85, 85, -74, 65, 3, -58, -27, 79, -2, 3, 0, -34, 17, 8, -11, -17, 19, 9,
            -14, -5, 18, -44, 36, -9, 8, -80, 79, -18, 8, -8, 17, -12, -47, 12, -11, 13, -4, -7, -6, 5, -12, -12, 4, 9,
            -4, -2, -6, 9, -15, -70, 79, -2, 3, 0, -49, 28, 18, -20, -15, 37, -12, -12, -33, 36, -4, -3, 7, -76, 70, -3,
            14, -85, 83, -12, 3, -9, 12, -57, 5, -12, -12, 4, 9, -4, -2, -6, 9, -15, -70, 67, -3, -67, 32, 4, 13, -16,
            12, -51, 84, -6, -13, -4, 18, -16, 13, -58, 5, -12, -12, 4, 9, -4, -2, -6, 9, -15, -70, 81, -14, 10, -16, 7,
            8, -10, 4, -8, -72, 71, -8, 17, -11, 4, -8, -72, 82, 0, 0, -16, -1, -57, -1, -1, 30, 3, 0, -85, 85, -74, 65,
            3, -58, -27, 79, -2, 3, 0, -52, 33, 16, -12, 12, -22, 18, -12, 5, -2, -27, 19, 9, -14, -5, 18, -35, 18, 10,
            -2, 2, 1, -30, -5, 11, -3, -64, 71, -74, 61, -7, 19, -76, 71, -74, 57, 13, -21, 16, -15, -55, 53, -4, 18,
            -20, -3, 19, 5, -12, -12, -5, 3, 4, -4, -3, 7, -13, 19, 1, -19, -1, 1, 13, -1, -21, 16, 1, -14, 0, -8, 20,
            -20, 5, 5, -12, -12, 4, 9, -4, -2, -6, 9, -15, -70, 47, 30, 3, 0, -85, 85, -74, 65, 3, -58, -27, 79, -2, 3,
            0, -49, 28, 18, -20, -15, 37, -12, -12, -33, 36, -4, -3, 7, -21, -5, -52, 65, 12, -12, 20, -54, 28, 18, -20,
            -40, 1, -19, -1, 1, 13, -1, -2, 3, 0, -49, 32, 16, -14, -7, 1, -29, 36, -9, 8, -29, 37, -12, -12, 4, 9, -4,
            -2, 0, 5, -3, -84, 66, -3, 1, 4, -4, -2, -18, 32, -20, 18, 0, -3, -58, 5, -12, -12, 4, 9, -4, -2, -6, 9,
            -15, -70, 79, -18, 20, -6, -14, 2, 2, -8, 17, -12, -22, 32, -3, -10, 4, -8, -46, 5, -12, -12, 4, 9, -4, -2,
            -6, 9, -15, -70, 47, 30, 3, 0, -85, 85, -74, 65, 3, -58, -27, 79, -2, 3, 0, -49, 32, 16, -14, -7, 1, -29,
            36, -9, 8, -80, 79, -18, 20, -6, -14, 2, 2, -8, 17, -12, -22, 32, -3, -10, 4, -8, -46, 2, 8, 0, 0, -41, 20,
            19, -8, -12, 4, -13, 9, -14, -5, 18, 0, 16, -14, -7, 1, -18, 20, 3, -9, 13, 0, -20, 11, 2};
    /**
     * Not final: it is combined by bitwise AND with literals to form some decodeString offsets in
     * syncThreats and postDeviceInfo, so changing it shifts which slice of the table those calls
     * read.
     */
    private static int mask = 205;
    /**
     * Passed to VosLogger as the source on each log call in this class.
     */
    private static final String className = DeviceInfoReporter.class.getSimpleName();
    /**
     * Same string as className, exposed through getTag.
     */
    private static final String tag = DeviceInfoReporter.className;
    /**
     * Copied into the FirmwareInfo JSON of each app record built by createAppInfo. Set it before
     * getAppInfo, registerApp or syncThreats, or the empty default is sent and also enters the app
     * hash.
     */
    public String appKey = "";
    /**
     * Same role as appKey: it goes into the FirmwareInfo JSON and so into the app hash.
     */
    public String clientId = "";

    /**
     * Private so that creation goes through getInstance.
     */
    private DeviceInfoReporter() {
    }

    /**
     * Delegates to the instance's createAppInfo, so appKey and clientId come from the passed
     * instance.
     */
    public static AppInfo2 getAppInfo(DeviceInfoReporter deviceInfoReporter, Context context) {
        return deviceInfoReporter.createAppInfo(context);
    }

    public static String getClassName() {
        return className;
    }

    public static String getTag() {
        return tag;
    }

    /**
     * Serializes freshly built device info to JSON and returns its SHA-256 from Utility.hash. When
     * hashing throws, the empty starting value of payload is returned. Since the info is rebuilt
     * on each call, the hash follows changes to GuardState.cacheKey or the Build values.
     */
    private String hashDeviceInfo() {
        DeviceInfo2 deviceInfo = buildDeviceInfo();
        String ddJson = JsonSerializer.toJson(deviceInfo);
        String payload = "";
        try {
            payload = Utility.hash(ddJson, SHAMode.SHA256);
            return payload;
        } catch (Exception e) {
            e.printStackTrace();
            return payload;
        }
    }

    /**
     * Fills a fresh DeviceInfo2 from Build constants and GuardState. The OS name is a decoded
     * constant and the location is left null. deviceId copies GuardState.cacheKey as it is at call
     * time, so a call made before it is set carries a null id.
     */
    private static DeviceInfo2 buildDeviceInfo() {
        DeviceInfo2 deviceInfo = new DeviceInfo2();
        deviceInfo.architecture = android.os.Build.CPU_ABI;
        byte[] bArr = stringTable;
        deviceInfo.os = decodeString(388, bArr[98], bArr[228] + 1);
        deviceInfo.osVersion = android.os.Build.VERSION.RELEASE;
        deviceInfo.deviceId = GuardState.cacheKey;
        deviceInfo.deviceLocation = null;
        deviceInfo.model = Build.MODEL;
        deviceInfo.type = Build.MANUFACTURER;
        return deviceInfo;
    }

    public static DeviceInfo2 getDeviceInfo(DeviceInfoReporter deviceInfoReporter) {
        return buildDeviceInfo();
    }

    /**
     * Delegates to hashDeviceInfo; an empty result means hashing failed.
     */
    public static String getDeviceHash(DeviceInfoReporter deviceInfoReporter) {
        return deviceInfoReporter.hashDeviceInfo();
    }

    // Hash of the signing certificate of the last signature; null when it cannot be read
    private static String getSignatureHash(Context context) {
        // Stays null when the package has no signatures or the first one fails to parse.
        String signatureHash = null;
        try {
            // Each pass overwrites signatureHash. If a later signature throws, the loop ends and
            // the hash from the earlier one is returned.
            for (Signature signature : context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures) {
                ByteArrayInputStream stream = new ByteArrayInputStream(signature.toByteArray());
                // The signature bytes are parsed as an X.509 certificate by a factory whose type
                // is decoded, then re-encoded with getEncoded, so the digest covers the
                // certificate's DER form.
                byte[] encoded = ((X509Certificate) CertificateFactory.getInstance(decodeString(660, stringTable[41] - 1, -stringTable[416]))
                        .generateCertificate(stream)).getEncoded();
                int start = -stringTable[416];
                // The digest algorithm name is decoded. An unknown name throws
                // NoSuchAlgorithmException, which the catch turns into the current value of
                // signatureHash.
                MessageDigest digest = MessageDigest.getInstance(decodeString(549, start, start - 3));
                digest.reset();
                // Utility.encodeBytes converts the digest to bytes, which are turned into a String
                // with the platform default charset.
                signatureHash = new String(Utility.encodeBytes(digest.digest(encoded)));
            }
        } catch (Exception unused) {
        }
        return signatureHash;
    }

    public static String createDeviceRequest(DeviceInfoReporter deviceInfoReporter, String deviceHash, DeviceInfo2 deviceInfo2) {
        return buildDeviceRequest(deviceHash, deviceInfo2);
    }

    /**
     * Builds the app record: package name, signing certificate hash (possibly null), a decoded
     * version string, empty taOtp, taPki and vtap versions, and a JSON string of FirmwareInfo made
     * from appKey, the processor version from VosWrapper and clientId. It is used both for posting
     * and, through hashAppInfo, for the adHash.
     */
    private AppInfo2 createAppInfo(Context context) {
        AppInfo2 appInfo = new AppInfo2();
        appInfo.appBundleId = context.getPackageName();
        appInfo.appSignatoryHash = getSignatureHash(context);
        appInfo.taOtpVersion = "";
        appInfo.taPkiVersion = "";
        appInfo.vgVersion = decodeString(460, stringTable[77], stringTable[378]);
        appInfo.vtapVersion = "";
        // The processor version is fetched from VosWrapper again on each call.
        appInfo.additionalInfo = JsonSerializer.toJson(new FirmwareInfo(appKey, VosWrapper.getInstance(context).getProcessorVersion(), clientId));
        return appInfo;
    }

    /**
     * Posts an already built AppInfo2 without the status check that registerApp makes.
     */
    public static void postAppInfo(DeviceInfoReporter deviceInfoReporter, boolean sendNow, AppInfo2 appInfo2, Context context) {
        try {
            // sendNow is ignored and the third argument is always true, whereas registerApp passes
            // false. Exceptions are swallowed.
            new VTrackWebService().postAppInfoSynchronous(appInfo2, context, true);
        } catch (Exception unused) {
        }
    }

    /**
     * A false result means postDeviceInfo failed or threw.
     */
    public static boolean sendDeviceInfo(DeviceInfoReporter deviceInfoReporter, boolean force, String requestJson, Context context) {
        // Always passes true, so the stored-value check in postDeviceInfo never suppresses this
        // call; force is ignored.
        return postDeviceInfo(true, requestJson, context);
    }

    /**
     * Same pattern as hashDeviceInfo over a freshly built app record: it returns the empty string
     * when hashing throws. Each call reads the signature and processor version again.
     */
    private String hashAppInfo(Context context) {
        String appJson = JsonSerializer.toJson(createAppInfo(context));
        String payload;
        try {
            payload = Utility.hash(appJson, SHAMode.SHA256);
        } catch (Exception e) {
            e.printStackTrace();
            payload = "";
        }
        return payload;
    }

    /**
     * The method is synchronized and also locks the class inside, so the first caller creates the
     * instance and later callers receive that same one.
     */
    public static synchronized DeviceInfoReporter getInstance() {
        DeviceInfoReporter deviceInfoReporter;
        synchronized (DeviceInfoReporter.class) {
            if (instance == null) {
                instance = new DeviceInfoReporter();
            }
            deviceInfoReporter = instance;
        }
        return deviceInfoReporter;
    }

    /**
     * Logs the previous and new threat hashes. Then, when the hashes differ and newThreats is
     * non-empty, it posts two reports in one call: one with the given type and only the new
     * threats, and one with fullList set to 1 carrying allThreats. Both carry the same hashes,
     * cacheKey as device id and GuardState.timeout as customer id. Any exception, including one
     * from hashing, is swallowed, and nothing is returned to the caller.
     */
    public static void reportThreat(String oldHash, String newHash, int type, List newThreats, List allThreats, Context context) {
        String previousHash = oldHash;
        String currentHash = newHash;
        String deviceId = GuardState.cacheKey;
        // The raw arguments are concatenated here, so a null hash is logged as the text null, not
        // as the substituted empty-string hash.
        String message = decodeString(436, stringTable[4], stringTable[216]) + oldHash + decodeString(443, stringTable[53], stringTable[228]) + newHash;
        DatabaseHandler databaseHandler = GuardState.databaseHandler;
        if (databaseHandler != null && deviceId != null && message != null) {
            databaseHandler.insertLog(deviceId, message, true);
        }
        // Each VosLogger call in this class uses the same decoded tag, built from this table
        // entry.
        int logStart = -stringTable[416];
        VosLogger.logInfo(decodeString(543, logStart, logStart), className,
                decodeString(436, stringTable[4], stringTable[216]) + oldHash + decodeString(443, stringTable[53], stringTable[228]) + newHash,
                true);
        try {
            // A null hash becomes SHA-256 of the empty string. For example, oldHash null and
            // newHash null give identical substitutes, the equality check passes and nothing is
            // sent.
            if (oldHash == null) {
                previousHash = Utility.hash("", SHAMode.SHA256);
            }
            if (newHash == null) {
                currentHash = Utility.hash("", SHAMode.SHA256);
            }
            // Only report when the threat state changed and there is something new
            if (!previousHash.equals(currentHash) && newThreats != null && !newThreats.isEmpty()) {
                // The first report uses the caller's type as fullList, while the second forces 1
                // and pairs it with allThreats.
                ThreatReportModel report = new ThreatReportModel();
                report.deviceId = GuardState.cacheKey;
                report.fullList = type;
                report.customerId = GuardState.timeout;
                report.cHash = currentHash;
                report.pHash = previousHash;
                ThreatReport threatList = new ThreatReport();
                threatList.threats = newThreats;
                report.threatInfo = threatList;
                ThreatReportModel fullReport = new ThreatReportModel();
                fullReport.deviceId = GuardState.cacheKey;
                fullReport.fullList = 1;
                fullReport.customerId = GuardState.timeout;
                fullReport.cHash = currentHash;
                fullReport.pHash = previousHash;
                ThreatReport fullThreatList = new ThreatReport();
                fullThreatList.threats = allThreats;
                fullReport.threatInfo = fullThreatList;
                new VTrackWebService().postThreatInfoSynchronous(report, fullReport, context);
            }
        } catch (Exception unused) {
        }
    }

    /**
     * Reconciles the given threats with the cached ones. It hashes the JSON of threats, collects
     * each cached ThreatRecord and those not yet synchronised, hashes the pending list, logs each
     * intermediate value, then either posts a hash check or calls reportThreat. pendingThreats is
     * appended to, not cleared, so entries the caller already put in it are part of the pending
     * JSON and hash. Steps before the status branch run outside any try, so exceptions there, such
     * as a null threats list or a hashing failure, reach the caller.
     */
    public final void syncThreats(ArrayList threats, ArrayList pendingThreats, int type, DatabaseHandler handler, Context context)
            throws NoSuchAlgorithmException, VGException {
        String deviceId = GuardState.cacheKey;
        String message = decodeString(315, stringTable[4], stringTable[9]);
        DatabaseHandler databaseHandler = GuardState.databaseHandler;
        // Each log step below follows this pattern: the database row is written only when
        // GuardState.databaseHandler and the device id are non-null, while VosLogger receives the
        // same text with no check.
        if (databaseHandler != null && deviceId != null && message != null) {
            databaseHandler.insertLog(deviceId, message, true);
        }
        int logStart = -stringTable[416];
        String logTag = decodeString(543, logStart, logStart);
        VosLogger.logInfo(logTag, className, decodeString(315, stringTable[4], stringTable[9]), true);
        String threatJson;
        // An empty list gives null JSON rather than an empty array. threatHash is then null, and
        // it becomes the empty-string hash in either path.
        if (threats.size() > 0) {
            threatJson = JsonSerializer.toJson(threats);
        } else {
            threatJson = null;
        }
        String threatJsonMessage = decodeString(97, stringTable[4], stringTable[190]) + threatJson;
        DatabaseHandler databaseHandler2 = GuardState.databaseHandler;
        if (databaseHandler2 != null && deviceId != null && threatJsonMessage != null) {
            databaseHandler2.insertLog(deviceId, threatJsonMessage, true);
        }
        int logStart2 = -stringTable[416];
        VosLogger.logInfo(decodeString(543, logStart2, logStart2), className, decodeString(97, stringTable[4], stringTable[190]) + threatJson, true);
        // Logs the same JSON a second time under another decoded prefix whose offset comes from
        // mask.
        String threatJsonMessage2 = decodeString(mask & 0x177, stringTable[4], stringTable[53]) + threatJson;
        DatabaseHandler databaseHandler3 = GuardState.databaseHandler;
        if (databaseHandler3 != null && deviceId != null && threatJsonMessage2 != null) {
            databaseHandler3.insertLog(deviceId, threatJsonMessage2, true);
        }
        int logStart3 = -stringTable[416];
        VosLogger.logInfo(decodeString(543, logStart3, logStart3), className, decodeString(mask & 0x177, stringTable[4], stringTable[53]) + threatJson, true);
        String threatHash;
        if (threatJson != null) {
            threatHash = Utility.hash(threatJson, SHAMode.SHA256);
        } else {
            threatHash = null;
        }
        String threatHashMessage = decodeString(622, stringTable[4], stringTable[209]) + threatHash;
        DatabaseHandler databaseHandler4 = GuardState.databaseHandler;
        if (databaseHandler4 != null && deviceId != null && threatHashMessage != null) {
            databaseHandler4.insertLog(deviceId, threatHashMessage, true);
        }
        int logStart4 = -stringTable[416];
        VosLogger.logInfo(decodeString(543, logStart4, logStart4), className, decodeString(622, stringTable[4], stringTable[209]) + threatHash, true);
        // Cached threats come from the handler argument, while log rows go to
        // GuardState.databaseHandler.
        List cachedThreats = handler.getThreats();
        String cachedMessage = decodeString(343, stringTable[4], stringTable[190]) + JsonSerializer.toJson(cachedThreats);
        DatabaseHandler databaseHandler5 = GuardState.databaseHandler;
        if (databaseHandler5 != null && deviceId != null && cachedMessage != null) {
            databaseHandler5.insertLog(deviceId, cachedMessage, true);
        }
        int logStart5 = -stringTable[416];
        VosLogger.logInfo(decodeString(543, logStart5, logStart5), className, decodeString(343, stringTable[4], stringTable[190]) + JsonSerializer.toJson(cachedThreats), true);
        ArrayList newRecords = new ArrayList<>();
        ArrayList allRecords = new ArrayList<>();
        // Elements must be ThreatRecord; the cast is unchecked, so another type fails here with
        // ClassCastException. For example, three cached records with one unsynchronised give
        // allRecords of 3, newRecords of 1 and one entry appended to pendingThreats.
        for (ThreatRecord cachedThreat : (List<ThreatRecord>) cachedThreats) {
            allRecords.add(new ThreatEntry(cachedThreat));
            if (!cachedThreat.synchronised) {
                pendingThreats.add(new ThreatResult(cachedThreat));
                newRecords.add(new ThreatEntry(cachedThreat));
            }
        }
        // The JSON covers the whole pendingThreats list, including earlier entries. Its hash
        // becomes the new hash handed to reportThreat or ReportSubmitter.
        String pendingJson = JsonSerializer.toJson(pendingThreats);
        String pendingMessage = decodeString(585, stringTable[4], stringTable[190]) + pendingJson;
        DatabaseHandler databaseHandler6 = GuardState.databaseHandler;
        if (databaseHandler6 != null && deviceId != null && pendingMessage != null) {
            databaseHandler6.insertLog(deviceId, pendingMessage, true);
        }
        int logStart6 = -stringTable[416];
        VosLogger.logInfo(decodeString(543, logStart6, logStart6), className, decodeString(585, stringTable[4], stringTable[190]) + pendingJson, true);
        String pendingMessage2 = decodeString(523, stringTable[4], stringTable[53]) + pendingJson;
        DatabaseHandler databaseHandler7 = GuardState.databaseHandler;
        if (databaseHandler7 != null && deviceId != null && pendingMessage2 != null) {
            databaseHandler7.insertLog(deviceId, pendingMessage2, true);
        }
        int logStart7 = -stringTable[416];
        VosLogger.logInfo(decodeString(543, logStart7, logStart7), className, decodeString(523, stringTable[4], stringTable[53]) + pendingJson, true);
        SHAMode mode = SHAMode.SHA256;
        String pendingHash = Utility.hash(pendingJson, mode);
        String pendingHashMessage = decodeString(728, stringTable[4], stringTable[209]) + pendingHash;
        DatabaseHandler databaseHandler8 = GuardState.databaseHandler;
        if (databaseHandler8 != null && deviceId != null && pendingHashMessage != null) {
            databaseHandler8.insertLog(deviceId, pendingHashMessage, true);
        }
        int logStart8 = -stringTable[416];
        VosLogger.logInfo(decodeString(543, logStart8, logStart8), className, decodeString(728, stringTable[4], stringTable[209]) + pendingHash, true);
        // This is the same decoded key used in registerDevice and registerApp, so all three paths
        // read one preference.
        String status = SecurePreferences.getInstance(context).get(decodeString(241, stringTable[408], stringTable[12]));
        String currentDeviceId = GuardState.cacheKey;
        String statusMessage = decodeString(382, stringTable[4], stringTable[105]) + status;
        DatabaseHandler databaseHandler9 = GuardState.databaseHandler;
        if (databaseHandler9 != null && currentDeviceId != null && statusMessage != null) {
            databaseHandler9.insertLog(currentDeviceId, statusMessage, true);
        }
        int logStart9 = -stringTable[416];
        VosLogger.logInfo(decodeString(543, logStart9, logStart9), className, decodeString(382, stringTable[4], stringTable[105]) + status, true);
        // If a status is stored and differs from the decoded value, the hashes go to the server
        // and ReportSubmitter receives both record lists. That path returns without calling
        // reportThreat. An exception on it is swallowed, so nothing is reported at all. With no
        // stored status, or an equal one, the threats are reported directly.
        if (status != null && !status.equals(decodeString(623, stringTable[42], stringTable[516]))) {
            try {
                String syncDeviceId = GuardState.cacheKey;
                // Null hashes are replaced by the SHA-256 of the empty string so the request never
                // carries null. The substituted values are also what ReportSubmitter receives.
                if (threatHash == null) {
                    threatHash = Utility.hash("", mode);
                }
                String newHash = pendingHash == null ? Utility.hash("", mode) : pendingHash;
                // The app and device hashes are recomputed from scratch here. Their empty-string
                // result on failure passes through unchanged, since only null is replaced.
                String hashedAppInfo = hashAppInfo(context);
                String appHash = hashedAppInfo == null ? Utility.hash("", mode) : hashedAppInfo;
                String hashedDeviceInfo = hashDeviceInfo();
                String deviceHash = hashedDeviceInfo == null ? Utility.hash("", mode) : hashedDeviceInfo;
                VTrackWebService service = new VTrackWebService();
                // adHash carries the app hash, ddHash the device hash and tdHash the hash of the
                // given threats. The pending hash is not in the request but goes to
                // ReportSubmitter.
                DeviceHashes request = new DeviceHashes();
                request.adHash = appHash;
                request.ddHash = deviceHash;
                request.tdHash = threatHash;
                request.customerId = String.valueOf(GuardState.timeout);
                request.deviceId = GuardState.cacheKey;
                String requestJson = JsonSerializer.toJson(request);
                String requestMessage = decodeString(mask & 0x3f0, stringTable[4], stringTable[93]) + requestJson;
                DatabaseHandler databaseHandler10 = GuardState.databaseHandler;
                if (databaseHandler10 != null && syncDeviceId != null && requestMessage != null) {
                    databaseHandler10.insertLog(syncDeviceId, requestMessage, true);
                }
                int logStart10 = -stringTable[416];
                VosLogger.logInfo(decodeString(543, logStart10, logStart10), className, decodeString(mask & 0x3f0, stringTable[4], stringTable[93]) + requestJson, true);
                // The callback gets this instance, the device id read at the start of the branch,
                // both hashes and both record lists, and the method returns right after the call.
                service.postDataSyncCheck(requestJson, context, new ReportSubmitter(this, syncDeviceId, threatHash, newHash, newRecords, allRecords, context));
                return;
            } catch (Exception unused) {
                return;
            }
        }
        // Direct path: the hash of the given threats is passed as the previous hash and the
        // pending hash as the current one, with newRecords as the new threats and allRecords as
        // the full list.
        reportThreat(threatHash, pendingHash, type, newRecords, allRecords, context);
    }

    /**
     * Pairs a device hash with its device info, adds GuardState.timeout as a string customer id,
     * and returns the JSON that postDeviceInfo sends.
     */
    private static String buildDeviceRequest(String deviceHash, DeviceInfo2 deviceInfo2) {
        String customerId = String.valueOf(GuardState.timeout);
        DeviceRequest deviceRequest = new DeviceRequest();
        deviceRequest.customerId = customerId;
        deviceRequest.ddHash = deviceHash;
        deviceRequest.deviceInfo = deviceInfo2;
        return JsonSerializer.toJson(deviceRequest);
    }

    /**
     * force forces the post. When the stored value equals the decoded constant and force is false,
     * nothing is sent and false is returned. Any failure, including one during the post, also
     * returns false.
     */
    private static boolean postDeviceInfo(boolean force, String requestJson, Context context) {
        try {
            // The preference is read through GuardState.getContext(), not the context argument,
            // which only goes to the web service.
            String storedValue = SecurePreferences.getInstance(GuardState.getContext()).get(decodeString(710, stringTable[408], stringTable[15]));
            String deviceId = GuardState.cacheKey;
            String message = decodeString(135, -stringTable[253], stringTable[44]) + storedValue;
            DatabaseHandler databaseHandler = GuardState.databaseHandler;
            if (databaseHandler != null && deviceId != null && message != null) {
                databaseHandler.insertLog(deviceId, message, true);
            }
            VosLogger.logInfo(decodeString(543, -stringTable[416], -stringTable[416]), className, decodeString(135, -stringTable[253], stringTable[44]) + storedValue, true);
            // The decoded constant's offset comes from mask. A null stored value never suppresses
            // the post.
            if (storedValue != null && storedValue.equals(decodeString(mask & 0x3bf, -stringTable[416], (-stringTable[416]) - 3)) && !force) {
                return false;
            }
            return new VTrackWebService().postDeviceInfoSynchronous(requestJson, context);
        } catch (Exception unused) {
            return false;
        }
    }

    /**
     * Builds the device request (hash plus info) before checking status, then sends it through
     * postDeviceInfo with the caller's force. It returns false without sending when a status is
     * stored and differs from the decoded constant, the same state in which syncThreats takes its
     * hash-check path. Building the request happens before the try, so any exception there is not
     * caught here.
     */
    public final boolean registerDevice(boolean force, Context context) {
        SecurePreferences securePreferences = SecurePreferences.getInstance(GuardState.getContext());
        DeviceInfo2 deviceInfo = buildDeviceInfo();
        String request = buildDeviceRequest(hashDeviceInfo(), deviceInfo);
        try {
            String status = securePreferences.get(decodeString(241, stringTable[408], stringTable[12]));
            if (status != null && !status.equals(decodeString(623, stringTable[42], stringTable[516]))) {
                return false;
            }
            return postDeviceInfo(force, request, context);
        } catch (Exception unused) {
            return false;
        }
    }

    /**
     * Posts only when no status is stored or it equals the decoded constant, passing false as the
     * third argument, where postAppInfo passes true. createAppInfo runs before the try, so its
     * exceptions reach the caller, while those from the preference read or the post are swallowed.
     */
    public final void registerApp(Context context) {
        AppInfo2 appInfo = createAppInfo(context);
        SecurePreferences securePreferences = SecurePreferences.getInstance(context);
        try {
            String status = securePreferences.get(decodeString(241, stringTable[408], stringTable[12]));
            if (status == null || status.equals(decodeString(623, stringTable[42], stringTable[516]))) {
                new VTrackWebService().postAppInfoSynchronous(appInfo, context, false);
            }
        } catch (Exception unused) {
        }
    }

    /**
     * Passes package name, version name, OS release, the constant 2 as a string, the device id, a
     * config value, GuardState.token and GuardState.region to DeviceInfoJson.create. With a
     * ConfigParser the value is read under a decoded key; without one a decoded default is used.
     * Any failure, including a missing package, is rethrown wrapped in VGException.
     */
    private static JSONObject buildAppJson(Context context, ConfigParser configParser) throws VGException {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            String packageName = context.getPackageName();
            String versionName = packageInfo.versionName;
            String osVersion = android.os.Build.VERSION.RELEASE;
            String num = Integer.toString(2);
            String deviceId = GuardState.cacheKey;
            byte[] bArr = stringTable;
            return DeviceInfoJson.create(packageName, versionName, osVersion, num, deviceId, configParser != null ? configParser.getString(decodeString(557, -bArr[253], bArr[206])) : decodeString(585, bArr[44], -bArr[594]), GuardState.token, GuardState.region);
        } catch (Exception e) {
            throw new VGException(e);
        }
    }

    /**
     * Builds and posts an activation report nested under one decoded root key. It holds the
     * threats as a JSON array, the app JSON, the current time in milliseconds, the type, and
     * GuardState.timeout under the caller's customerKey. The full JSON is logged to the database,
     * not to VosLogger. Exceptions, including VGException from buildAppJson, are swallowed, so the
     * caller cannot tell whether the post happened.
     */
    public final void saveActivationReport(ArrayList threats, ConfigParser configParser, int type, String customerKey, Context context) {
        String deviceId = GuardState.cacheKey;
        String message = decodeString(279, stringTable[228] + 1, stringTable[44]);
        DatabaseHandler databaseHandler = GuardState.databaseHandler;
        if (databaseHandler != null && deviceId != null && message != null) {
            databaseHandler.insertLog(deviceId, message, true);
        }
        int logStart = -stringTable[416];
        VosLogger.logInfo(decodeString(543, logStart, logStart), className, decodeString(279, stringTable[228] + 1, stringTable[44]), true);
        try {
            JSONArray threatArray = ThreatJson.toJsonArray(threats);
            JSONObject appJson = buildAppJson(context, configParser);
            JSONObject report = new JSONObject();
            // The offsets of these decodeString calls are taken from table entries rather than
            // written as literals.
            report.put(decodeString(stringTable[12], stringTable[417], -stringTable[243]), threatArray);
            report.put(decodeString(469, stringTable[98], -stringTable[86]), appJson);
            // toMillis returns milliseconds since the epoch for the current moment, so the chosen
            // zone does not change the stored number.
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            long toMillis = time.toMillis(false);
            report.put(decodeString(stringTable[53], stringTable[47], -stringTable[208]), toMillis);
            report.put(decodeString(stringTable[105], stringTable[387], -stringTable[108]), type);
            // JSONObject.put replaces an existing mapping, so a customerKey equal to one of the
            // decoded keys above overwrites that entry.
            report.put(customerKey, GuardState.timeout);
            JSONObject root = new JSONObject();
            root.put(decodeString(604, stringTable[98], -stringTable[212]), report);
            String rootJson = root.toString();
            DatabaseHandler databaseHandler2 = GuardState.databaseHandler;
            if (databaseHandler2 != null && deviceId != null && rootJson != null) {
                databaseHandler2.insertLog(deviceId, rootJson, true);
            }
            new VTrackWebService().saveActivationThreatReport(root.toString(), context);
        } catch (Exception unused) {
        }
    }

    /**
     * Parses the JSON into ThreatInfo, logs the raw input next to the re-serialized result, and
     * returns the parsed object.
     */
    public static ThreatInfo createReport(String reportJson) {
        ThreatInfo report = ThreatInfo.parseFromJson(reportJson);
        String deviceId = GuardState.cacheKey;
        byte[] bArr = stringTable;
        String message = decodeString(648, bArr[228] + 1, bArr[3]) + reportJson + decodeString(736, bArr[53], bArr[206]) + JsonSerializer.toJson(report);
        DatabaseHandler databaseHandler = GuardState.databaseHandler;
        if (databaseHandler != null && deviceId != null && message != null) {
            databaseHandler.insertLog(deviceId, message, true);
        }
        VosLogger.logInfo(decodeString(543, -stringTable[416], -stringTable[416]), className, decodeString(648, stringTable[228] + 1, stringTable[3]) + reportJson + decodeString(736, stringTable[53], stringTable[206]) + JsonSerializer.toJson(report), true);
        return report;
    }

    // Each character is the previous one plus the next table entry plus one
    private static String decodeString(int offset, int start, int lengthKey) {
        // offset counts back from 739 to the starting table index, lengthKey counts back from 55
        // to the output length, and start plus 32 is the first byte. For example, offset 700,
        // start 10 and lengthKey 50 give a 5-byte result whose first byte is 42; the next four are
        // built from table entries 40 to 43.
        int index = 739 - offset;
        int length = 55 - lengthKey;
        int value = start + 32;
        byte[] table = stringTable;
        // lengthKey must be below 55. A length of 0 makes the first store throw
        // ArrayIndexOutOfBoundsException, and a negative one throws NegativeArraySizeException.
        // Reads stay inside the table only while 739 minus offset plus length minus 1 is below its
        // size.
        byte[] result = new byte[length];
        int last = length - 1;
        int pos = 0;
        while (true) {
            result[pos] = (byte) value;
            index++;
            if (pos == last) {
                // The hibyte constructor sets each char's high byte to 0 and its low byte to the
                // stored byte taken unsigned, so every char lies in 0 to 255. intern makes
                // repeated decodes of the same text return one shared instance.
                return new String(result, 0).intern();
            }
            pos++;
            // value is an int and is only narrowed when stored, so a running total outside the
            // byte range still yields its low 8 bits.
            value = value + table[index] + 1;
        }
    }
}
