/*
 * Static wrappers that send one request through NetworkClient.sendRequest, named per operation.
 * Most operations have a short overload that fixes the timeout at 15000 and delegates to a long
 * overload, which passes server, account, password, body, context, guid and a string decoded from
 * encodedBytes. Calls without a body pass an empty password and a null String body. When an
 * OutOfMemoryError occurs inside a long form, it logs a decoded prefix plus the error message
 * through GuardState's DatabaseHandler and throws VGException. The short forms also catch
 * OutOfMemoryError and throw the same VGException without logging.
 */
package com.caldefen.android.secure.net;

import android.content.Context;

import com.caldefen.android.GuardState;
import com.caldefen.android.NetworkClient;
import com.caldefen.android.internal.vguard.cache.DatabaseHandler;
import com.caldefen.android.vguard.VGException;

public class SecureHttpUrlConnection {

    /**
     * Every decode call in this class reads slices of this table, so changing one entry can alter
     * several request strings and messages.
     */
    private static final byte[] encodedBytes = {68, 99, 38, 8, -2, -17, 2, 2, -6, 22, -3, -6, -9, 12, -1, 0, -9, -2, 17, -11, 6, -1, 1, 4, -11, 6, -1, 5, 1, 4, -11, 6, -1, 5, -20, 22, -3, -6, -9, 12, -1, 0, -9, -2, 17, -11, 6, -1, -2, 15, 1, 7, -7, 15, -15, -1, 4, 1, -3, -4, 3, -5, 22, -3, -6, -9, 12, -1, 0, -9, -2, 17, -11, 6, -1, 5, -1, -21, 22, -3, -6, -9, 12, -1, 0, -9, -2, 17, -11, 6, -1, -2, 15, -21, 22, -3, -6, -9, 12, -1, 0, -9, -2, 17, -11, 6, -1, -3, -4, 3, 1, 7, -7, 15, -15, -6, 22, -3, -6, -9, 12, -1, 0, -9, -2, 17, -11, 6, -1, -1, 4, 1, -21, 22, -3, -6, -9, 12, -1, 0, -9, -2, 17, -11, 6, -1, -2, -17, 2, 2, 5, -1, -2, 0, 8, -8};

    /**
     * Fixed 15000 timeout. This catch only sees an OutOfMemoryError that the long form has not
     * already converted, and turns it into the same VGException without logging.
     */
    public static Response put_urlconnection(String server, String account, String password, byte[] device_data, Context context, String guid) throws VGException {
        try {
            return put_urlconnection(server, account, password, device_data, context, guid, 15000);
        } catch (OutOfMemoryError e) {
            byte[] bytes = encodedBytes;
            // Every VGException in this class is built from these same three arguments, so all
            // failures carry one identical message.
            throw new VGException(decode(bytes[18] - 1, (int) (bytes[18] - 1 | 131), bytes[15]));
        }
    }

    /**
     * Byte-array body variant; it differs from the String variant only in which sendRequest
     * overload receives device_data.
     */
    public static Response put_urlconnection(String server, String account, String password, byte[] device_data, Context context, String guid, int timeout) throws VGException {
        try {
            byte[] bytes = encodedBytes;
            // The decode call runs inside the try, so an OutOfMemoryError while building the
            // request string is caught and logged like one from sendRequest. All four put
            // overloads pass identical arguments here.
            return NetworkClient.sendRequest(server, account, password, device_data, context, guid,
                    0, timeout, decode(1 + bytes[18], 145, 30));
        } catch (OutOfMemoryError e) {
            // GuardState fields are read into locals once, so the null checks and the addLog call
            // see the same handler and key.
            String cacheKey = GuardState.cacheKey;
            byte[] bytes = encodedBytes;
            // The prefix is decoded only on this failure path. getMessage may return null, and
            // concatenation then appends the text null, so errMsg itself is never null.
            String errMsg = decode(bytes[23], bytes[23] | 0x42, 62) + e.getMessage();
            DatabaseHandler handler = GuardState.databaseHandler;
            // Logging is skipped, not failed, when either the handler or the cache key is unset;
            // the VGException is thrown either way.
            if (handler != null && cacheKey != null && errMsg != null) {
                handler.addLog(cacheKey, errMsg, false);
            }

            // The VGException carries only the decoded message; the error's own message reaches
            // only the log entry.
            throw new VGException(decode(bytes[18] - 1, (int) (bytes[18] - 1 | 131), bytes[15]));
        }
    }

