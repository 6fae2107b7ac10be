package com.caldefen.android;

import android.content.Context;
import android.os.Build;

import com.caldefen.android.internal.vguard.cache.DatabaseHandler;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

import org.json.JSONObject;

public final class GuardState {

    private static final byte[] lookupTable = new byte[]{111, 8, 125, 74, -45, 0, 3, -3, 82, -69, -9, 11, -12, -6, 7, -6, 15, -13, 13, 1, 56, 12, -84, 12, -1, -10, 83, -65, -15, 0, 4, 3, 6, 2, -19, 11, -6, 1, 78, -87, 14, -3, 0, 76, -78, -1, -8, 87, -81, -4, 12, -11, 70, -1, -6, -23, -19, 4, 6, -36, 12, -11, 4, 1, 0, -2};

    public static boolean initialized;
    public static int errorCode;
    public static Hashtable headerMap;
    public static String clientId;
    public static String sessionToken;
    public static String packageName;
    public static String licenseKey;
    public static String signature;
    public static String nonce;
    public static String keyAlias;
    public static String hostName;
    public static String cacheKey;
    private static WeakReference<Context> contextRef;
    public static String extraKey;
    public static String encryptionKey;
    public static String hashKey;
    public static String pendingMessage;
    public static String lastError;
    private static String statusTag;

    public static String prefixLabel;
    public static String suffixLabel;
    public static String cookie;

    public static boolean debugEnabled;
    public static boolean strictMode;
    public static boolean logEnabled;
    public static boolean autoRetry;
    public static boolean verbose;
    public static int maxCacheSize;
    public static byte[] keyBytes;
    public static byte[] ivBytes;

    public static String sessionId;
    public static String deviceModel;
    public static String osVersion;
    public static String buildNumber;
    public static String vendorId;

    public static String androidRelease = Build.VERSION.RELEASE;
    public static JSONObject responseJson;
    public static String locale;

    public static String region;
    public static String token;
    public static String payload;
    public static WeakReference<Object> cachedReference;
    public static int retryCount;
    public static JSONObject settingsJson;
    public static String deviceId;
    public static String sdkVersion;
    public static String osName;
    public static int timeout;
    public static DatabaseHandler databaseHandler;
    public static String serverAddress;
    public static String configValue;
    public static String extraValue;
    public static String publicKey;
    public static WeakReference<android.app.Activity> overlayActivity;
    public static WeakReference activityRef;

    static {
        GuardState.extraKey = decodeString(GuardState.lookupTable[6], 50, 46);
        GuardState.encryptionKey = decodeString(GuardState.lookupTable[33], GuardState.lookupTable[20] + 1, GuardState.lookupTable[20] + 1 & 244);
        GuardState.hashKey = decodeString(GuardState.lookupTable[5], GuardState.lookupTable[5] | 54, 46);
        GuardState.pendingMessage = "";
        GuardState.lastError = "";
        GuardState.statusTag = decodeString(32, GuardState.lookupTable[24], GuardState.lookupTable[24] & 49);
        GuardState.prefixLabel = decodeString(27, 53, 48);
        GuardState.suffixLabel = decodeString(27, 53, 48);
        GuardState.cookie = "";
        GuardState.debugEnabled = false;
        GuardState.strictMode = false;
        GuardState.logEnabled = false;
        GuardState.autoRetry = true;
        GuardState.verbose = true;
        GuardState.maxCacheSize = 5000;
    }

    public static void setContext(Context context) {
        contextRef = new WeakReference(context);
    }

    public static boolean isActive() {
        return statusTag != null && statusTag.equalsIgnoreCase(decodeString(32, GuardState.lookupTable[24], GuardState.lookupTable[24] & 49));
    }

    public static void reset() {
        cacheKey = null;
        contextRef = null;
        extraKey = null;
        encryptionKey = null;
        hashKey = null;
        pendingMessage = null;
        if (headerMap != null) {
            headerMap.clear();
        }

        headerMap = null;
        payload = null;
        keyBytes = null;
        ivBytes = null;
        sessionId = null;
        deviceModel = null;
        osVersion = null;
        buildNumber = null;
        vendorId = null;
        responseJson = null;
        serverAddress = null;
        deviceId = null;
        GuardState.sessionToken = null;
        licenseKey = null;
        signature = null;
        nonce = null;
        keyAlias = null;
        hostName = null;
        statusTag = decodeString(33, GuardState.lookupTable[24], GuardState.lookupTable[24] & 49);
        suffixLabel = null;
        cookie = "";
        logEnabled = false;
        if (cachedReference != null) {
            cachedReference.clear();
            cachedReference = null;
        }

        if (databaseHandler != null) {
            databaseHandler.close();
        }

        databaseHandler = null;
    }

    public static Context getContext() {
        return contextRef == null ? null : contextRef.get();
    }

    public static void setStatus(String status) {
        statusTag = status;
    }

    // Decodes an obfuscated string from the lookup table.
    private static String decodeString(int seed, int strideA, int strideB) {
        int i = strideA + 5;
        int start = 81 - seed;
        int length = 50 - strideB;
        byte[] result = new byte[length];
        int index = 0;
        int last = length - 1;

        while(true) {
            result[index] = (byte)start;
            if (index == last) {
                return (new String(result, 0)).intern();
            }

            start -= lookupTable[i];
            ++index;
            ++i;
        }
    }
}
