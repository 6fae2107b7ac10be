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
    EditText passwordField = this.editText;
    if (passwordField.getTransformationMethod() == PasswordTransformationMethod.getInstance()) {
      final HideReturnsTransformationMethod transformationMethod = HideReturnsTransformationMethod.getInstance();
      editText.setTransformationMethod(transformationMethod);
      editText.setSelection(editText.getText().length());
      fragment.handler.postDelayed(fragment.hidePasswordTask, 5000L);
    } else {
      final PasswordTransformationMethod transformationMethod2 = PasswordTransformationMethod.getInstance();
      editText.setTransformationMethod(transformationMethod2);
      editText.setSelection(editText.getText().length());
      fragment.handler.removeCallbacks(fragment.hidePasswordTask);
    }

  }
}
