/*
 * Runnable that asks KeyboardUtil to show the keyboard for one field using the fragment's context;
 * ProvisionFragment2 posts it 50 ms after view creation.
 */
package app.provision;

import android.widget.EditText;
import app.util.KeyboardUtil;

public final class ShowKeyboardTask implements Runnable {
  public final ProvisionFragment2 fragment;
  public final EditText editText;

  public ShowKeyboardTask(ProvisionFragment2 fragment, EditText editText) {
    this.fragment = fragment;
    this.editText = editText;
  }

  @Override
  public final void run() {
    KeyboardUtil.showKeyboard(fragment.getContext(), editText);
  }
}
