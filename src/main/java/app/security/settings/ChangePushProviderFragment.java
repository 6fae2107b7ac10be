/*
 * Lets the user switch push notifications between the FCM and HMS provider types with a toggle.
 * The toggle's listener fetches a token, and switchPushProvider registers it with the token
 * manager. If registration is accepted, it saves the token and type in AuthPreferences, starts
 * SwitchPushTask so both PKI functions get a CSR, passes the token JSON to PushUpdateRunnable
 * through sendPushTokenInfo, and updates the label. If registration is refused, it checks for the
 * HMS package and posts error runnables to the UI thread. A send button issues a SEND_PUSH
 * request, and onDestroy cancels an unfinished task.
 */
package app.security.settings;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;

import com.lorsatix.cybersecure.android.MainActivity;
import com.lorsatix.cybersecure.android.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.caldefen.android.vtap.PNSType;

import org.json.JSONException;
import org.json.JSONObject;

import app.security.auth.DialogHelper;
import app.security.auth.ServerApi;
import app.security.auth.TokenFetcher;
import app.security.auth.VTapManager;
import app.security.storage.AuthPreferences;
import app.security.storage.GeneralPreferences;

public class ChangePushProviderFragment extends Fragment {
  public ToggleButton pushToggle;
  public TextView currentPushView;
  /**
   * Static, so it is shared by all instances. switchPushProvider clears it after each attempt that
   * completes without an exception.
   */
  public static boolean firstLaunch = true;
  public Button sendPushButton;
  public ProgressBar progressBar;
  public MainActivity activity;
  public Toolbar toolbar;
  public TextView titleView;
  public TokenFetcher pushManager;
  public SwitchPushTask switchTask;
  public BottomNavigationView navigationView;
  /**
   * Used by switchPushProvider; SwitchPushTask looks up its own instance from the activity it is
   * given.
   */
  public final VTapManager tokenStore = VTapManager.getInstance(getActivity());
  public DialogHelper helper = new DialogHelper();

  /**
   * doInBackground runs on a background thread. Its status is not acted on, because onPostExecute
   * only calls the superclass.
   */
  public class SwitchPushTask extends AsyncTask<Activity, Void, Integer> {
    @Override
    public Integer doInBackground(Activity[] activities) {
      VTapManager tokenStore = VTapManager.getInstance(activities[0]);
      boolean hasValidSignInCsr = false;
      boolean hasValidDecryptCsr = false;

      // A function counts as ready if it is already registered; only otherwise is a CSR generated,
      // so a registered function never gets a new CSR.
      if (tokenStore.isPkiFunctionRegistered(0) ||
              tokenStore.generateCsr(0)) {
        hasValidSignInCsr = true;
      }

      // the second function is only checked once the first one is ready
      if (hasValidSignInCsr && (tokenStore.isPkiFunctionRegistered(1) ||
              tokenStore.generateCsr(1))) {
        hasValidDecryptCsr = true;
      }

      // Returns 41101 unless both functions are ready. For example, function 0 registered and CSR
      // generation for function 1 failing gives 41101; both registered gives 0.
      if (!(hasValidSignInCsr && hasValidDecryptCsr)) {
        return 41101;
      }

      return 0;
    }

    @Override
    public void onPostExecute(Integer status) {
      super.onPostExecute(status);
    }
  }

