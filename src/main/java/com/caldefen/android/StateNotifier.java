package com.caldefen.android;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import com.caldefen.android.internal.vguard.util.Utility;
import com.caldefen.android.vguard.AppInBackgroundFinder;
import com.caldefen.android.vguard.LocalBroadcastManager;
import com.caldefen.android.vguard.VGDialogActivity;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide queue of dialogs shown one at a time through VGDialogActivity. The recorded state
 * names decide when the queue may be drained.
 */
public class StateNotifier {
    private static final byte[] encodedTable = {
    3, -27, 26, 126, -7, -5, 9, -16, 6, 69, -85, 2, -5, -4, 9, -7, 5, 69, -71, -15, -2, 54, 12, -25, -21, 2, 57, -61, 56, -47, -23, 10, -12, 11, 2, -21, -1, 41, -53, -1, -2, 3, -1, 24, -19, -21, 2, 9, -9, -10, 31, 13, 1, -39, 6, -13, -5, 6, 69, -85, 9, -9, -10, 49, -39, 6, -13, -5, 6, 25, -31, -12, -3, 82, -68, -1, -4, -10, 2, -13, 1, -8, 5, 8, 40, 24, -80, -3, -7, 82, -85, 9, -9, -10, 85, -67, -13, 5, -15, -4, 82, -68, -5, 0, 0, -22, 0, 12, 67, -81, 7, 9, -9, -10, 31, 13, 1, -39, 6, -13, -5, 6, 69, -85, 9, -9, -10, 49, -39, 6, -13, -5, 6, 25, -31, -12, -3, 82, -68, -1, -4, -10, 2, -13, 1, -8, 5, 8, 40, 24, -4, -19, -3, 18, -13, 29, -36, 9, -3, -15, -2, 1, -5, 80, -75, -7, 76, -69, -11, -5, -1, 3, -7, 5, 69, -70, -7, 6, -13, -5, 6, 69, -4, 9, -3, -4, -19, 9, -8, -1, 13, -6, 0, -13, -2, 8, -1, -4, -10, 10, -25, 13, 1, -7, 6, -13, -5, 6, -6, -2, 6, -1, -7, 6, -21, 13, 1, -21, 13, 4, -23, 9, -6, 6, 4, -23, 9, -6, 6, 4, -29, 9, -1, 7, 9, -13, 6, 5, 55, -46, -23, 10, -12, 11, 2, -21, -1, 1, -21, 13, 4, -23, 9, -6, 6, 4, -8, -21, 6, 5, -11, 11, -1, 6, -16, -2, 16, -8, 0
    };

    private static int offset = 136;
    private static StateNotifier instance;
    private static volatile boolean dialogShowing;
    /**
     * Static, so it is shared by every instance and by DialogResultReceiver, which removes the
     * head after each dialog result. It is copy-on-write, so toArray and iteration need no lock.
     */
    private static final CopyOnWriteArrayList pendingDialogs = new CopyOnWriteArrayList<>();
    /**
     * Maps each state name seen so far to true. It is cleared only when showNext finds the queue
     * empty.
     */
    private static final ConcurrentHashMap pendingStates = new ConcurrentHashMap<>();

    private DialogItem currentItem;
    private AlertDialog.Builder dialogBuilder;

    private DialogResultReceiver receiver;
    private Handler handler;
    public boolean ready;
    private String message;

    public static DialogResultReceiver getReceiver(StateNotifier notifier) {
        return notifier.receiver;
    }

    public static CopyOnWriteArrayList getPendingDialogs() {
        return pendingDialogs;
    }

    public static void showPending(StateNotifier notifier, Context context, CopyOnWriteArrayList list) {
        notifier.showNext(context, list);
    }

