package com.caldefen.android;

import android.content.Context;

import com.caldefen.vos.vslogger.LogLevel;

import vkey.android.vos.VosWrapper;

/**
 * 日志输出工具类
 */
public final class VosLogger {
    /**
     * Calls made before init leave this null, and writeLog then drops the entry.
     */
    private static VosLogger instance;

    private final VosWrapper vosWrapper;
    private VosLogger(Context context) {
        vosWrapper = VosWrapper.getInstance(context);
    }

    /**
     * Only the first call creates the instance. Later calls, even with another context, are
     * ignored.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new VosLogger(context);
        }
    }
    /**
     * Logs at error level.
     *
     * @param source the entry written in the source field
     * @param className the class name that calls this logging method
     * @param message the message to be logged
     * @param isSdkMesg selects flag value 3 when true, 0 otherwise
     */
    public static void logError(String source, String className, String message, boolean isSdkMesg) {
        short flags = (short) (isSdkMesg ? 3 : 0);
        // All three log methods derive the category from the same table entry, so they share one
        // category string.
        byte base = encodedTable[37];
        int offset = base + 4;
        writeLog(LogLevel.LOG_LEVEL_ERROR, flags, decodeString(base, offset, offset), className, source, message);
    }

    /**
     * Logs at info level.
     *
     * @param source the entry written in the source field
     * @param className the class name that calls this logging method
     * @param message the message to be logged
     * @param isSdkMesg selects flag value 3 when true, 0 otherwise
     */
    public static void logInfo(String source, String className, String message, boolean isSdkMesg) {
        short flags = (short) (isSdkMesg ? 3 : 0);
        byte base = encodedTable[37];
        int offset = base + 4;
        writeLog(LogLevel.LOG_LEVEL_INFO, flags, decodeString(base, offset, offset), className, source, message);
    }

    /**
     * Logs at info level with a formatted message. The flags are always 0 here; {@code isSdkMesg} is not used.
     *
     * @param source the entry written in the source field
     * @param className the class name that calls this logging method
     * @param format format string for the message
     * @param isSdkMesg not used
     * @param args arguments for the log message
     */
    public static void logFormatted(String source, String className, String format, boolean isSdkMesg, Object... args){
        byte base = encodedTable[37];
        int offset = base + 4;
        // The message is formatted here, outside writeLog's try block. A bad pattern or mismatched
        // args therefore throws to the caller.
        writeLog(LogLevel.LOG_LEVEL_INFO, (short) 0, decodeString(base, offset, offset), className, source, String.format(format, args));
    }


    /**
     * Any exception raised while building the parts or writing is swallowed, so a logging failure
     * never reaches the caller.
     */
    private static void writeLog(LogLevel level, short flags, String category, String tag, String source, String message, Object... params) {
        try {
            if (instance != null && instance.vosWrapper != null) {
                byte[] table = encodedTable;
                String fullSource = String.format(decodeString(table[10], table[37] - 1, table[37]), source);
                String fullCategory = String.format(decodeString(table[21], table[6], table[37]), category);
                byte base = table[21];
                String fullTag = String.format(decodeString(base, base | 0x10, table[37]), tag);
                instance.vosWrapper.log(level, flags, fullCategory, fullTag, fullSource, message, params);
            }
        } catch (Exception e) {
        }
    }
    private static final byte[] encodedTable ={
            102, 51, -22, 15, 20, -5, 17, 20, 66, 55, 8, -72, 56, 42, 5, 13, -7, 6, 25, -3, 14,
            7, 20, -5, 17, 12, 11, 71, 20, -5, 17, 13, 10, 71, -7, 13, 43, 0, -18, 28, 21, -5, 14, 6, 21};

    // Builds (14 - shortening) characters, each derived from the previous one and the next table entry.
    private static String decodeString(int shortening, int offset, int start) {
        int length = 14 - shortening;
        byte[] table = encodedTable;
        int index = offset + 4;
        int value = start * 7 + 37;
        byte[] bytes = new byte[length];
        int pos = 0;
        while (true) {
            int next = pos + 1;
            bytes[pos] = (byte) value;
            index++;
            if (next == length) {
                return new String(bytes, 0).intern();
            }
            value = value + table[index] - 8;
            pos = next;
        }
    }
}