  /**
   * Returns true only when registration returns 41014, or when an exception is thrown after
   * registration returned 41161. The FCM branch updates views directly, while the other UI work is
   * posted with runOnUiThread.
   */
  public static boolean switchPushProvider(ChangePushProviderFragment fragment, String newPushToken, PNSType pushType) {
    boolean result = false;
    VTapManager tokenStore = fragment.tokenStore;
    int reg = tokenStore.registerPushNotification(newPushToken, pushType);

    try {
      if (reg == 41014) {
        AuthPreferences preferences = AuthPreferences.getInstance(fragment.getContext());
        // Token and type are saved before the task and sendPushTokenInfo run, because
        // sendPushTokenInfo reads them back from preferences.
        preferences.prefs.edit().putString("pushToken", newPushToken).apply();
        preferences.prefs.edit().putString("pushType", pushType.name()).apply();
        fragment.switchTask = fragment.new SwitchPushTask();
        // The task receives the activity so it can look up the token manager on its own thread.
        fragment.switchTask.execute(fragment.getActivity());
        fragment.sendPushTokenInfo();

        if (pushType == PNSType.FCM) {
          fragment.navigationView.setEnabled(true);
          fragment.sendPushButton.setEnabled(true);
          fragment.currentPushView.setText(HtmlCompat.fromHtml
                  (fragment.getString(R.string.current_push, "FCM"), HtmlCompat.FROM_HTML_MODE_LEGACY));
          Toast.makeText(fragment.getContext(), "Successfully switch to FCM Push Provider.", Toast.LENGTH_SHORT).show();
        } else if (pushType == PNSType.HMS) {
          fragment
                  .getActivity()
                  .runOnUiThread(
                  new SwitchToHmsRunnable(fragment));
        }
      } else {
        // Registration was refused: check whether the HMS package is installed and enabled. A
        // missing package leaves the flag false.
        PackageManager packageManager = fragment
                .getContext()
                .getPackageManager();
        boolean isHmsInstalled = false;

        try {
          isHmsInstalled = packageManager.getApplicationInfo("com.huawei.hwid", 0).enabled;
        } catch (PackageManager.NameNotFoundException unused) {
        }

        if (!isHmsInstalled) {
          fragment
                  .getActivity()
                  .runOnUiThread(
                  new RedirectToHmsRunnable(fragment));
          // If the toggle was checked, unchecking it fires PushToggleListener, which starts an FCM
          // token fetch.
          fragment.pushToggle.setChecked(false);
        } else if (pushType == PNSType.HMS) {
          // With the package present, an HMS attempt that had a null or empty token shows the
          // token error; any other refusal shows nothing here.
          if (newPushToken == null || newPushToken.isEmpty()) {
            fragment
                    .getActivity()
                    .runOnUiThread(
                    new HmsTokenErrorRunnable(fragment));
          }
        }
      }

      // The progress bar is hidden on every path that does not throw.
      fragment
              .getActivity()
              .runOnUiThread(
              new HidePushProgressRunnable(fragment));

      ChangePushProviderFragment.firstLaunch = false;

      if (reg == 41014) {
        result = true;
      }

      return result;
    } catch (Exception exception) {
      // On an exception the spinner is hidden directly, and 41161 still counts as success.
      fragment.progressBar.setVisibility(View.GONE);
      if (reg == 41161)
        return true;
      else
        return false;
    }
  }

