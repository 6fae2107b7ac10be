/*
 * Base activity that attaches the VGuard instance to the activity lifecycle and listens for one
 * local broadcast. onCreate obtains the shared VGuardImpl, wraps it in an ActivityLifecycleHook,
 * and registers a VGuardBroadcastReceiver under an action built by decodeString. onPause and
 * onResume forward that hook to VGuard, and onDestroy unregisters the receiver. Any exception
 * during setup is swallowed, so the later callbacks check for null before using what onCreate may
 * have left unset.
 */
package com.caldefen.android.vguard;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;

import com.caldefen.android.VGuardImpl;

public class VGuardActivity extends Activity {

    /**
     * Public so that subclasses and other code can reach the instance; it stays null when setup in
     * onCreate threw before the assignment.
     */
    public VGuard mVGuard;

    private ActivityLifecycleHook lifecycleHook;

    private VGuardBroadcastReceiver receiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // The result is cast to VGuardImpl on the next line, so getInstance must return that
            // class here; otherwise the ClassCastException is silently caught.
            mVGuard = VGuardImpl.getInstance(this);
            lifecycleHook = new ActivityLifecycleHook((VGuardImpl) mVGuard);

            // Registered with the local broadcast manager, so it receives only intents sent
            // in-process through LocalBroadcastManager with the matching action.
            receiver = new VGuardBroadcastReceiver(this);
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                    new IntentFilter(decodeString(0, 1, 0).intern()));

        } catch (Exception e) {

        }
    }

    @Override
    public void onDestroy() {
        // receiver is null when onCreate failed before creating it; this check keeps
        // unregisterReceiver from being called for a receiver that was never registered.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
        super.onDestroy();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // onPause and onResume forward the same lifecycleHook object, so VGuard sees one hook per
        // activity across pause and resume.
        if (mVGuard != null)
            mVGuard.onPause(lifecycleHook);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        if (mVGuard != null)
            mVGuard.onResume(lifecycleHook);
    }

    // Decodes an obfuscated string from the lookup table.
    private static String decodeString(final int ringPos, final int keyPos,
                                       final int delta) {
        // Builds 26 - 12 * delta characters. The first is keyPos * 32 + 86, and each later one is
        // the previous plus the next table byte minus 1, with ringIndex starting at 16 - 13 *
        // ringPos and pre-incremented before each read. For the call in onCreate, (0, 1, 0) gives
        // 26 characters starting at value 118 and reads encodedStrings[17] through [41], the last
        // entry of the 42-byte table.
        final byte[] key = com.caldefen.android.vguard.VGuardActivity.encodedStrings;

        // this gives us the size of the decoded text
        final int size = 26 - 12 * delta;
        // this gives us the ring index
        int ringIndex =  16 - 13
                * ringPos;
        // this gives us the first character
        int plainText = keyPos * 32 + 86;
        // the decoded characters are placed here
        final byte output[] = new byte[size];
        // we set pos to 0
        int pos = 0;

        while (true) {
            // write plainText as a byte to output[pos]
            output[pos] = (byte) plainText;
            // if position is at max return the output else do:
            if (pos == size - 1) {
                // get the String out of the decoded text and return it
                return new String(output, 0);
            }
            // pos advances before the next character is computed, and the exit test above compares
            // it with size - 1, so exactly size bytes are written.
            pos++;
            // the next character is the current one plus the next table byte, minus 1
            plainText = plainText + key[++ringIndex] - 1;

        }
    }

    private static int key = 189;

    /**
     * Used only by decodeString. Each entry is added to the previous character, so this array and
     * the call arguments must change together.
     */
    private static final byte[] encodedStrings = {
                                                   16,
                                                   -22,
                                                   -41,
                                                   85,
                                                   -14,
                                                   47,
                                                   -19,
                                                   18,
                                                   -13,
                                                   -34,
                                                   35,
                                                   18,
                                                   -10,
                                                   14,
                                                   -12,
                                                   12,
                                                   6,
                                                   -10,
                                                   -5,
                                                   21,
                                                   -74,
                                                   52,
                                                   14,
                                                   -9,
                                                   15,
                                                   -2,
                                                   -5,
                                                   -4,
                                                   -53,
                                                   73,
                                                   -14,
                                                   15,
                                                   -19,
                                                   18,
                                                   -13,
                                                   -53,
                                                   25,
                                                   36,
                                                   6,
                                                   -4,
                                                   11,
                                                   -10
    };

}
