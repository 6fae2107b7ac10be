/*
 * Lets the keyboard's Done action press the linked button, as ProvisionFragment2 does for the
 * password field and submit button.
 */
package app.provision;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

public final class EnterKeyListener implements TextView.OnEditorActionListener {
  public final Button button;

  public EnterKeyListener(Button button) {
    this.button = button;
  }


  @Override
  public final boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
    final Button button = this.button;
    boolean handled = false;
    // True only for Done on an enabled button; otherwise false leaves the event to default
    // handling, e.g. Done while submit is disabled.
    if (actionId == EditorInfo.IME_ACTION_DONE && button.isEnabled()) {
      button.performClick();
      handled = true;
    }

    return handled;
  }
}