    /**
     * String body forms of put; they use the same timeout, logging and error mapping as the
     * byte-array pair above.
     */
    public static Response put_urlconnection(String server, String account, String password, String device_data, Context context, String guid) throws VGException {
        try {
            return put_urlconnection(server, account, password, device_data, context, guid, 15000);
        } catch (OutOfMemoryError e) {
            byte[] bytes = encodedBytes;
            throw new VGException(decode(bytes[18] - 1, (int) (bytes[18] - 1 | 131), bytes[15]));
        }
    }

    public static Response put_urlconnection(String server, String account, String password, String device_data, Context context, String guid, int timeout) throws VGException {
        try {
            byte[] bytes = encodedBytes;
            return NetworkClient.sendRequest(server, account, password, device_data, context, guid,
                    0, timeout, decode(1 + bytes[18], 145, 30));
        } catch (OutOfMemoryError e) {
            String cacheKey = GuardState.cacheKey;
            byte[] bytes = encodedBytes;
            String errMsg = decode(bytes[23], bytes[23] | 0x42, 62) + e.getMessage();
            DatabaseHandler handler = GuardState.databaseHandler;
            if (handler != null && cacheKey != null && errMsg != null) {
                handler.addLog(cacheKey, errMsg, false);
            }

            throw new VGException(decode(bytes[18] - 1, (int) (bytes[18] - 1 | 131), bytes[15]));
        }
    }

    /**
     * No short form here: the timeout is fixed at 15000. The request string and log prefix use the
     * same decode arguments as post_urlconnection, so they match it exactly.
     */
    public static Response postUrlConnectionForTI(String server, String account, String password, String data, Context context, String guid) throws VGException {
        try {
            return NetworkClient.sendRequest(server, account, password, data, context, guid, 0, 15000, decode(encodedBytes[18], 50, 30));
        } catch (OutOfMemoryError e) {
            String cacheKey = GuardState.cacheKey;
            byte[] bytes = encodedBytes;
            String errMsg = decode(bytes[60], 124, 62) + e.getMessage();
            DatabaseHandler handler = GuardState.databaseHandler;
            if (handler != null && cacheKey != null && errMsg != null) {
                handler.addLog(cacheKey, errMsg, false);
            }

            throw new VGException(decode(bytes[18] - 1, (int) (bytes[18] - 1 | 131), bytes[15]));
        }
    }

    /**
     * Same behavior as postUrlConnectionForTI apart from a caller-chosen timeout.
     */
    public static Response post_urlconnection(String server, String account, String password, String data, Context context, String guid, int timeout) throws VGException {
        try {
            return NetworkClient.sendRequest(server, account, password, data, context, guid, 0, timeout, decode(encodedBytes[18], 50, 30));
        } catch (OutOfMemoryError e) {
            String cacheKey = GuardState.cacheKey;
            byte[] bytes = encodedBytes;
            String errMsg = decode(bytes[60], 124, 62) + e.getMessage();
            DatabaseHandler handler = GuardState.databaseHandler;
            if (handler != null && cacheKey != null && errMsg != null) {
                handler.addLog(cacheKey, errMsg, false);
            }

            throw new VGException(decode(bytes[18] - 1, (int) (bytes[18] - 1 | 131), bytes[15]));
        }
    }

