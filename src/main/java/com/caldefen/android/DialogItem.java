package com.caldefen.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Html;
import android.view.Window;
import android.view.WindowManager;

/**
 * A queued dialog. Its ordering and equality drive StateNotifier's sort and duplicate check.
 */
public class DialogItem implements Cloneable, Comparable {

    private static final byte[] encodedTable = {
    127, -41, 80, 123, -78, -7, 11, 44, -78, -3, 10, -2, 42, 14, 2, -38, 7, -12, -4, 7, 25, -25, -15, -1, 17, -7, 1, -67, -19, 5, 51, -1, 12, -69, -6, 7, -12, -4, 7, 56, -70, 10, -8, -9, 78, -2, -4, 11
    };
    private final Context context;
    public String title;
    public String body;
    public Runnable dismissTask;
    public Handler handler;
    public String buttonLabel;
    private int order = -1;
    public int priority;
    public final int originalPriority;

    /**
     * context must be non-null, because the handler binds to its main looper. A null message
     * leaves body null, and an HTML message keeps only its text.
     */
    public DialogItem(Context context, int priority, String title, String message, String buttonLabel) {
        this.context = context;
        this.priority = priority;
        this.originalPriority = priority;
        this.title = title;
        if (message != null) {
            this.body = Html.fromHtml(message).toString();
        }
        this.buttonLabel = buttonLabel;
        this.handler = new Handler(context.getMainLooper());
        // showDialog reposts this task, so the dialog reappears every 3500 ms until onDismiss
        // stops it.
        this.dismissTask = () -> showDialog();
    }

    private void showDialog() {
        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setPositiveButton(buttonLabel, (dialog, which) -> onDismiss(dialog, which));
            Dialog dialog = builder.setTitle(title).setMessage(body).create();
            // Not cancelable, so the positive button, which ends the repeat, is the only way out.
            dialog.setCancelable(false);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setType(WindowManager.LayoutParams.TYPE_TOAST);
            }
            try {
                // A failed show is ignored and the repeat is still scheduled.
                dialog.show();
            } catch (Exception e) {
            }
            if (handler != null) {
                handler.postDelayed(dismissTask, 3500L);
            }
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public int compareTo(Object obj) {
        DialogItem dialogItem = (DialogItem) obj;
        return (dialogItem == null || priority >= dialogItem.priority) ? 1 : -1;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DialogItem) {
            try {
                DialogItem dialogItem = (DialogItem) obj;
                boolean samePriority = dialogItem.priority == priority || dialogItem.order == priority;
                // A null title or body on the other item throws inside the try and counts as not
                // equal.
                if (samePriority && dialogItem.title.equals(title) && dialogItem.body.equals(body)) {
                    return true;
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return ((((((buttonLabel == null ? 0 : buttonLabel.hashCode()) + 31) * 31) + (body == null ? 0 : body.hashCode())) * 31) + priority) * 31 + (title != null ? title.hashCode() : 0);
    }

    @Override
    public String toString() {
        return title + decodeString(54, 13, 27) + body + decodeString(54, encodedTable[32], 23) + priority + decodeString(54, 13, -encodedTable[18]) + buttonLabel;
    }

    /**
     * Clearing handler and dismissTask ends the 3500 ms repeat, so StateNotifier's removeCallbacks
     * check then skips.
     */
    private void onDismiss(DialogInterface dialog, int which) {
        if (dialog != null) {
            dialog.dismiss();
        }
        if (handler != null) {
            handler.removeCallbacks(dismissTask);
        }
        this.handler = null;
        this.dismissTask = null;
    }

    // Decodes a string from the encoded table.
    private static String decodeString(int valueSeed, int lengthSeed, int indexSeed) {
        // The first byte is 86 - valueSeed, and the length is 18 - lengthSeed, so 13 gives 5
        // characters.
        int index = 31 - indexSeed;
        int value = 86 - valueSeed;
        int length = 18 - lengthSeed;
        byte[] chars = new byte[length];
        int last = length - 1;
        int pos = -1;
        while (true) {
            pos++;
            chars[pos] = (byte) value;
            if (pos == last) {
                return new String(chars, 0).intern();
            }
            value = (value - encodedTable[index]) - 1;
            index++;
        }
    }
}
