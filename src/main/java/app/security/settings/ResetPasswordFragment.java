/*
 * Shows the reset-password screen and sends the new password to the server. onViewCreated wires
 * the submit button to PasswordSubmitListener and the enter key of the re-enter field to the same
 * button. changePassword builds a CHANGE_PASSWORD request holding a fresh TOTP, the encrypted
 * password and the date of birth, and passes the reply to ChangePasswordResponseHandler.
 * setSubmitEnabled lets other code turn the submit button on or off.
 */
package app.security.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.lorsatix.cybersecure.android.MainActivity;
import com.lorsatix.cybersecure.android.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.security.auth.DialogHelper;
import app.security.auth.ServerApi;
import app.security.auth.VTapManager;
import app.security.storage.GeneralPreferences;

public class ResetPasswordFragment extends Fragment {
  public static final int DEFAULT_CODE = 0;

  public MainActivity activity;
  public DialogHelper store = new DialogHelper();
  public Toolbar toolbar;
  public TextView titleView;

  public final void setSubmitEnabled(boolean enabled) {
    // Looks the button up through the activity, so the fragment must be attached and its view must
    // be in the activity's hierarchy.
    getActivity().findViewById(R.id.btn_submit).setEnabled(enabled);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    this.activity = (MainActivity) getActivity();
    return inflater.inflate(R.layout.reset_password_fragment, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    this.titleView = view.findViewById(R.id.custom_title);
    Toolbar toolbar = view.findViewById(R.id.toolbar);
    this.toolbar = toolbar;
    GeneralPreferences.setupToolbar(
        toolbar, this.titleView, this.activity, R.string.reset_password);
    GeneralPreferences.setBackNavigation(this.toolbar, requireActivity());
    Button btnSubmit = view.findViewById(R.id.btn_submit);
    btnSubmit.setOnClickListener(new PasswordSubmitListener(this));
    ((EditText) view.findViewById(R.id.in_password_reenter))
        .setOnEditorActionListener(new EditorEnterListener(btnSubmit));
  }

  /**
   * The re-entered password field is the one encrypted, with a space and the suffix appended; for
   * example, "abc" with suffix "x" encrypts "abc x" under key. Any exception is rethrown
   * unchecked, so a failure before sendRequest sends nothing.
   */
  public static void changePassword(
      ResetPasswordFragment fragment, String key, String suffix) {
    try {
      VTapManager tokenManager = VTapManager.getInstance(fragment.getContext());
      JSONObject payload = new JSONObject();
      // Called before generateTotp, and only the first entry of the returned list is sent as the
      // OTP.
      tokenManager.ensureAuthenticated();
      payload.put("otp", tokenManager.generateTotp().get(0));
      EditText editText =
          fragment.getActivity().findViewById(R.id.in_password_reenter);
      EditText dobEditText =
          fragment.getActivity().findViewById(R.id.lbl_dob);
      payload.put("encryptedPassword", ServerApi.encrypt(key, editText.getText().toString() + " " + suffix));
      // The date of birth is sent as the label's raw text, without any parsing.
      payload.put("dateOfBirth", dobEditText.getText().toString());
      ServerApi.instance.sendRequest(
          fragment.activity, ServerApi.RequestType.CHANGE_PASSWORD, payload,
          new ChangePasswordResponseHandler(fragment));
    } catch (Exception e) {
      throw sneakyThrow(e);
    }
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
