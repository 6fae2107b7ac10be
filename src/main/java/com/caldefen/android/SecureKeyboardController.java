/*
 * Drives an on-screen keyboard that writes into a VKSecureEditText. createKeyboardView inflates
 * the keyboard view, picks letter or number layouts from the edit text's input class and registers
 * this object as the key listener; keystrokes then arrive through RepeatingKeyListener as
 * onKeyRepeat or onKeyDoubleTap. Each handler checks which of up to five Keyboard objects is
 * showing, by identity, and then inserts a character, sends a delete key event, fires the editor
 * action or switches layouts. capsLockState records whether capitals are off, on for one letter or
 * locked.
 */
package com.caldefen.android;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;

import com.caldefen.android.secure.keyboard.CapsLockState;
import com.caldefen.android.secure.keyboard.SpecialKeyListener;
import com.caldefen.android.secure.keyboard.VKSecureEditText;
import com.caldefen.android.secure.keyboard.VKeySecureKeypad;

import java.util.Collections;
import java.util.List;

public final class SecureKeyboardController extends RepeatingKeyListener {

  /**
   * Read only by createKeyboardView to build the name it passes to getSystemService.
   */
  private static final byte[] encodedData2 = new byte[]{90, 114, 125, 37, -1, 40, -45, -8, 17, -12, 5, 15, -15, -17, 24, 9, -28, -22, 61, -1, 22, 9, -28, -22, 87, -79, 40, -32, -17, -5, 37, -37, 10, -10, 22, -35, 17, -21, 13, 41, -5, -10, 16, -15, 80, -86, 3, 77, -55, -29, -2, 9, -15, 47, -45, -2, -29, -2, 9, -15, 47, -45, -2, 74, -86, 3, 77, -78, -5, -10, 16, -15, 9, -2, -28, -22, 21, -15, 12, -19, 12, 12, -21, 2, -20, -1, 22, 9, -28, -22, 61, 9, -26, 8, -8, -1, 19, -12, -7, 6, -8, 9, -21, 13, -15};

  /**
   * createKeyboardView uses offset - 2 as its table index shift, which is zero with this value.
   */
  private static int offset = 2;

  // Character codes of the digits '0' to '9'
  private final static int[] digitCodes = new int[]{
      48, 49, 50,
      51, 52, 53,
      54, 55, 56,
      57
  };

  /**
   * LOWER, UPPER (capitals for the next letter only) or UPPER_ALL (locked); changed by shift
   * handling and read when leaving the symbol layouts.
   */
  public CapsLockState capsLockState;

  private final Context context;

  /**
   * The letter and symbol keyboards are created only for text input, and the numbers keyboard only
   * for number, phone or date input; the rest stay null.
   */
  private Keyboard qwertyKeyboard;

  private Keyboard qwertyCapsKeyboard;

  private Keyboard symbolsKeyboard;

  private Keyboard symbols2Keyboard;

  private Keyboard numbersKeyboard;

  private KeyboardView keyboardView;

  private Keyboard currentKeyboard;

  private final SpecialKeyListener specialKeyListener;

  private final boolean shuffleDigits;

  private final VKSecureEditText editText;

  public SecureKeyboardController(VKSecureEditText secureEditText, boolean shuffleDigits, VKSecureEditText specialKeyListener, CapsLockState capsLockState) {
    this.editText = secureEditText;
    this.context = this.editText.getContext();
    this.shuffleDigits = shuffleDigits;
    this.specialKeyListener = specialKeyListener;
    this.capsLockState = capsLockState;
  }

  /**
   * Reports code 10 to the special-key listener, then runs the edit text's editor action from its
   * IME options. With IME_ACTION_DONE | IME_FLAG_NO_EXTRACT_UI, masking by IME_MASK_ACTION leaves
   * 6, the done action.
   */
  private void performEditorAction() {
    this.specialKeyListener.onSpecialKeyClicked(10);

    int keyActionId = this.editText.getImeOptions() & EditorInfo.IME_MASK_ACTION;
    this.editText.onEditorAction(keyActionId);
  }

