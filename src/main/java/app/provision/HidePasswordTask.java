/*
 * Masks a password field again and moves the cursor after its last character;
 * PasswordVisibilityListener schedules it 5 seconds after revealing the text.
 */
package app.provision;

import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

public final class HidePasswordTask implements Runnable {
  public final EditText editText;

  public HidePasswordTask(EditText editText) {
    this.editText = editText;
  }

  @Override
  public final void run() {
    editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
    editText.setSelection(editText.getText().length());
  }
}
