/*
 * Runs token provisioning on screen as a chain of asynchronous server calls. onViewCreated either
 * requests an OTP token, continued by PkiProvisionHandler, acknowledgeProvision and
 * AcknowledgeHandler, or resumes at a later step. requestPkiProvision then provisions the PKI
 * token, acknowledgeOtp acknowledges it, and setupPki creates its PIN and fetches a push token in
 * the order given by pushOrder. registerPushToken saves that token and starts ProvisionCheckTask,
 * which leads to onProvisionSuccess. Each step raises progressTarget through setProgressRange, and
 * a runnable on mainHandler moves the bar toward that target once a second.
 */
package app.provision;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.security.auth.DialogHelper;
import app.security.auth.ServerApi;
import app.security.auth.TokenFetcher;
import app.security.auth.VTapManager;
import app.security.storage.AuthPreferences;
import app.unlock.UnlockFragment;

import com.lorsatix.cybersecure.android.CyberSecure;
import com.lorsatix.cybersecure.android.LoginActivity;
import com.lorsatix.cybersecure.android.MainActivity;
import com.lorsatix.cybersecure.android.PreWarn_Activity;
import com.lorsatix.cybersecure.android.R;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.caldefen.android.vtap.PNSType;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class ProvisionFragment3 extends Fragment {
    /**
     * Upper bound that the progress runnable counts toward. setProgressRange only ever raises it.
     */
    public final AtomicInteger progressTarget = new AtomicInteger(2);
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final VTapManager tokenManager = VTapManager.getInstance(getActivity());
    public DialogHelper dialogHelper = new DialogHelper();
    public TokenFetcher pushRegistrar;
    public PreWarn_Activity preWarn = new PreWarn_Activity();
    /**
     * Chooses how failures and success end. When true, handleFailure goes straight to
     * onProvisionSuccess, which loads UnlockFragment into a LoginActivity. When false, a
     * soft-failure dialog comes first and success starts MainActivity or PreWarn_Activity. It is
     * cleared on the fresh-provision path of onViewCreated and by PushRegistrationRunnable.
     */
    public boolean fromLogin = true;
    public Runnable progressRunnable;
    /**
     * registerPushToken clears this after its first call, so only later calls show the push
     * registration dialog after a failed registration. ProvisionCheckTask reports a failure only
     * while this is false.
     */
    public boolean pushCallbackPending = true;
    public TextView titleView;
    public Toolbar toolbar;
    public Intent nextIntent;

    /**
     * Creates the OTP token PIN and acknowledges the OTP token to the server.
     */
    public static void acknowledgeProvision(ProvisionFragment3 fragment) {
        VTapManager vTapManager = VTapManager.getInstance(fragment.getContext());
        AuthPreferences authPreferences = AuthPreferences.getInstance(fragment.getContext().getApplicationContext());

        String pin = authPreferences.getPin();
        String tokenSerial = vTapManager.getTokenSerial();

        // createTokenPIN sets the stored app PIN on the OTP token. Only a return of 40700 counts
        // as created, and the PIN must then also verify through verifyTokenPin; otherwise the
        // chain stops with error code 40701 in the failed dialog.
        int result = vTapManager.vtap.createTokenPIN(pin, tokenSerial);
        boolean created = result == 40700;
        if (created && vTapManager.verifyTokenPin(pin)) {
            try {
                TextView status = fragment.getActivity().findViewById(R.id.lbl_provisioning);

                fragment.setProgressRange(30, 39);
                status.setText(R.string.registering_device);

                VTapManager tokenVTapManager = VTapManager.getInstance(fragment.getContext());

                // Build acknowledge request body
                JSONObject tokenProvisionApiRequestBody = new JSONObject();
                tokenProvisionApiRequestBody.put("status", "Success");
                tokenProvisionApiRequestBody.put("serial", tokenVTapManager.getTokenSerial());

                // Only index 0 of the generated list is sent as otp, so an empty list would throw
                // IndexOutOfBoundsException, which this method does not catch.
                List<String> totp = tokenVTapManager.generateTotp();
                tokenProvisionApiRequestBody.put("otp", totp.get(0));

                // Call the API
                ServerApi.instance.sendRequest(
                        fragment.getActivity(),
                        ServerApi.RequestType.ACKNOWLEDGE,
                        tokenProvisionApiRequestBody,
                        new AcknowledgeHandler(fragment, tokenVTapManager)
                );
            } catch (JSONException e) {
                // A JSONException escapes unchanged through rethrow instead of reaching a failure
                // dialog.
                throw rethrow(e);
            }
        } else {
            fragment.showProvisionFailed(40701);
        }
    }

    /**
     * Acknowledges the PKI token to the server.
     */
    public static void acknowledgeOtp(ProvisionFragment3 fragment) {
        try {
            VTapManager tokenVTapManager = VTapManager.getInstance(fragment.getContext());
            // Build acknowledge request body
            JSONObject tokenProvisionApiRequestBody = new JSONObject();
            tokenProvisionApiRequestBody.put("status", "Success");
            // The serial sent here is the PKI token serial. The reply goes to OtpProvisionHandler,
            // which continues with setupPki.
            tokenProvisionApiRequestBody.put("serial", tokenVTapManager.getPkiTokenSerial());

            List<String> totp = tokenVTapManager.generateTotp();
            tokenProvisionApiRequestBody.put("otp", totp.get(0));

            tokenVTapManager.getPkiTokenSerial();
            totp = tokenVTapManager.generateTotp();
            String otp = totp.get(0);

            // Call the API
            ServerApi.instance.sendRequest(
                    fragment.getActivity(),
                    ServerApi.RequestType.ACKNOWLEDGE,
                    tokenProvisionApiRequestBody,
                    new OtpProvisionHandler(fragment, tokenVTapManager)
            );
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    /**
     * Creates the PKI token PIN if needed and starts the push token registration.
     */
    public final void setupPki() {
        TextView status = getActivity().findViewById(R.id.lbl_provisioning);

        // Shows 80 and lets the bar count up to 119 while the PIN and push token steps run.
        setProgressRange(80, 119);
        status.setText(R.string.setting_up_pki);

        VTapManager vTapManager = VTapManager.getInstance(getContext());
        AuthPreferences authPreferences = AuthPreferences.getInstance(getContext().getApplicationContext());

        String pin = authPreferences.getPin();
        // PIN creation is skipped when the stored PIN already verifies against the PKI token, so a
        // repeated call, such as the delayed SetupPkiRunnable on resume, reuses the existing PIN.
        // A create result other than 40700 ends the step through handleFailure(40701).
        if (!vTapManager.verifyPkiPin(pin)) {
            String tokenSerial = vTapManager.getPkiTokenSerial();
            int result = vTapManager.vtap.createTokenPIN(pin, tokenSerial);
            boolean created = result == 40700;
            if (!created) {
                handleFailure(40701);
                return;
            }
        }

        // Any pushOrder value other than these two strings fetches no push token, so provisioning
        // does not advance past this point.
        if (pushOrder.equals("FCM,HMS")) {
            pushRegistrar.fetchFirebaseToken(new FcmTokenListener(this));
        } else if (pushOrder.equals("HMS,FCM")) {
            pushRegistrar.fetchTokenAsync(new HmsTokenListener(this));
        }
    }

    /**
     * Shows an "error" dialog and exits the provision screen when the OK button is pressed.
     */
    public final void showGenericError() {
        // The title and the message both use R.string.error. Pressing OK runs
        // ExitProvisionRunnable, which finishes the hosting activity.
        dialogHelper.showOkDialog(
                getActivity(),
                getString(R.string.error),
                getString(R.string.error),
                false,
                new ExitProvisionRunnable(this)
        );
    }

    /**
     * Shows the provisioning failed dialog with the given error code.
     */
    public final void showProvisionFailed(int errorCode) {
        // The code is formatted into alert_provisioning_failed_msg. It may be an HTTP status code
        // or a value returned by the token library, such as the loadFirmware result or 40701.
        dialogHelper.showOkDialog(
                getActivity(),
                getString(R.string.error),
                getString(R.string.alert_provisioning_failed_msg, errorCode),
                false,
                new FinishActivityRunnable(this)
        );
    }

    /**
     * Failures reported here are soft. With fromLogin false, a dialog titled R.string.success
     * shows the code, and its OK action completes provisioning. With fromLogin true, provisioning
     * completes at once. In both cases onProvisionSuccess runs.
     */
    public final void handleFailure(int errorCode) {
        if (!fromLogin) {
            dialogHelper.showOkDialog(
                    getActivity(),
                    getString(R.string.success),
                    getString(R.string.alert_provisioning_failed_soft_msg, errorCode),
                    false,
                    this::onProvisionSuccess
            );
        } else {
            onProvisionSuccess();
        }
    }

    /**
     * Create the token provision request body.
     *
     * @param isPki true if provisioning for pki token, false for otp token.
     * @return json with the tokenRequest and userDevice values.
     */
    @SuppressLint("MissingPermission")
    public final JSONObject buildProvisionRequest(boolean isPki) {
        VTapManager tokenVTapManager = VTapManager.getInstance(getContext());

        // The result has the shape {"tokenRequest": {"dfp", "tokenTypeEnum"}, "userDevice":
        // {"troubleshootingId", "os", "osVersion", "model", "imei"}}.
        JSONObject request = new JSONObject();
        JSONObject tokenRequest = new JSONObject();
        try {
            tokenRequest.put("dfp", tokenVTapManager.getDfpHash());
            // isPki true gives "PKI" and false gives "OTP"; onViewCreated uses false and
            // requestPkiProvision uses true.
            tokenRequest.put("tokenTypeEnum", isPki ? "PKI" : "OTP");
        } catch (JSONException e) {
            throw rethrow(e);
        }

        JSONObject userDevice = new JSONObject();
        try {
            userDevice.put("troubleshootingId", tokenVTapManager.getTroubleshootingId());
            userDevice.put("os", "Android");
            userDevice.put("osVersion", Build.VERSION.RELEASE);
            // Manufacturer and model are joined by one space, so a manufacturer "Maker" and a
            // model "X1" give "Maker X1".
            userDevice.put("model", Build.MANUFACTURER + " " + Build.MODEL);
            // The imei field carries Settings.Secure.ANDROID_ID, not a hardware IMEI.
            userDevice.put("imei", Settings.Secure.getString(getContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID));
        } catch (JSONException e) {
            throw rethrow(e);
        }

        try {
            request.put("tokenRequest", tokenRequest);
            request.put("userDevice", userDevice);
        } catch (JSONException e) {
            throw rethrow(e);
        }

        return request;
    }

    public final void onProvisionSuccess() {
        TextView status = getActivity().findViewById(R.id.lbl_provisioning);

        // 120 is the highest value any step passes, so the bar stops there and the progress
        // runnable has nothing left to add.
        setProgressRange(120, 120);
        status.setText(R.string.successful_provision);

        ((CyberSecure) getActivity().getApplication()).serviceEnabled = true;

        // When fromLogin is true, the result of getActivity() is cast to LoginActivity, so it must be one in
        // that case.
        if (!fromLogin) {
            // fetchPreWarn was called in onViewCreated. If body is still null here, MainActivity
            // opens; otherwise PreWarn_Activity opens with the body as its "body" extra. Either
            // way the current activity is finished.
            if (preWarn.preWarnData.body == null) {
                nextIntent = new Intent(getContext(), MainActivity.class);
            } else {
                nextIntent = new Intent(getContext(), PreWarn_Activity.class);
                nextIntent.putExtra("body", preWarn.preWarnData.body);
            }
            startActivity(nextIntent);
            getActivity().finish();
        } else {
            ((LoginActivity) getActivity()).loadFragment(new UnlockFragment());
        }
    }

    public final void requestPkiProvision() {
        TextView status = getActivity().findViewById(R.id.lbl_provisioning);

        status.setText(R.string.gathering_info);

        VTapManager tokenVTapManager = VTapManager.getInstance(getContext());

        // Build PKI token provision request body
        JSONObject tokenProvisionApiRequestBody = buildProvisionRequest(true);

        setProgressRange(40, 69);
        status.setText(R.string.requesting_provision_pki);

        // Call the API with our newly built json
        ServerApi.instance.sendRequest(
                getActivity(),
                ServerApi.RequestType.TOKEN_PROVISION,
                tokenProvisionApiRequestBody,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            // On success the response goes to loadFirmware, and a return of 40608
                            // continues with acknowledgeOtp. Any other return, a non-success
                            // status and HTTP failures all go to handleFailure, so PKI failures
                            // are soft and still complete provisioning.
                            if (response.has("status") && response.getString("status").equalsIgnoreCase("Success")) {

                                setProgressRange(70, 79);
                                status.setText(R.string.processing_provision_pki);

                                int success = tokenVTapManager.loadFirmware(response);

                                if (success == 40608) {
                                    acknowledgeOtp(ProvisionFragment3.this);
                                } else {
                                    handleFailure(success);
                                }
                            } else {
                                handleFailure(statusCode);
                            }
                        } catch (JSONException | IOException e) {
                            // JSONException and IOException are rethrown unchanged inside the
                            // response callback instead of being shown as a dialog.
                            throw rethrow(e);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                        handleFailure(statusCode);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                        handleFailure(statusCode);
                    }
                }
        );
    }

    /**
     * Registers the push token; on success stores it and checks the PKI functions,
     * otherwise may show a push setup dialog.
     */
    public final boolean registerPushToken(String token, PNSType type) {
        // Register Push Notification for this token
        int isRegistered = tokenManager.registerPushNotification(token, type);

        // Check is push notification successfully registered
        if (isRegistered == 41014) {
            // 41014 is the only result treated as registered. The token, and the enum name of its
            // type such as "FCM" or "HMS", are saved under pushToken and pushType.
            // ProvisionCheckTask then runs in the background with the current activity.
            AuthPreferences authPreferences = AuthPreferences.getInstance(getContext());
            authPreferences.prefs.edit().putString("pushToken", token).apply();
            String pushType = type.name();
            authPreferences.prefs.edit().putString("pushType", pushType).apply();

            new ProvisionCheckTask().execute(getActivity());
        } else if (!pushCallbackPending) {
            // The dialog logic in PushRegistrationRunnable touches views, so it is posted to the
            // UI thread.
            getActivity().runOnUiThread(new PushRegistrationRunnable(this, type, token));
        }
        pushCallbackPending = false;

        // The token listeners use this result to decide whether to try the other push service.
        return isRegistered == 41014;
    }

    /**
     * Sets the bar to progress at once and raises progressTarget to limit if it is lower. For
     * example, setProgressRange(40, 69) after a target of 39 shows 40, and the runnable then
     * counts up to 69 one step per second.
     */
    public final void setProgressRange(int progress, int limit) {

        ProgressBar progressBar = getActivity().findViewById(R.id.pb_provisioning);

        // Raise the target the progress runnable counts up to
        if (progressTarget.get() < limit) {
            progressTarget.set(limit);
        }

        // Update the UI
        progressBar.setProgress(progress);
    }

    public static boolean isProvisioned;

    /**
     * When true, the already-provisioned branch of onViewCreated restarts at requestPkiProvision
     * even if a PKI token serial exists.
     */
    public static boolean skipPushToken;

    /**
     * Read by setupPki; only "FCM,HMS" and "HMS,FCM" start a push token fetch.
     */
    public static String pushOrder = "FCM,HMS";
    public static int retryCount = 45;

    // Creates the push token fetcher and inflates the provisioning layout.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        // setupPki and the token listeners use pushRegistrar, and it is created here before
        // onViewCreated starts the chain.
        pushRegistrar = new TokenFetcher(activity);
        // Prevents screen from sleeping
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        return inflater.inflate(R.layout.provision_token_fragment, container, false);
    }

    // Stops the progress runnable.
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without this, the progress runnable would keep reposting itself every second after the
        // fragment is destroyed.
        mainHandler.removeCallbacks(progressRunnable);
    }

    // Sets up the toolbar and starts or resumes provisioning.
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.setKeepScreenOn(true);

        titleView = view.findViewById(R.id.custom_title);
        toolbar = view.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setTitle("");
        titleView.setText(R.string.app_name);

        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // onProvisionSuccess later reads preWarn.preWarnData.body to choose the next activity.
        preWarn.fetchPreWarn();

        // Advances the progress bar by one each second up to the current target
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                ProgressBar pb = getActivity().findViewById(R.id.pb_provisioning);
                int progress = pb.getProgress();
                int target = progressTarget.get();

                // Math.min stops the bar at the target. For example, progress 21 with target 22
                // becomes 22 and then stays there on each tick until setProgressRange raises the
                // target.
                pb.setProgress(Math.min(target, progress + 1));
                mainHandler.postDelayed(this, 1000);
            }
        };
        mainHandler.postDelayed(progressRunnable, 1000);

        VTapManager vTapManager = VTapManager.getInstance(getContext());

        // If not provisioned yet
        if (!vTapManager.isProvisioningDone()) {
            pushCallbackPending = true;

            TextView status = getActivity().findViewById(R.id.lbl_provisioning);
            status.setText(R.string.gathering_info);

            VTapManager tokenVTapManager = VTapManager.getInstance(getContext());

            // Build OTP token provision request body
            JSONObject tokenProvisionApiRequestBody = buildProvisionRequest(false);

            // Clearing fromLogin makes later failures show dialogs and makes success open
            // MainActivity or PreWarn_Activity instead of UnlockFragment.
            fromLogin = false;

            setProgressRange(3, 22);
            status.setText(R.string.requesting_provision);

            // Call the API with our newly built json
            ServerApi.instance.sendRequest(
                    getActivity(),
                    ServerApi.RequestType.TOKEN_PROVISION,
                    tokenProvisionApiRequestBody,
                    new PkiProvisionHandler(this, status, tokenVTapManager)
            );

        } else {
            // Already provisioned: with a PKI serial present and skipPushToken false, an
            // unregistered PKI resumes at setupPki after 250 ms and a registered one completes at
            // once. Otherwise the chain restarts at requestPkiProvision. fromLogin keeps its
            // initial true here, so onProvisionSuccess casts the host to LoginActivity.
            if (!vTapManager.getPkiTokenSerial().isEmpty() && !skipPushToken) {

                // PKI not registered yet
                if (!vTapManager.isPkiRegistered()) {
                    mainHandler.postDelayed(new SetupPkiRunnable(this), 250);

                } else {
                    onProvisionSuccess();
                }
            } else {
                requestPkiProvision();
            }
        }
    }

    // Rethrows a checked exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type variable is unchecked and erased, so the checked exception is
        // thrown as it is. Call sites need no throws clause, and the RuntimeException return type
        // lets them write throw rethrow(e).
        throw (T) thrown;
    }

    /**
     * Checks that both PKI functions are registered or have a generated CSR.
     */
    public class ProvisionCheckTask extends AsyncTask<Activity, Void, Integer> {
        @Override
        public Integer doInBackground(Activity... params) {
            // params[0] is the activity that registerPushToken passes to execute.
            Activity activity = params[0];

            VTapManager vTapManager = VTapManager.getInstance(activity);
            boolean isGenerated = false;
            // PKI function 0 passes if it is already registered or generateCsr(0) succeeds;
            // because || short-circuits, generateCsr is not called for a registered function. A
            // failure returns 41101 before function 1 is checked.
            if (vTapManager.isPkiFunctionRegistered(0) || vTapManager.generateCsr(0)) {
                isGenerated = true;
            }
            if (!isGenerated) {
                return 41101;
            }

            isGenerated = false;
            if (vTapManager.isPkiFunctionRegistered(1) || vTapManager.generateCsr(1)) {
                isGenerated = true;
            }
            if (!isGenerated) {
                return 41101;
            }

            // 0 means both PKI functions passed.
            return 0;
        }

        @Override
        public void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // A result of 0 completes provisioning. 41101 goes to handleFailure only when
            // pushCallbackPending is false; otherwise nothing is shown.
            if (result == 0) {
                onProvisionSuccess();
            } else if (!pushCallbackPending) {
                handleFailure(result);
            }
        }
    }
}