  /**
   * Reads the saved push type, defaulting to "FCM" when it is unset or empty, and the saved token,
   * then posts both as JSON to PushUpdateRunnable on the UI thread. With no saved token a Firebase
   * fetch is started first, but the JSON is still built from the token read here. A JSONException
   * is rethrown unchecked.
   */
  public final void sendPushTokenInfo() {
    try {
      AuthPreferences preferences = AuthPreferences.getInstance(getContext());
      String tokenProviderString = preferences.getPushType();
      String pushToken = preferences.prefs.getString("pushToken", null);
      if (tokenProviderString == null || tokenProviderString.isEmpty()) {
        tokenProviderString = "FCM";
      }

      if (pushToken == null || pushToken.isEmpty()) {
        pushManager.fetchFirebaseToken(new PushProviderCallback(pushToken));
      }

      final JSONObject tokenJson = new JSONObject();
      tokenJson.put("tokenProvider", tokenProviderString);
      tokenJson.put("pushToken", pushToken);

      getActivity().runOnUiThread(new PushUpdateRunnable(this, tokenJson));
    } catch (JSONException e) {
      throw sneakyThrow(e);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    this.activity = (MainActivity) getActivity();
    return inflater.inflate(R.layout.change_push_provider,
        container, false);
  }

  @Override
  public void onDestroy() {
    // Cancels with interruption only when a task was started and has not finished.
    if (switchTask != null) {
      if (switchTask.getStatus() != AsyncTask.Status.FINISHED) {
        switchTask.cancel(true);
      }
    }
    super.onDestroy();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {

    this.titleView = view.findViewById(R.id.custom_title);
    this.toolbar = view.findViewById(R.id.toolbar);
    GeneralPreferences.setupToolbar(this.toolbar, this.titleView, this.activity, R.string.push_provider);
    GeneralPreferences.setBackNavigation(this.toolbar, requireActivity());
    pushManager = new TokenFetcher(getActivity());
    pushToggle = view.findViewById(R.id.btn_switch_push);
    progressBar = view.findViewById(R.id.pb_spinner);
    sendPushButton = view.findViewById(R.id.btn_sent_push);
    currentPushView = view.findViewById(R.id.lbl_current_push);
    navigationView = getActivity().findViewById(R.id.bottomNavigationView);

    // The saved type sets the toggle: FCM leaves it unchecked and HMS checks it. Any other value,
    // including none, fetches a Firebase token and lets PushLabelCallback fill in the label.
    String currentPushProvider = AuthPreferences.getInstance(getContext())
            .getPushType();
    TokenFetcher fetcher = new TokenFetcher(this.getActivity());
    View view1 = getView();
    TextView lbl = view1.findViewById(R.id.lbl_current_push);
    if ("FCM".equals(currentPushProvider)) {
      this.pushToggle.setChecked(false);
      lbl.setText(
              HtmlCompat.fromHtml
                      (this.getString(R.string.current_push, currentPushProvider), HtmlCompat.FROM_HTML_MODE_LEGACY));
    } else if ("HMS".equals(currentPushProvider)) {
      this.pushToggle.setChecked(true);
      lbl.setText(
              HtmlCompat.fromHtml
                      (this.getString(R.string.current_push, currentPushProvider), HtmlCompat.FROM_HTML_MODE_LEGACY));
    } else {
      fetcher.fetchFirebaseToken(new
              PushLabelCallback(this, lbl));
    }

    this.progressBar.setVisibility(View.GONE);
    // The listener is attached after the setChecked calls above, so restoring the saved state does
    // not start a token fetch.
    this.pushToggle.setOnCheckedChangeListener(new PushToggleListener(this));

    this.navigationView.setEnabled(true);
    this.sendPushButton.setEnabled(true);
    PackageManager packageManager = getActivity().getPackageManager();
    boolean isGooglePlayServicesInstalled = false;

    try {
      // A missing or disabled package leaves the flag false, which disables the toggle so the
      // provider cannot be switched.
      isGooglePlayServicesInstalled = packageManager.getApplicationInfo("com.android.vending", 0).enabled;
    } catch (PackageManager.NameNotFoundException e) {
    }

    if (!isGooglePlayServicesInstalled) {
      this.pushToggle.setClickable(false);
      this.pushToggle.setEnabled(false);
    }

    this.sendPushButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View it) {
        ChangePushProviderFragment fragment = ChangePushProviderFragment.this;
        JSONObject sendPushBody = new JSONObject();
        // The request body is empty; SendPushResponseHandler receives the reply.
        ServerApi.instance.sendRequest(fragment.getActivity(), ServerApi.RequestType.SEND_PUSH, sendPushBody, new SendPushResponseHandler(fragment));
        Toast.makeText(fragment.getContext(), "Sending Push Notification...", Toast.LENGTH_SHORT).show();
        // The spinner is hidden as soon as the request is issued, not when the reply arrives.
        ChangePushProviderFragment.this.progressBar.setVisibility(View.GONE);
      }
    });
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is unchecked and erased, so the checked exception leaves the method without being
    // wrapped; the declared return type only lets callers write throw.
    throw (T) thrown;
  }
}