  /**
   * Gives the digit keys of the numbers keyboard a random order of 0 to 9. Each digit key draws
   * one value from the buffer of unused digits and removes it, so no digit repeats; both the label
   * and the first code change, so the character typed matches the one shown.
   */
  private void shuffleNumberKeys() {
    final ShuffleBuffer shuffleBuffer = new ShuffleBuffer();
    for (int i = 0; i <= 9; i++) {
      shuffleBuffer.items.add(i);
    }

    this.currentKeyboard = this.keyboardView.getKeyboard();
    // Acts only when the numbers keyboard is the one showing, so it has to run after
    // setKeyboard(numbersKeyboard).
    if (this.currentKeyboard == this.numbersKeyboard) {
      List<Keyboard.Key> keys = this.currentKeyboard.getKeys();
      for (Keyboard.Key key : keys) {
        int code = key.codes[0];
        // Codes 48 to 57 are the characters '0' to '9'; keys such as delete and enter keep their
        // codes.
        boolean isDigit = code >= 48 && code <= 57;
        if (isDigit) {
          int selected = -1;
          if (!shuffleBuffer.items.isEmpty()) {
            // Shuffle the buffer before picking an item randomly
            Collections.shuffle(shuffleBuffer.items);
            double maxValue = shuffleBuffer.items.size() - 1;
            // The ratio from FileSeedReader is scaled by size - 1 and truncated; with 10 items
            // left and a ratio of 0.5 the index is (int) 4.5 = 4.
            int randomValue = (int) (FileSeedReader.seedRatio(0.0, 1.0) * maxValue);
            selected = shuffleBuffer.items.get(randomValue);
            shuffleBuffer.items.remove(randomValue);
          }
          key.label = "" + selected;
          key.codes[0] = digitCodes[selected];
        }
      }
    }
  }

  /**
   * Must run before any key arrives, since it creates keyboardView, which every key handler uses.
   */
  public final KeyboardView createKeyboardView() {
    final Context context = this.context;

    // Decode the service name from the table
    byte[] data = SecureKeyboardController.encodedData2;
    int lengthOffset = -data[98];
    int indexShift = offset - 2;
    int value = 111 - data[46];
    int length = 22 - lengthOffset;
    int index = 91 - indexShift;
    byte[] nameBytes = new byte[length];
    int position = -1;
    int last = length - 1;
    // Fills nameBytes one code at a time: each next code is the previous one plus the negated
    // table entry minus two, stopping after length codes.
    while (true) {
      position = position + 1;
      nameBytes[position] = (byte) value;
      if (position == last) {
        break;
      }
      int step = -data[index];
      index++;
      value = value + step - 2;
    }
    LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(new String(nameBytes, 0).intern());

    if (layoutInflater != null) {
      keyboardView = (KeyboardView) layoutInflater.inflate(VKeySecureKeypad.VKSecureKeyboardLayout, null);
    }

    this.keyboardView.setPreviewEnabled(false);

    // Input classes other than text, number, phone and datetime get no keyboard set here.
    int keyType = (this.editText.getInputType()) & InputType.TYPE_MASK_CLASS;
    switch (keyType) {
      case InputType.TYPE_CLASS_TEXT: {
        qwertyKeyboard = new Keyboard(context, VKeySecureKeypad.qwertyLayout);
        qwertyCapsKeyboard = new Keyboard(context, VKeySecureKeypad.qwertyCapsLayout);
        symbolsKeyboard = new Keyboard(context, VKeySecureKeypad.numbersSymbolsLayout);
        symbols2Keyboard = new Keyboard(context, VKeySecureKeypad.numbersSymbolsLayout2);

        // UPPER and UPPER_ALL both start on the capital layout, and LOWER starts on lowercase.
        if ((capsLockState == CapsLockState.CAPS_LOCK_STATE_UPPER) || (capsLockState == CapsLockState.CAPS_LOCK_STATE_UPPER_ALL)) {
          keyboardView.setKeyboard(qwertyCapsKeyboard);
        } else {
          keyboardView.setKeyboard(qwertyKeyboard);
        }
        break;
      }
      case InputType.TYPE_CLASS_NUMBER:
      case InputType.TYPE_CLASS_PHONE:
      case InputType.TYPE_CLASS_DATETIME: {
        numbersKeyboard = new Keyboard(context, VKeySecureKeypad.numbersLayout);
        keyboardView.setKeyboard(numbersKeyboard);

        if (shuffleDigits) {
          shuffleNumberKeys();
        }
        break;
      }
    }

    this.currentKeyboard = this.keyboardView.getKeyboard();
    // From here key events reach onKey in RepeatingKeyListener, which calls back onKeyRepeat or
    // onKeyDoubleTap.
    this.keyboardView.setOnKeyboardActionListener(this);

    return this.keyboardView;
  }

