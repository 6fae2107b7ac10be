/*
 * Toggles ProvisionFragment2's password field between masked and plain text from the layout's end
 * icon, and drives the fragment's delayed re-masking through its shared handler and
 * hidePasswordTask.
 */
package app.provision;

import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

public final class PasswordVisibilityListener implements View.OnClickListener {
  public final ProvisionFragment2 fragment;
  public final EditText editText;

  public PasswordVisibilityListener(ProvisionFragment2 fragment, EditText editText) {
    this.fragment = fragment;
    this.editText = editText;
  }

  @Override
  public final void onClick(View v) {
    // Identity check against the shared instance: only a masked field is revealed; any other
    // method, or none, leads to masking.
    if (editText.getTransformationMethod() == PasswordTransformationMethod.getInstance()) {
      editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
      editText.setSelection(editText.getText().length());
      // Auto-masks after 5000 ms; onViewCreated must have set hidePasswordTask before the first
      // click.
      fragment.handler.postDelayed(fragment.hidePasswordTask, 5000L);
    } else {
      editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
      editText.setSelection(editText.getText().length());
      fragment.handler.removeCallbacks(fragment.hidePasswordTask);
    }

  }
}
