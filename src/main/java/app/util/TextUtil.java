/*
 * Static helpers that join strings through concatenation and StringBuilder appends, do small long
 * and float arithmetic, and pass composed messages to Android Log, HMSLog, LogUtil,
 * DiagnosticLogger and DebugLogger. No state is kept between calls. Methods that take a
 * StringBuilder append to the caller's builder in place, so it keeps the added text after the
 * call.
 */
package app.util;

import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.Fragment;

import com.huawei.hms.support.log.HMSLog;
import com.caldefen.android.vtap.DebugLogger;
import com.caldefen.android.vtap.DiagnosticLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TextUtil {
    /**
     * Uses wrapping long arithmetic; for example, input 3, multiplier 2, bias 1 and scale 10 give
     * (1 + 6) * 10 = 70.
     */
    public static long scaleLongs(long input, long multiplier, long bias, long scale) {
        return (bias + (multiplier * input)) * scale;
    }

    /**
     * Appends the label to sb and returns the builder's whole content, so any text already in sb
     * comes first.
     */
    public static String appendViewValue(RecyclerView recyclerView, StringBuilder sb) {
        sb.append(recyclerView.exceptionLabel());
        return sb.toString();
    }

    public static String concatWithInt(String s, int i) {
        return s + i;
    }

    /**
     * Joins the parts in order with no separators; for example, ("a", 1, "b", 2) gives "a1b2", and
     * a null String shows as the text null.
     */
    public static String concatMixed(String s, int i, String s2, int i2) {
        return s + i + s2 + i2;
    }

    /**
     * For example, value 5, base 1, scale 2 and offset 3 give (5 - 1) * 2 + 3 = 11.
     */
    public static float scaleAndOffset(float value, float base, float scale, float offset) {
        return ((value - base) * scale) + offset;
    }

    /**
     * For example, value 9, base 1, divisor 4 and offset 0.5 give 8 / 4 + 0.5 = 2.5; this is float
     * division, so a divisor of 0 yields infinity or NaN instead of throwing.
     */
    public static float divideAndOffset(float value, float base, float divisor, float offset) {
        return ((value - base) / divisor) + offset;
    }

    public static String concatWithLong(String str, long num) {
        // The StringBuilder(String) constructor throws NullPointerException for a null str, unlike
        // concatTwo, which writes the text null.
        return new StringBuilder(str).append(num).toString();
    }

    public static String concatWithObject(String prefix, Fragment fragment,  String suffix) {
        // The fragment is rendered through its toString(), or as null when the reference is null.
        return prefix + fragment + suffix;
    }

    public static String concatTwo(String a, String b) {
        return a + b;
    }

    public static String concatThree(String a, String b, String c) {
        return a + b + c;
    }

    /**
     * Returns the builder's full content, including whatever it held before this call.
     */
    public static String appendIntThenString(StringBuilder sb, int i, String s) {
        sb.append(i);
        sb.append(s);
        return sb.toString();
    }

    public static String appendStringThenInt(StringBuilder sb, String s, int i) {
        sb.append(s);
        sb.append(i);
        return sb.toString();
    }

    public static String appendStringAndError(StringBuilder sb, String s, Exception e) {
        sb.append(s);
        sb.append(e.getMessage());
        return sb.toString();
    }

    public static String appendTwoStrings(StringBuilder sb, String a, String b) {
        sb.append(a);
        sb.append(b);
        return sb.toString();
    }

    /**
     * Returns a fresh builder so callers can keep chaining appends, as the overlay permission
     * runnables do to build "package:" plus the package name.
     */
    public static StringBuilder startBuilder(String s) {
        return new StringBuilder().append(s);
    }

    /**
     * The three values are summed in int arithmetic, which wraps on overflow, before the sum is
     * rotated left.
     */
    public static int rotateSum(int i, int j, int k, int rotation) {
        // For example, 1 + 1 + 0 = 2 rotated left by 31 gives 1, because the low bit moves to the
        // top and the set bit 1 wraps to bit 0.
        return Integer.rotateLeft(i + j + k, rotation);
    }

    public static StringBuilder sendMessageThenReset(String prefix, int i, DiagnosticLogger logger, boolean flag, String initial) {
        // The logged text is prefix followed by i, and it is not part of the returned builder,
        // which starts again from initial for the caller's next message.
        logger.log(new StringBuilder(prefix).append(i).toString(), flag);
        return new StringBuilder(initial);
    }

    public static StringBuilder buildTriple(String a, int b, String c) {
        return new StringBuilder().append(a).append(b).append(c);
    }

    public static StringBuilder buildPair(String a, String b) {
        return new StringBuilder().append(a).append(b);
    }

    public static StringBuilder sendPairThenReset(String a, String b, DiagnosticLogger logger, boolean flag, String fresh) {
        // Same pattern as sendMessageThenReset: a and b are logged joined, and the returned
        // builder holds only fresh.
        logger.log(new StringBuilder(a).append(b).toString(), flag);
        return new StringBuilder(fresh);
    }

    public static Map unmodifiableCopy(HashMap hashMap) {
        // The map is copied first, so later changes to the passed HashMap do not show through the
        // read-only view; the copy is shallow and shares the keys and values.
        return Collections.unmodifiableMap(new HashMap(hashMap));
    }

    public static void logWarning(int code, String msgPart, String data, String tag) {
        // Joins code, msgPart and data with no separators; for example, 404, ": " and "x" log
        // "404: x" at warning level under tag.
        Log.w(tag, new StringBuilder().append(code).append(msgPart).append(data).toString());
    }

    public static void logWarningWithTail(int code, String msgPart, String data, String tail, String tag) {
        // Same as logWarning, with tail added at the end of the message.
        Log.w(tag, new StringBuilder().append(code).append(msgPart).append(data).append(tail).toString());
    }

    public static void logHmsError(Exception ex, StringBuilder errorBuilder, String tag) {
        // The message is appended to the caller's errorBuilder before logging, so the builder
        // keeps that text afterwards; a null message is appended as the text null.
        errorBuilder.append(ex.getMessage());
        HMSLog.e(tag, errorBuilder.toString());
    }

    public static void showErrorDialog(Exception ex, StringBuilder sb, String tag, boolean flag) {
        // Appends the exception message to sb and passes the whole text, with tag and flag, to HMS
        // LogUtil.e.
        sb.append(ex.getMessage());
        com.huawei.hms.base.ui.LogUtil.e(tag, sb.toString(), flag);
    }

    public static void sendMessage(String s, int i, DiagnosticLogger diagnosticLogger, boolean flag) {
        // Logs s followed by i; for example, ("retry ", 3) logs "retry 3" with flag.
        diagnosticLogger.log(new StringBuilder(s).append(i).toString(), flag);
    }

    public static int lengthPlus(String str, int offset) {
        // String.valueOf turns a null str into "null", so a null counts as length 4; for example,
        // ("abc", 2) returns 5.
        return String.valueOf(str).length() + offset;
    }

    public static void logInfo(String msgPart, int value, String tag) {
        // Logs msgPart directly followed by value at info level through HMSLog.
        HMSLog.i(tag, msgPart + value);
    }

    public static void reportEvent(StringBuilder sb, int code, String level, String dataStr, boolean flush) {
        // code is appended to the caller's sb, and the builder's whole text is passed as the
        // message argument along with level, dataStr and flush.
        sb.append(code);
        DebugLogger.info(level, dataStr, sb.toString(), flush);
    }

    public static void makeUnmodifiable(HashMap hashMap) {
        Collections.unmodifiableMap(new HashMap(hashMap));
    }

}