    /**
     * Synchronized, so concurrent updates check the gate and set dialogShowing one at a time. One
     * particular name shows the queue straight away. Any other name is recorded first, and the
     * queue is shown only when the recorded set allows it.
     */
    public final synchronized void onStateUpdate(Context context, String state, boolean flag) {
        if (state != null && state.equals(decodeString(encodedTable[238], encodedTable[28], encodedTable[33]))) {
            if (!dialogShowing) {
                showNext(context, pendingDialogs);
            }
        } else {
            // ConcurrentHashMap throws NullPointerException for a null key, so a null name must
            // not reach this branch.
            pendingStates.put(state, true);
            if (pendingStates.size() > 0) {
                // Both of these two states must already be recorded, or nothing is shown.
                if (((Boolean) true).equals(pendingStates.get(decodeString(offset | 0x65, -encodedTable[38], encodedTable[83]))) && ((Boolean) true).equals(pendingStates.get(decodeString(encodedTable[69], encodedTable[238], encodedTable[83])))) {
                    // With both present, the queue is shown if two further states are recorded,
                    // ready is set and errorCode is 1. Otherwise it is still shown, unless
                    // errorCode is nonzero and dialogs are suppressed for this context.
                    if (!((Boolean) true).equals(pendingStates.get(decodeString(encodedTable[266], encodedTable[266] | 32, encodedTable[266]))) || !((Boolean) true).equals(pendingStates.get(decodeString(-encodedTable[29], -encodedTable[239], encodedTable[266]))) || !ready || GuardState.errorCode != 1) {
                        if (!((Boolean) true).equals(pendingStates.get(decodeString(offset | 0x65, -encodedTable[38], encodedTable[83]))) || !((Boolean) true).equals(pendingStates.get(decodeString(encodedTable[69], encodedTable[238], encodedTable[83]))) || GuardState.errorCode != 0 && Utility.isDialogSuppressed(context)) {
                            return;
                        }
                    }
                } else {
                    return;
                }
                // Prevents a second launch while a dialog is up. The flag is reset only by
                // showNext on an empty list.
                if (!dialogShowing) {
                    showNext(context, pendingDialogs);
                }
            }
        }
    }

    /**
     * Uses DialogItem.equals, so an item with the same title, body and matching priority is not
     * queued twice. Null is ignored.
     */
    public static void enqueue(DialogItem dialogItem) {
        if (dialogItem != null && !pendingDialogs.contains(dialogItem)) {
            pendingDialogs.add(dialogItem);
        }
    }

    /**
     * Shows the head of a non-empty list after sorting. On an empty list it cancels the current
     * item's repeat and resets all shown state. If the app was last seen in the background,
     * nothing changes and the queue waits for a later call.
     */
    private void showNext(Context context, CopyOnWriteArrayList list) {
        if (list != null && list.size() > 0) {
            boolean isInBackground = AppInBackgroundFinder.getInstance().wasInBackground();
            if (!isInBackground) {
                sortList(list);
                dialogShowing = true;
                handler = new Handler(context.getMainLooper());
                dialogBuilder = new AlertDialog.Builder(context);
                try {
                    // Shows a clone, so the priority and button changes below touch only the shown
                    // copy, not the queued item.
                    currentItem = (DialogItem) ((DialogItem) list.get(0)).clone();
                } catch (Exception e) {
                    currentItem = null;
                }
                if (currentItem == null) {
                    return;
                }
                String title = this.currentItem.title;
                String body = this.currentItem.body;
                this.message = this.currentItem.buttonLabel;
                // With more dialogs waiting, the button text is replaced and the shown priority
                // becomes 1. originalPriority keeps the item's own value.
                if (list.size() > 1 && GuardState.extraKey != null) {
                    this.message = GuardState.extraKey;
                    this.currentItem.priority = 1;
                } else if (list.size() > 1) {
                    this.message = decodeString(240, -encodedTable[27], 38);
                    this.currentItem.priority = 1;
                }
                // Posted to the main looper, so the activity is started on the UI thread whichever
                // thread called in.
                handler.post(() -> launchDialogActivity(body, context, title));
                return;
            }
            return;
        }
        DialogItem dialogItem = currentItem;
        if (dialogItem != null && dialogItem.handler != null) {
            currentItem.handler.removeCallbacks(currentItem.dismissTask);
        }
        // An empty queue means everything was shown. Forgetting the states makes the gate in
        // onStateUpdate apply afresh.
        pendingStates.clear();
        dialogShowing = false;
        currentItem = null;
    }

