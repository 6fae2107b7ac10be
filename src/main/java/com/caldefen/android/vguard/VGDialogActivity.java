/*
 * Shows a modal message dialog that is built in code from intent extras. When its single button is
 * pressed, it either closes the dialog or shuts the app down, depending on the dialog type.
 * onCreate reads the title, message, button text, dialog type and timeout type from the launching
 * intent, starts a Timer for some timeout types, and builds the layout. onClick then sends local
 * broadcasts and picks finish() or exitApplication() by dialogType. The timer is shared by
 * onCreate, onClick and onDestroy. Every extra key, intent action, service name and log text comes
 * from decodeString over the static byte table.
 */
package com.caldefen.android.vguard;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.TextUtil;

import com.caldefen.android.DialogCloseTask;
import com.caldefen.android.VosLogger;
import com.caldefen.android.GuardState;
import com.caldefen.android.internal.vguard.cache.DatabaseHandler;

import java.util.Timer;

/**
 * The activity passes itself to the button created in onCreate as its click listener, so onClick
 * is the only handler for that button.
 */
public class VGDialogActivity extends Activity implements View.OnClickListener {

    /**
     * These three start as empty strings, but Bundle.getString returns null for a missing extra,
     * so they may be null after onCreate; the click and layout code both allow for that.
     */
    private String title = "";
    private String message = "";
    private String buttonText = "";
    /**
     * Selects the click behaviour: 1 finishes only this activity, while 2, 3, 5 and 6 exit the
     * app. Any other value, including the default 0 when no extras arrive, only sends the first
     * broadcast.
     */
    private int dialogType;
    /**
     * Created only for timeout types 2, 3 and 5; it is cancelled in onClick's exit path and in
     * onDestroy.
     */
    private Timer timer;
    /**
     * Read once in onCreate to decide whether to schedule DialogCloseTask; values other than 2, 3
     * and 5 schedule nothing.
     */
    private int timeoutType;
    /**
     * This is an instance field, so getClass() reports the runtime class, which would be a
     * subclass name if the activity were subclassed.
     */
    private final String tag = getClass().getSimpleName();

    /**
     * This and the next two static helpers let code holding an instance read its tag and dialog
     * type, or run the private exitApplication on it.
     */
    public static String getClassName(VGDialogActivity activity) {
        return activity.tag;
    }

    public static int getDialogType(VGDialogActivity activity) {
        return activity.dialogType;
    }

    public static void exitApp(VGDialogActivity activity) {
        activity.exitApplication();
    }

