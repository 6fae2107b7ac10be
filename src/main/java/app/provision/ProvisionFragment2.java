/*
 * Collects a username and password for provisioning and starts the server exchange. Submit goes to
 * SubmitClickListener, which fetches a public key; PublicKeyResponseHandler2 then calls
 * requestProvision, which encrypts the password and asks for an auth code handled by
 * ProvisionResponseHandler. provisionState, taken from the activity's view model, carries data
 * between these steps, and the main-thread handler with hidePasswordTask re-masks a revealed
 * password.
 */
package app.provision;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.handlers.AuthViewModel;
import app.navigation.FinishAffinityListener;
import app.navigation.StartActivityListener;
import app.security.auth.DialogHelper;
import app.security.auth.ServerApi;

import com.lorsatix.cybersecure.android.LoginActivity;
import com.lorsatix.cybersecure.android.R;
import com.google.android.material.textfield.TextInputLayout;

import lombok.SneakyThrows;

public class ProvisionFragment2 extends Fragment {
  public LoginActivity activity;
  /**
   * Main-looper handler used only for delayed re-masking; onDestroy clears its pending task.
   */
  public final Handler handler = new Handler(Looper.getMainLooper());
  public Toolbar toolbar;

  public TextView titleView;
  public Runnable hidePasswordTask;
  public DialogHelper alertDialogs = new DialogHelper();
  /**
   * The activity's shared view model, so values written here stay visible to other screens of the
   * same activity.
   */
  public AuthViewModel provisionState;

  /**
   * Resolved through the activity on each call; the provisioning view must be on screen.
   */
  public final void setSubmitEnabled(boolean isEnabled) {
    Button submitBtn = getActivity().findViewById(R.id.btn_submit);
    submitBtn.setEnabled(isEnabled);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    LoginActivity loginActivity = (LoginActivity) getActivity();
    provisionState = loginActivity.viewModel;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    activity = (LoginActivity) getActivity();
    return inflater.inflate(R.layout.provision_fragment, container, false);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    handler.removeCallbacks(hidePasswordTask);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only request code 656 is handled; a grant chains to the next missing permission, checking
    // READ_PHONE_STATE then WRITE_EXTERNAL_STORAGE, each re-requested under the same code.
    if (requestCode == 656) {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
          ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.READ_PHONE_STATE"}, 656);
        } else if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
          ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 656);
        }
      } else {
        // Denial or empty results replace the whole activity layout with a permission screen: its
        // cross gets a FinishAffinityListener and its button a StartActivityListener.
        LoginActivity loginActivity = activity;

        loginActivity.setContentView(R.layout.fragment_permission_request);
        TextView customTitle = loginActivity.findViewById(R.id.custom_title2);
        Toolbar toolbar = loginActivity.findViewById(R.id.toolbar);
        loginActivity.setSupportActionBar(toolbar);
        loginActivity.getSupportActionBar().setTitle("");
        customTitle.setText(R.string.about_permissions);
        ImageView cross = loginActivity.findViewById(R.id.cross);
        Button button = loginActivity.findViewById(R.id.btn_settings);
        cross.setVisibility(View.VISIBLE);
        customTitle.setVisibility(View.VISIBLE);
        // Opens this app's system details page, addressed by a package: URI, where permissions can
        // be granted.
        Intent settingsIntent = new Intent();
        settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        settingsIntent.setData(Uri.fromParts("package", loginActivity.getPackageName(), null));
        cross.setOnClickListener(new FinishAffinityListener(loginActivity));
        button.setOnClickListener(new StartActivityListener(loginActivity, settingsIntent));
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {

    final EditText usernameField = view.findViewById(R.id.in_username);
    // The keyboard for the username field is requested 50 ms later through ShowKeyboardTask.
    usernameField.postDelayed(new ShowKeyboardTask(this, usernameField), 50);

    final Button submitButton = view.findViewById(R.id.btn_submit);
    submitButton.setOnClickListener(new SubmitClickListener(this));

    titleView = view.findViewById(R.id.custom_title);
    toolbar = view.findViewById(R.id.toolbar);

    AppCompatActivity homeActivity = (AppCompatActivity) getActivity();
    homeActivity.setSupportActionBar(this.toolbar);
    homeActivity.getSupportActionBar().setTitle("");
    titleView.setText(R.string.app_name);

    EditText passwordField = view.findViewById(R.id.in_password);
    // Done on the password field presses submit, if enabled.
    passwordField.setOnEditorActionListener(new EnterKeyListener(submitButton));

    TextInputLayout passwordLayout = view.findViewById(R.id.in_password_layout);

    // Must exist before the end icon is tapped, since PasswordVisibilityListener posts and removes
    // this task.
    hidePasswordTask = new HidePasswordTask(passwordField);
    passwordLayout.setEndIconOnClickListener(new PasswordVisibilityListener(this, passwordField));
  }

  /**
   * Lombok's SneakyThrows lets checked exceptions from encryption escape without a throws clause.
   */
  @SneakyThrows
  public static void requestProvision(ProvisionFragment2 fragment) {
    EditText inputUserName = fragment.getActivity().findViewById(R.id.in_username);
    EditText inputPassWord = fragment.getActivity().findViewById(R.id.in_password);
    // Username is trimmed before storing, so "  user1 " becomes "user1"; the password is not
    // trimmed.
    fragment.provisionState.username = inputUserName.getText().toString().trim();

    // Password and provisionState.random are joined by one space before encryption, e.g. secret
    // and r1 give "secret r1"; base64PublicKey and random must already be set.
    String passwordString = inputPassWord.getText().toString() + " " + fragment.provisionState.random;
    fragment.provisionState.encryptedPassword = ServerApi.encrypt(fragment.provisionState.base64PublicKey, passwordString);

    // ProvisionResponseHandler receives the result and either moves on or shows an error dialog
    // carrying EnableSubmitTask.
    fragment.provisionState.requestAuthCode(fragment.getActivity(), new ProvisionResponseHandler(fragment));
  }
}