  @Override
  public final void onKeyRepeat(int primaryCode) {
    // Re-read on every key, because layout switches go through keyboardView and the branch below
    // depends on which keyboard is showing now.
    this.currentKeyboard = this.keyboardView.getKeyboard();

    if (currentKeyboard == qwertyKeyboard) {
      switch (primaryCode) {
        case Keyboard.KEYCODE_DELETE:
          editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
          break;

        // Code 10 is the newline character and stands for the enter key.
        case 10:
          performEditorAction();
          break;

        // A single shift gives capitals for one letter; updateCapsLock switches back after the
        // next ordinary key.
        case Keyboard.KEYCODE_SHIFT:
          keyboardView.setKeyboard(qwertyCapsKeyboard);
          capsLockState = CapsLockState.CAPS_LOCK_STATE_UPPER;
          break;

        case Keyboard.KEYCODE_MODE_CHANGE:
          keyboardView.setKeyboard(symbolsKeyboard);
          break;

        default:
          // The key code itself is inserted as the character.
          char code = (char) primaryCode;
          String text = String.valueOf(code);
          editText.addText(text);
          break;
      }

      updateCapsLock(primaryCode);
    } else if (currentKeyboard == qwertyCapsKeyboard) {
      switch (primaryCode) {
        case Keyboard.KEYCODE_DELETE:
          editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
          break;

        case 10:
          performEditorAction();
          break;

        case Keyboard.KEYCODE_SHIFT:
          keyboardView.setKeyboard(qwertyKeyboard);
          capsLockState = CapsLockState.CAPS_LOCK_STATE_LOWER;
          break;

        case Keyboard.KEYCODE_MODE_CHANGE:
          keyboardView.setKeyboard(symbolsKeyboard);
          break;

        default:
          // Upper-cases the code before inserting, so the letter comes out as a capital whatever
          // code the key carries.
          char code = (char) Character.toUpperCase(primaryCode);
          String text = String.valueOf(code);
          editText.addText(text);
          break;
      }

      updateCapsLock(primaryCode);
    } else if (currentKeyboard == symbolsKeyboard) {
      switch (primaryCode) {
        case Keyboard.KEYCODE_DELETE:
          editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
          break;

        case 10:
          performEditorAction();
          break;

        // On the symbol layouts shift flips between the two symbol pages.
        case Keyboard.KEYCODE_SHIFT:
          keyboardView.setKeyboard(symbols2Keyboard);
          break;

        case Keyboard.KEYCODE_MODE_CHANGE:
          // Returns to capitals only when caps lock is fully on; a one-letter UPPER state goes
          // back to lowercase.
          if (capsLockState == CapsLockState.CAPS_LOCK_STATE_UPPER_ALL) {
            keyboardView.setKeyboard(qwertyCapsKeyboard);
          } else {
            keyboardView.setKeyboard(qwertyKeyboard);
          }
          break;

        default:
          char code = (char) primaryCode;
          String text = String.valueOf(code);
          editText.addText(text);
          break;
      }
    } else if (currentKeyboard == symbols2Keyboard) {
      switch (primaryCode) {
        case Keyboard.KEYCODE_DELETE:
          editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
          break;

        case 10:
          performEditorAction();
          break;

        case Keyboard.KEYCODE_SHIFT:
          keyboardView.setKeyboard(symbolsKeyboard);
          break;

        case Keyboard.KEYCODE_MODE_CHANGE:
          if (capsLockState == CapsLockState.CAPS_LOCK_STATE_UPPER_ALL) {
            keyboardView.setKeyboard(qwertyCapsKeyboard);
          } else {
            keyboardView.setKeyboard(qwertyKeyboard);
          }
          break;

        default:
          char code = (char) primaryCode;
          String text = String.valueOf(code);
          editText.addText(text);
          break;
      }
    } else if (currentKeyboard == numbersKeyboard) {
      // Shift and mode change are not handled here, so any other code is inserted as a character,
      // including shuffled digits whose codes were rewritten.
      switch (primaryCode) {
        case Keyboard.KEYCODE_DELETE:
          editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
          break;

        case 10:
          performEditorAction();
          break;

        default:
          char code = (char) primaryCode;
          String text = String.valueOf(code);
          editText.addText(text);
          break;
      }
    }
  }

  /**
   * Ends a one-letter shift: after a key that is neither shift nor mode change, if the state is
   * UPPER and the capital layout is showing, it goes back to lowercase. Example: shift then 'a'
   * inserts 'A' and the layout returns to lowercase; under UPPER_ALL nothing changes.
   */
  private void updateCapsLock(int primaryCode) {
    if ((primaryCode != Keyboard.KEYCODE_SHIFT) && (primaryCode != Keyboard.KEYCODE_MODE_CHANGE)) {
      if (capsLockState == CapsLockState.CAPS_LOCK_STATE_UPPER) {
        currentKeyboard = keyboardView.getKeyboard();
        if (currentKeyboard == qwertyCapsKeyboard) {
          keyboardView.setKeyboard(qwertyKeyboard);
          capsLockState = CapsLockState.CAPS_LOCK_STATE_LOWER;
        }
      }
    }
  }

  @Override
  public final void onKeyDoubleTap(int primaryCode) {
    currentKeyboard = keyboardView.getKeyboard();

    if (primaryCode == Keyboard.KEYCODE_SHIFT) {
      if (currentKeyboard == qwertyKeyboard) {
        keyboardView.setKeyboard(qwertyCapsKeyboard);
        capsLockState = CapsLockState.CAPS_LOCK_STATE_UPPER_ALL;
      } else {
        keyboardView.setKeyboard(qwertyKeyboard);
        capsLockState = CapsLockState.CAPS_LOCK_STATE_LOWER;
      }
    }
  }

}