    /**
     * Delegates to the seven-argument post form, which does its own logging.
     */
    public static Response post_urlconnection(String server, String account, String password, String data, Context context, String guid) throws VGException {
        try {
            return post_urlconnection(server, account, password, data, context, guid, 15000);
        } catch (OutOfMemoryError e) {
            byte[] bytes = encodedBytes;
            throw new VGException(decode(bytes[18] - 1, (int) (bytes[18] - 1 | 131), bytes[15]));
        }
    }

    /**
     * Short form for the bodiless calls; the get, head, options, trace and delete short forms all
     * follow this pattern with timeout 15000.
     */
    public static Response get_urlconnection(String server, String account, Context context, String guid) throws VGException {
        try {
            return get_urlconnection(server, account, context, guid, 15000);
        } catch (OutOfMemoryError e) {
            byte[] bytes = encodedBytes;
            throw new VGException(decode(bytes[18] - 1, (int) (bytes[18] - 1 | 131), bytes[15]));
        }
    }

    public static Response get_urlconnection(String server, String account, Context context, String guid, int timeout) throws VGException {
        try {
            // There is no body: password is an empty string and the body is a null String, where
            // the cast picks the String overload of sendRequest over the byte-array one.
            return NetworkClient.sendRequest(server, account, "", (String) null, context, guid, 0, timeout, decode(1 + encodedBytes[18], 43, -encodedBytes[77]));
        } catch (OutOfMemoryError e) {
            String cacheKey = GuardState.cacheKey;
            byte[] bytes = encodedBytes;
            String errMsg = decode(bytes[23], bytes[23] | 0x52, 53) + e.getMessage();
            DatabaseHandler handler = GuardState.databaseHandler;
            if (handler != null && cacheKey != null && errMsg != null) {
                handler.addLog(cacheKey, errMsg, false);
            }

            throw new VGException(decode(bytes[18] - 1, (int) (bytes[18] - 1 | 131), bytes[15]));
        }
    }

    public static Response head_urlconnection(String server, String account, Context context, String guid) throws VGException {
        try {
            return head_urlconnection(server, account, context, guid, 15000);
        } catch (OutOfMemoryError e) {
            byte[] bytes = encodedBytes;
            throw new VGException(decode(bytes[18] - 1, (int) (bytes[18] - 1 | 131), bytes[15]));
        }
    }

    public static Response head_urlconnection(String server, String account, Context context, String guid, int timeout) throws VGException {
        try {
            // Unlike the other long forms, the logging if below has no braces; only addLog is
            // guarded, and the throw always runs.
            return NetworkClient.sendRequest(server, account, "", (String) null, context, guid, 0, timeout, decode(encodedBytes[18], 102, encodedBytes[9]));
        } catch (OutOfMemoryError e) {
            String cacheKey = GuardState.cacheKey;
            byte[] bytes = encodedBytes;
            String errMsg = decode(bytes[60], 53, 54) + e.getMessage();
            DatabaseHandler handler = GuardState.databaseHandler;
            if (handler != null && cacheKey != null && errMsg != null)
                handler.addLog(cacheKey, errMsg, false);
            throw new VGException(decode(bytes[18] - 1, (int) (bytes[18] - 1 | 131), bytes[15]));
        }
    }

    public static Response options_urlconnection(String server, String account, Context context, String guid) throws VGException {
        try {
            return options_urlconnection(server, account, context, guid, 15000);
        } catch (OutOfMemoryError e) {
            byte[] bytes = encodedBytes;
            throw new VGException(decode(bytes[18] - 1, (int) (bytes[18] - 1 | 131), bytes[15]));
        }
    }

    public static Response options_urlconnection(String server, String account, Context context, String guid, int timeout) throws VGException {
        try {
            return NetworkClient.sendRequest(server, account, "", (String) null, context, guid, 0, timeout, decode(encodedBytes[49] - 1, encodedBytes[18], encodedBytes[18] | 0xc));
        } catch (OutOfMemoryError e) {
            String cacheKey = GuardState.cacheKey;
            byte[] bytes = encodedBytes;
            String errMsg = decode(bytes[15], bytes[15] | 0x17, 61) + e.getMessage();
            DatabaseHandler handler = GuardState.databaseHandler;
            if (handler != null && cacheKey != null && errMsg != null) {
                handler.addLog(cacheKey, errMsg, false);
            }

            throw new VGException(decode(bytes[18] - 1, (int) (bytes[18] - 1 | 131), bytes[15]));
        }
    }

