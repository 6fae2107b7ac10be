package com.caldefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.text.InputType;
import android.widget.PopupWindow;

import app.security.storage.GeneralPreferences;

import com.caldefen.android.secure.keyboard.VKSecureEditText;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The secure keypad as the app sets it up (GeneralPreferences.configureKeypad): a focused VKSecureEditText
 * shows the keypad; keys of the app's layouts type into it, shift and the symbols key switch layouts.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreatKeypadTest {
    private KeyboardView view;
    private KeyboardView.OnKeyboardActionListener keys;

    @Test
    public void keysTypedOnTheKeypadReachTheField() throws Exception {
        VKSecureEditText field = focusedField(InputType.TYPE_CLASS_TEXT);

        press('a');
        shift();                                         // one capital, then lower case again
        press('B');                                      // the caps layout's key
        press('c');
        press(-2);                                       // symbols
        press('@');
        shift();                                         // second symbols page
        press('{');
        press(-2);                                       // back to letters
        press(32);
        press('z');
        press(-5);
        assertEquals("aBc@{ ", field.getText().toString());

        Thread.sleep(250);
        press(-1);
        press(-1);                                       // double shift: caps lock holds
        press('D');
        press('E');
        assertEquals("aBc@{ DE", field.getText().toString());
        shift();                                         // caps lock off
        press(-2);
        press(-2);                                       // symbols and back: still lower case
        press('f');
        assertEquals("aBc@{ DEf", field.getText().toString());

        press(10);                                       // done closes the keypad
        assertNull(VKSecureEditText.getKeyboardPopup(field));
    }

    @Test
    public void numberFieldsGetTheDigitPad() throws Exception {
        VKSecureEditText field = focusedField(InputType.TYPE_CLASS_NUMBER);
        press('4');
        press('2');
        press(-5);
        press('7');
        assertEquals("47", field.getText().toString());
    }

    private VKSecureEditText focusedField(int inputType) {
        GeneralPreferences.configureKeypad();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VKSecureEditText field = new VKSecureEditText(activity);
        field.setInputType(inputType);
        activity.setContentView(field);
        field.requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = VKSecureEditText.getKeyboardPopup(field);
        assertNotNull(popup);
        assertTrue(popup.isShowing());
        view = (KeyboardView) popup.getContentView();
        keys = ReflectionHelpers.callInstanceMethod(view, "getOnKeyboardActionListener");
        return field;
    }

    /** Presses the key with this code on the layout shown now (failing if that layout has none). */
    private void press(int code) {
        for (Keyboard.Key key : view.getKeyboard().getKeys()) {
            if (key.codes[0] == code) {
                keys.onKey(code, key.codes);
                return;
            }
        }
        throw new AssertionError("no key " + code + " on the layout shown");
    }

    /** A single shift: the listener holds it back for the double-tap window (real time), then acts. */
    private void shift() throws InterruptedException {
        Thread.sleep(250);
        press(-1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }
}