    @Override
    public void onClick(View v) {
        // This first broadcast carries a boolean extra set to false and goes out on every click,
        // before the dialog type is looked at.
        Intent intent = new Intent(com.caldefen.android.vguard.VGDialogActivity.decodeString(21, 165, 20));
        intent.putExtra(com.caldefen.android.vguard.VGDialogActivity.decodeString(21, 190, 4), false);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // Both calls use the same arguments and so return the same interned string; this intent's
        // action and its int extra key are therefore identical, and the extra holds dialogType.
        Intent errorDialog = new Intent(com.caldefen.android.vguard.VGDialogActivity.decodeString(0, 42, 39));
        errorDialog.putExtra(com.caldefen.android.vguard.VGDialogActivity.decodeString(0, 42, 39), dialogType);
        switch (dialogType) {
            case 1:
                // The error broadcast is skipped when the button text equals GuardState.extraKey
                // ignoring case, and also when the text is null; the null test comes first, so
                // equalsIgnoreCase is never called on null.
                if (buttonText != null && !buttonText.equalsIgnoreCase(GuardState.extraKey)) {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(errorDialog);
                }
                // Type 1 leaves the timer running here; onDestroy, reached after finish(), cancels
                // it.
                finish();
                break;
            case 2:
            case 3:
            case 5:
            case 6:
                if (buttonText != null && !buttonText.equalsIgnoreCase(GuardState.extraKey)) {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(errorDialog);
                }
                // The timer is cancelled before exiting so a pending DialogCloseTask does not fire
                // after the exit steps have started.
                if (timer != null) {
                    timer.cancel();
                }

                exitApplication();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity does not finish on a touch outside its window; together with onKeyDown,
        // this leaves the button or the timer to end it.
        setFinishOnTouchOutside(false);
        // Without extras every field keeps its default: empty strings, dialogType 0 and
        // timeoutType 0. No timer starts and no layout is built in that case.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            title = bundle.getString(com.caldefen.android.vguard.VGDialogActivity.decodeString(2, 69, 1));
            message = bundle.getString(com.caldefen.android.vguard.VGDialogActivity.decodeString(9, 0, 3));
            buttonText = bundle.getString(com.caldefen.android.vguard.VGDialogActivity.decodeString(9, 217, 7));
            dialogType = bundle.getInt(com.caldefen.android.vguard.VGDialogActivity.decodeString(9, 168, 0));
            timeoutType = bundle.getInt(com.caldefen.android.vguard.VGDialogActivity.decodeString(21, 177, 6));
        }

        // Only timeout types 2, 3 and 5 get a timer, so a type 6 dialog exits on click but never
        // times out.
        switch (timeoutType) {
            case 2:
            case 3:
            case 5:
                // fall back to a 5 second timeout when none is configured
                if (GuardState.maxCacheSize <= 0) {
                    GuardState.maxCacheSize = 5000;
                }
                // The delay is GuardState.maxCacheSize milliseconds. The fallback above writes
                // 5000 into that shared static, so later dialogs also see 5000 rather than the
                // original zero or negative value.
                timer = new Timer(com.caldefen.android.vguard.VGDialogActivity.decodeString(37, 103, 6));
                timer.schedule(new DialogCloseTask(this), GuardState.maxCacheSize);
                break;
        }

        // TextUtils.isEmpty is true for null as well as "". A missing message or button text
        // therefore leaves the activity with no content view and no button, and only a timer, if
        // one was started, acts on it.
        if (!TextUtils.isEmpty(message) && !TextUtils.isEmpty(buttonText)) {
            LinearLayout linearLayout = new LinearLayout(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Gravity.END on the vertical container right-aligns the button, while both text views
            // override it with Gravity.START.
            linearLayout.setGravity(Gravity.END);
            linearLayout.setPadding(30, 30, 30, 20);
            linearLayout.setLayoutParams(layoutParams);
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            TextView headerTxt = new TextView(this);
            LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            headerParams.gravity = Gravity.START;
            headerTxt.setLayoutParams(headerParams);
            headerTxt.setText(title);
            headerTxt.setTextSize(14);
            headerTxt.setTypeface(headerTxt.getTypeface(), Typeface.BOLD);

            linearLayout.addView(headerTxt);

            TextView msgTxt = new TextView(this);
            LinearLayout.LayoutParams msgParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            msgParams.gravity = Gravity.START;
            msgTxt.setLayoutParams(msgParams);
            msgTxt.setText(message);

            linearLayout.addView(msgTxt);

            Button button = new Button(this);
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            buttonParams.setMargins(10, 50, 20, 10);
            button.setLayoutParams(buttonParams);
            button.setText(buttonText);
            button.setTextSize(16);
            button.setTypeface(button.getTypeface(), Typeface.BOLD);
            button.setPadding(20, 20, 20, 20);
            button.setOnClickListener(this);

            linearLayout.addView(button);
            // The whole layout is created in code and set here, so there is no layout resource to
            // edit for this dialog.
            setContentView(linearLayout);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers dialogs whose timeout type created no timer; clearing the field
        // drops the reference to the cancelled Timer.
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false without calling super skips Activity's own handling of the back key;
        // other keys still reach the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sends the given intent through the local broadcast manager of the supplied context, not of
     * this activity.
     */
    public static void broadcast(VGDialogActivity activity, Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void exitApplication() {
        try {
            // RESULT_CANCELED is what a caller that started this activity for a result receives
            // once it finishes.
            setResult(RESULT_CANCELED);
            // This broadcast goes out before jobs are cancelled and activities finished, so
            // receivers hear of the exit while the app is still running.
            Intent intent = new Intent(com.caldefen.android.vguard.VGDialogActivity.decodeString(0, 94, 22));
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            // cancelAll removes every job this app has scheduled with JobScheduler. If
            // getSystemService returns null, the resulting NullPointerException lands in the catch
            // below and finishAffinity is not reached.
            final JobScheduler jobScheduler = (JobScheduler) getApplicationContext().getSystemService(com.caldefen.android.vguard.VGDialogActivity.decodeString(12, 65, 8));
            jobScheduler.cancelAll();
            // finishAffinity closes this activity and the activities below it in the current task
            // that share its affinity.
            finishAffinity();
        } catch (Exception e) {
            // Any failure in the exit steps becomes a message with the exception appended. After
            // the failure the app is not exited by this method.
            String errorMessage = TextUtil.appendStringAndError(new StringBuilder(),
                    com.caldefen.android.vguard.VGDialogActivity.decodeString(21, 207, 14), e);
            String SDKKey = GuardState.cacheKey;
            DatabaseHandler databaseHandler = GuardState.databaseHandler;

            // The database log needs the handler, the key and the text to all be non-null. The
            // VosLogger call below runs in either case.
            if (databaseHandler != null
                    && SDKKey != null && errorMessage != null) {
                databaseHandler.log(SDKKey, errorMessage, false);
            }

            VosLogger.logInfo(com.caldefen.android.vguard.VGDialogActivity.decodeString(41, 243, 0),
                    com.caldefen.android.vguard.VGDialogActivity.decodeString(32, 232, 12), errorMessage, true);
        }
    }

    // Decodes an obfuscated string from the lookup table.
    private static String decodeString(final int ringPos, final int keyPos,
                                       final int delta) {
        // Builds a string of delta + 4 characters. The first is 118 - ringPos, and each later one
        // is the previous minus data[ringIndex] minus 2, with ringIndex starting at 247 - keyPos
        // and moving up by one per character. For example, the timer-name call (37, 103, 6) yields
        // 10 characters and reads data[144] through data[152].
        final byte[] key = com.caldefen.android.vguard.VGDialogActivity.data;

        // this gives us the size of the decoded text
        final int size = delta + 4;
        // this gives us the start index into the table
        int ringIndex = 247 - keyPos;
        // this gives us the first character, ringPos subtracted from 118
        int plainText = 118 - ringPos;
        // the decoded characters are placed here
        final byte output[] = new byte[size];
        // pos counts the characters written; the loop reads size - 1 table bytes because the first
        // character needs none.
        int pos = 0;

        while (true) {
            // write plainText as a byte to output[pos]
            output[pos] = (byte) plainText;
            // once all characters are written, return the string
            if (++pos == size) {
                // String(byte[], int hibyte) with hibyte 0 maps each byte, taken as unsigned, to
                // one char in the range 0 to 255. intern() makes equal results share one instance.
                return new String(output, 0).intern();
            }
            // the next character is the current one minus the next table byte, minus 2
            plainText = plainText - key[ringIndex] - 2;
            // Callers must keep 247 - keyPos + delta + 2 below data.length and keyPos at most 247,
            // or this index leaves the table and an ArrayIndexOutOfBoundsException is thrown.
            ringIndex++;
        }
    }

    /**
     * Read only by decodeString. Entries are differences between consecutive characters, not the
     * characters themselves, and the spans read by different calls may overlap, so changing one
     * string means recomputing its span and checking the other calls.
     */
    private static final byte[] data = {
            79,
            -109,
            63,
            -8,
            -30,
            -12,
            14,
            6,
            -16,
            -2,
            16,
            -8,
            0,
            41,
            24,
            13,
            1,
            -39,
            6,
            -13,
            -5,
            6,
            36,
            -36,
            -19,
            9,
            -15,
            11,
            -13,
            -7,
            41,
            -53,
            -1,
            -2,
            3,
            -1,
            24,
            -19,
            -21,
            2,
            -22,
            -1,
            3,
            28,
            -38,
            10,
            -13,
            49,
            -49,
            -2,
            78,
            -71,
            -15,
            -2,
            1,
            -5,
            80,
            -22,
            -1,
            3,
            28,
            -38,
            10,
            -13,
            9,
            -13,
            6,
            5,
            41,
            24,
            -4,
            -19,
            -3,
            18,
            -13,
            29,
            -36,
            9,
            -3,
            -4,
            9,
            -3,
            -4,
            -19,
            9,
            -8,
            -1,
            13,
            -6,
            0,
            -13,
            -2,
            8,
            -1,
            -4,
            -10,
            10,
            -25,
            13,
            1,
            -7,
            6,
            -13,
            -5,
            6,
            -36,
            9,
            -3,
            41,
            24,
            -1,
            41,
            -43,
            1,
            4,
            -10,
            47,
            24,
            -47,
            -22,
            -15,
            -9,
            18,
            -13,
            -2,
            -15,
            87,
            -83,
            -6,
            10,
            -13,
            -2,
            9,
            -7,
            5,
            69,
            -86,
            10,
            1,
            67,
            -35,
            -49,
            -2,
            64,
            -38,
            10,
            -13,
            82,
            -54,
            -23,
            -6,
            6,
            -15,
            9,
            4,
            -22,
            73,
            -53,
            -15,
            8,
            -16,
            1,
            4,
            3,
            52,
            -74,
            13,
            -16,
            18,
            -19,
            12,
            52,
            -26,
            -37,
            -7,
            3,
            -12,
            9,
            9,
            -13,
            6,
            5,
            -7,
            11,
            -19,
            14,
            -7,
            1,
            -1,
            -19,
            7,
            5,
            -15,
            41,
            -53,
            -1,
            -2,
            3,
            -1,
            24,
            -19,
            -21,
            2,
            56,
            24,
            9,
            4,
            -22,
            73,
            -53,
            -15,
            8,
            -16,
            1,
            4,
            3,
            52,
            -74,
            13,
            -16,
            18,
            -19,
            12,
            52,
            -36,
            -4,
            1,
            7,
            -5,
            -5,
            5,
            -28,
            9,
            10,
            -12,
            11,
            2,
            -21,
            -13,
            11,
            11,
            -16,
            1,
            -1,
            -1,
            -7,
            12,
            6,
            -16,
            -2,
            16,
            -8,
            0
    };

    /**
     * Same arguments as the VosLogger tag in exitApplication, so both refer to the same interned
     * string.
     */
    private final String name = com.caldefen.android.vguard.VGDialogActivity
            .decodeString(32, 232, 12);

}