    public static Response trace_urlconnection(String server, String account, Context context, String guid) throws VGException {
        try {
            return trace_urlconnection(server, account, context, guid, 15000);
        } catch(OutOfMemoryError e) {
            byte[] bytes = encodedBytes;
            throw new VGException(decode(bytes[18] - 1, (int) (bytes[18] - 1 | 131), bytes[15]));
        }
    }

    public static Response trace_urlconnection(String server, String account, Context context, String guid, int timeout) throws VGException {
        try {
            return NetworkClient.sendRequest(server, account, "", (String) null, context, guid, 0, timeout, decode(encodedBytes[18] - 1, 141, 34));

        } catch (OutOfMemoryError e) {
            String cacheKey = GuardState.cacheKey;
            byte[] bytes = encodedBytes;
            String errMsg = decode(bytes[6], bytes[14], bytes[14] & 0x42) + e.getMessage();
            DatabaseHandler handler = GuardState.databaseHandler;
            if (handler != null && cacheKey != null && errMsg != null) {
                handler.addLog(cacheKey, errMsg, false);
            }

            throw new VGException(decode(bytes[18] - 1, (int) (bytes[18] - 1 | 131), bytes[15]));
        }
    }

    public static Response delete_urlconnection(String server, String account, Context context, String guid) throws VGException {
        try {
            return delete_urlconnection(server, account, context, guid, 15000);
        } catch (OutOfMemoryError e) {
            byte[] bytes = encodedBytes;
            throw new VGException(decode(bytes[18] - 1, (int) (bytes[18] - 1 | 131), bytes[15]));
        }
    }

    public static Response delete_urlconnection(String server, String account, Context context, String guid, int timeout) throws VGException {
        try {
            return NetworkClient.sendRequest(server, account, "", (String) null, context, guid, 0, timeout, decode(encodedBytes[49], 45, encodedBytes[18] + 1));
        } catch (OutOfMemoryError e) {
            String cacheKey = GuardState.cacheKey;
            byte[] bytes = encodedBytes;
            String errMsg = decode(bytes[22], bytes[22] | 0x68, 50) + e.getMessage();
            DatabaseHandler handler = GuardState.databaseHandler;
            if (handler != null && cacheKey != null && errMsg != null) {
                handler.addLog(cacheKey, errMsg, false);
            }

            throw new VGException(decode(bytes[18] - 1, (int) (bytes[18] - 1 | 131), bytes[15]));
        }
    }

    /**
     * Decodes an interned string from encodedBytes.
     */
    private static String decode(int lengthSeed, int indexSeed, int valueSeed) {
        // The index advances before each read, so an n-byte string reads entries indexSeed + 5
        // through indexSeed + n + 3; these must lie inside the table, or
        // ArrayIndexOutOfBoundsException is thrown.
        int index = indexSeed + 4;
        // Length is 21 - lengthSeed, so a lengthSeed of 1 gives 20 bytes; a lengthSeed of 21 or
        // more fails at the allocation or the first store.
        int length = 21 - lengthSeed;
        // The first byte is valueSeed + 50; each later byte adds the next table entry and is
        // truncated to 8 bits on store.
        int value = valueSeed + 50;
        byte[] bytes = encodedBytes;
        byte[] decoded = new byte[length];
        int last = length - 1;
        int pos = 0;
        while (true) {
            index++;
            decoded[pos] = (byte) value;
            int next = pos + 1;
            if (pos == last) {
                // Maps each byte b to char b & 0xff and interns the result, so repeated calls with
                // the same arguments return one shared String.
                return new String(decoded, 0).intern();
            }
            value += bytes[index];
            pos = next;
        }
    }

}
