package app.provision;

import android.widget.EditText;

public final class ShowKeyboardTask implements Runnable {
  public final ProvisionFragment2 fragment;
  public final EditText editText;

  public ShowKeyboardTask(ProvisionFragment2 fragment, EditText editText) {
    this.fragment = fragment;
    this.editText = editText;
  }

  @Override
  public final void run() {
    b.w.c_2.S(fragment.m(), editText);
  }
}