    private void launchDialogActivity(String body, Context context, String title) {
        if (body == null) {
            if (!pendingDialogs.isEmpty()) {
                pendingDialogs.remove(0);
            }
            showNext(context, pendingDialogs);
            return;
        }
        receiver = new DialogResultReceiver();
        // One receiver per launched dialog. It removes the shown item, shows the next one and
        // unregisters itself.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(decodeString(78, encodedTable[37], -encodedTable[44])));
        Intent intent = new Intent(context, VGDialogActivity.class);
        // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK (0x10000000), needed to start an activity
        // from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        bundle.putString(decodeString(encodedTable[155], 60, encodedTable[103]), title);
        bundle.putString(decodeString(encodedTable[103], encodedTable[103] | 58, encodedTable[110]), body);
        bundle.putString(decodeString(226, encodedTable[21], encodedTable[110]), this.message);
        bundle.putInt(decodeString(-encodedTable[109], -encodedTable[27], encodedTable[110]), this.currentItem.priority);
        bundle.putInt(decodeString(113, encodedTable[238], -encodedTable[44]), this.currentItem.originalPriority);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Sorts through DialogItem.compareTo, giving ascending priority, so the lowest value is shown
     * first. Any exception, such as a null element, is swallowed and the list keeps its order.
     */
    private synchronized void sortList(CopyOnWriteArrayList list) {
        try {
            Object[] items = list.toArray();
            Arrays.sort(items);
            for (int i = 0; items.length > i; i++) {
                if (items[i] != null) {
                    list.set(i, (DialogItem) items[i]);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Created lazily under the class lock. All callers share one instance and therefore one
     * receiver field.
     */
    public static synchronized StateNotifier getInstance() {
        if (instance == null) {
            instance = new StateNotifier();
        }
        return instance;
    }

    public final class DialogResultReceiver extends BroadcastReceiver {
        private StateNotifier outer;
        private static final byte[] encodedTable = {
        124, 115, -53, -128, 17, -4, -8, -33, 33, -15, 8, -1, 14, -14, 3, -4, -18, 1, -5, 8, -3, -13, -4, -1, 5, -15, 20, -18, -6, 2, -11, 8, 0, -11
        };

        public DialogResultReceiver() {
            this.outer = StateNotifier.this;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Broadcasts with any other action are ignored.
            if (decodeString(encodedTable[32], encodedTable[32], encodedTable[32]).intern().equals(intent.getAction())) {
                try {
                    Bundle extras = intent.getExtras();
                    // A true boolean extra drops the whole queue. Otherwise only the head, which
                    // was just shown, is removed.
                    if (extras != null && extras.containsKey(decodeString(encodedTable[17], encodedTable[32], encodedTable[17]).intern()) && extras.getBoolean(decodeString(encodedTable[17], encodedTable[32], encodedTable[17]).intern()) && !StateNotifier.getPendingDialogs().isEmpty()) {
                        StateNotifier.getPendingDialogs().clear();
                    }
                    if (!StateNotifier.getPendingDialogs().isEmpty()) {
                        StateNotifier.getPendingDialogs().remove(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs even after an exception, so the queue always advances. An empty queue makes
                // showNext reset the shown state.
                StateNotifier.showPending(this.outer, context, StateNotifier.getPendingDialogs());
                // Unregisters through the notifier's field. A new receiver replaces that field
                // only when the posted launch runs.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(StateNotifier.getReceiver(this.outer));
            }
        }

        // Decodes a string from this receiver's encoded table.
        private static String decodeString(int indexSeed, int valueSeed, int lengthSeed) {
            // The first byte is 97 - 3 * valueSeed. Each following byte adds the table entry plus
            // 3, truncated to a byte. The length, 24 - 16 * lengthSeed, must be at least 1.
            int value = 97 - valueSeed * 3;
            byte[] table = encodedTable;
            int length = 24 - lengthSeed * 16;
            int index = 11 - indexSeed * 7;
            byte[] chars = new byte[length];
            int pos = 0;
            while (true) {
                int next = pos + 1;
                chars[pos] = (byte) value;
                if (next == length) {
                    return new String(chars, 0);
                }
                value = value + table[index] + 3;
                index++;
                pos = next;
            }
        }
    }

    // Decodes a string from the encoded table.
    private static String decodeString(int indexSeed, int lengthSeed, int valueSeed) {
        // The length is 65 - lengthSeed, so lengthSeed 60 gives 5 characters. String(byte[], 0)
        // maps each byte to a char from 0 to 255.
        int index = 263 - indexSeed;
        int value = 116 - valueSeed;
        int length = 65 - lengthSeed;
        byte[] chars = new byte[length];
        int pos = 0;
        while (true) {
            chars[pos] = (byte) value;
            int next = pos + 1;
            if (next == length) {
                return new String(chars, 0).intern();
            }
            value = (value - encodedTable[index]) - 2;
            pos = next;
            index++;
        }
    }
}
