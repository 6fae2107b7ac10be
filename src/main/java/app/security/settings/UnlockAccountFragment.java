/*
 * Screen that unlocks the account with a one-time password. onCreateView stores the hosting
 * MainActivity and inflates the layout, and onViewCreated sets up the toolbar and back navigation
 * and attaches the confirm handler. A tap disables the button and navigation, ensures the
 * VTapManager is authenticated, and posts the first generated TOTP as "otp" in an UNLOCK request.
 * The anonymous response handler shows a success or error dialog and then restores the button and
 * navigation.
 */
package app.security.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.security.auth.DialogHelper;
import app.security.auth.ServerApi;
import app.security.auth.VTapManager;
import app.security.storage.GeneralPreferences;

import com.lorsatix.cybersecure.android.MainActivity;
import com.lorsatix.cybersecure.android.R;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class UnlockAccountFragment extends Fragment {
    // Members
    public MainActivity activity;

    // View Objects
    public Toolbar toolbar;
    public TextView titleView;
    
    // Custom Objects
    public DialogHelper alertHelper;

    /**
     * One DialogHelper is made per fragment instance and shared by the success and failure
     * dialogs.
     */
    public UnlockAccountFragment() {
        alertHelper = new DialogHelper();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity field is only set here, so the toolbar setup and the click handler, which
        // both read it, need onCreateView to have run first.
        activity = (MainActivity) this.getActivity();
        return inflater.inflate(R.layout.unlock_account_fragment,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        titleView = view.findViewById(R.id.custom_title);
        toolbar = view.findViewById(R.id.toolbar);
        // The toolbar title comes from the resource passed here. Back navigation is tied to
        // requireActivity, which throws if the fragment is not attached.
        GeneralPreferences.setupToolbar(toolbar, titleView, this.activity,  R.string.unlock_1bank_account);
        GeneralPreferences.setBackNavigation(toolbar, requireActivity());

        Button confirmButton = view.findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View clickedView) {
                 // The button is found through the activity, not the local confirmButton. It is
                 // disabled together with navigation so no second tap starts another request while
                 // this one is pending.
                 UnlockAccountFragment.this.activity.findViewById(R.id.btn_confirm)
                        .setEnabled(false);
                 UnlockAccountFragment.this.activity.setNavigationEnabled(false);

                 // Obtain instance to VTapManager & Ensures VTapManager is Authenticated
                 VTapManager tapManager = VTapManager.getInstance( UnlockAccountFragment.this.getContext());
                 // ensureAuthenticated runs before any passcode is made. Only the first entry of
                 // generateTotp's list is sent, and an empty list makes get(0) throw into the
                 // outer catch.
                 tapManager.ensureAuthenticated();

                 try {
                     // Creates request object with 1 time passcode
                     JSONObject json = new JSONObject();
                     
                     // Generate one time password
                     final String oneTimePassword = tapManager.generateTotp().get(0);
                     json.put("otp", oneTimePassword);

                     // Send request to server
                     ServerApi.instance.sendRequest(UnlockAccountFragment.this.activity, ServerApi.RequestType.UNLOCK, json, new JsonHttpResponseHandler() {
                         /** Shows the failure alert and restores the navigation state.
                          * @param message The error message as given by the server.
                          */
                         public final void handleResult(String message) {
                             // Shows alert dialog with error message
                             if (message == null) 
                                 message = UnlockAccountFragment.this.getString(R.string.alert_unlock_1bank_account_fail);
                             
                             // handleResult uses the generic unlock-failure string when no message
                             // was given, shows it in an error dialog, and then re-enables the
                             // button and navigation.
                             alertHelper.showOkDialog(UnlockAccountFragment.this.activity,
                                     UnlockAccountFragment.this.getString(R.string.error), message, true, null);
                             
                             // Restores default state of components
                             UnlockAccountFragment.this.activity.findViewById(R.id.btn_confirm)
                                     .setEnabled(true);
                             UnlockAccountFragment.this.activity.setNavigationEnabled(true);
                         }

                         @Override
                         public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                             // Examples: status "success" counts as success. Status "FAILED" with
                             // errorMessage "Locked" shows Locked. A body with neither key shows
                             // the generic text, because optString returns null.
                             try {
                                 // Success needs a "status" field equal to SUCCESS in any letter
                                 // case. Any other response is treated as a failure and reads
                                 // "errorMessage"; if that key is absent, the generic failure
                                 // text is shown.
                                 if (response.has("status") &&
                                         response.getString("status").equalsIgnoreCase("SUCCESS")) {
                                     
                                     // Show success message
                                     alertHelper.showOkDialog(
                                             UnlockAccountFragment.this.activity, UnlockAccountFragment.this.getString(R.string.success),
                                             UnlockAccountFragment.this.getString(R.string.alert_unlock_1bank_account), true, null);
                                     
                                     // Restores default states of components
                                     Button button = UnlockAccountFragment.this.activity.findViewById(R.id.btn_confirm);
                                     // The success path restores the button and navigation itself
                                     // rather than going through handleResult, which would show
                                     // the error dialog.
                                     button.setEnabled(true);
                                     UnlockAccountFragment.this.activity.setNavigationEnabled(true);
                                     
                                 } else {
                                     // Shows failure alert with error message
                                     handleResult(response.optString("errorMessage", null));
                                 }
                             } catch (Exception e) {
                                 // Any exception while reading the response is rethrown unchecked
                                 // and unwrapped.
                                 throw sneakyThrow(e);
                             }
                         }

                         // Both failure overloads pass null, so the generic failure text is shown
                         // whether the server's body arrived as JSON or as a plain string.
                         @Override
                         public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                             handleResult(null);
                         }

                         @Override
                         public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                             handleResult(null);
                         }
                     });

                 } catch (Exception e) {
                     // Exceptions from building the JSON, generating the passcode or sending the
                     // request are rethrown as they are, unchecked.
                     throw sneakyThrow(e);
                 }
             }
         });
    }

    // Rethrows a checked exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original exception propagates unwrapped. The
        // RuntimeException return type only lets callers write throw, since the method never
        // returns normally.
        throw (T) thrown;
    }
}
