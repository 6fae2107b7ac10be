/*
 * Screen where the user enters the SMS verification code during provisioning. onViewCreated wires
 * the input, the submit and resend buttons, and an SMS listener that can fill in and submit the
 * code by itself. Response handlers in this package call back into setSubmitEnabled,
 * setResendEnabled and showNextScreen. A one-second ticker on the main-thread handler drives the
 * resend cooldown, and onDestroy removes both the ticker and the SMS listener.
 */
package app.provision;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import androidx.core.text.HtmlCompat;

import app.handlers.AuthViewModel;
import app.security.auth.DialogHelper;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.lorsatix.cybersecure.android.LoginActivity;
import com.lorsatix.cybersecure.android.R;
import com.lorsatix.cybersecure.android.receivers.GoogleSmsReceiver;

public class ProvisionFragment extends Fragment {
    public DialogHelper alertHelper = new DialogHelper();
    /**
     * Counts resendCountdown down once per second on the resend label. Starting from 60, the first
     * run shows 59, and the run that finds 1, about 59 seconds later, re-enables resend.
     */
    public final Runnable resendTicker = new Runnable() {
        @Override
        public void run() {
            final Button resendButton = getActivity().findViewById(R.id.btn_resend_otp);
            if (ProvisionFragment.this.resendCountdown <= 1) {
                ProvisionFragment.this.setResendEnabled(true);
                // Stop ticking once the resend button is enabled again
                return;
            } else {
                ProvisionFragment.this.resendCountdown--;
                resendButton.setText(getString(R.string.resend_otp_cooldown, ProvisionFragment.this.resendCountdown));
            }

            handler.postDelayed(this, 1000L);
        }
    };
    /**
     * Kept so that onDestroy can detach it from the receiver's shared listener list.
     */
    public GoogleSmsReceiver.SmsListener smsListener;

    public AuthViewModel provisionData;
    /**
     * Set in onCreateView from the host activity, which must be a LoginActivity or the cast fails.
     */
    public LoginActivity activity;
    public Toolbar toolbar;
    public TextView titleView;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public int resendCountdown = 0;

    /**
     * Navigate to the next login screen.
     */
    public static void showNextScreen(@NonNull ProvisionFragment fragment) {
        fragment.activity.loadFragment(new ProvisionFragment2());
    }

    public final void setResendEnabled(boolean enabled) {
        Button resendButton = getActivity().findViewById(R.id.btn_resend_otp);
        resendButton.setEnabled(enabled);

        // Disabling starts the cooldown by posting the ticker at once; enabling cancels any
        // pending tick and restores the plain label.
        if (!enabled) {
            resendCountdown = 60;
            handler.postDelayed(resendTicker, 0L);
        } else {
            handler.removeCallbacks(resendTicker);
            resendButton.setText(R.string.resend_otp);
        }
    }

    /**
     * Enables or disables the submit button and shows the progress bar while it is disabled.
     *
     * @param enabled True if the button should be enabled, false if disabled.
     */
    public final void setSubmitEnabled(boolean enabled) {
        getActivity().findViewById(R.id.btn_submit).setEnabled(enabled);
        // INVISIBLE, unlike GONE, keeps the bar's layout space, so the buttons do not shift.
        getActivity().findViewById(R.id.pb_processing)
                .setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = ((LoginActivity) getActivity());
        return inflater.inflate(R.layout.provision_2fa_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removing the listener stops the receiver from filling and clicking views of a destroyed
        // fragment; the null check covers a view that was never created.
        if (smsListener != null) {
            GoogleSmsReceiver.listeners.remove(smsListener);
        }

        handler.removeCallbacks(resendTicker);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        titleView = view.findViewById(R.id.custom_title);

        toolbar = view.findViewById(R.id.toolbar);
        AppCompatActivity acty = (AppCompatActivity) getActivity();
        acty.setSupportActionBar(toolbar);
        acty.getSupportActionBar().setTitle("");
        titleView.setText(R.string.app_name);

        // Get a reference to the activity's provisioning data.
        provisionData = activity.viewModel;
        // The prompt names the phone number only when the view model holds one, and the string
        // resource is parsed as HTML.
        if (provisionData.phoneNumber != null) {
            TextView phoneLabel = view.findViewById(R.id.lbl_prompt);
            String phoneDisplay = getString(R.string.otp_prompt_phone, provisionData.phoneNumber);
            phoneLabel.setText(HtmlCompat.fromHtml(phoneDisplay, HtmlCompat.FROM_HTML_MODE_LEGACY));
        }

        final EditText inputView = view.findViewById(R.id.in_otp);
        // The keyboard request runs 50 ms later from the input's queue rather than during view
        // setup.
        inputView.postDelayed(new FocusOtpRunnable(view, inputView), 50L);

        Button resendButton = view.findViewById(R.id.btn_resend_otp);
        resendButton.setOnClickListener(new ResendOtpListener(this));

        final Button submitButton = view.findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(new SubmitOtpListener(this));

        // The Done key submits through the same button, so both paths share its enabled state.
        inputView.setOnEditorActionListener(new DoneActionListener(this, submitButton));

        // Start listening for SMS messages to autofill OTP
        Context context = getContext();
        // Both result listeners are empty, so if the start fails the only effect is that codes are
        // not filled in automatically.
        Task<Void> task = SmsRetriever.getClient(context).startSmsRetriever();

        // Listen for the success or failure of the start operation.
        task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
            }
        });
        task.addOnFailureListener(TaskExecutors.MAIN_THREAD, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
            }
        });

        this.smsListener = new SmsOtpListener(this, inputView, submitButton);

        // Attach the listener to the SMS broadcast receiver
        GoogleSmsReceiver.listeners.add(this.smsListener);
    }

}
