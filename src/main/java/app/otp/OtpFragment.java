/*
 * Shows a time-based one-time code and counts down to its expiry, ticking about once per second on
 * the main thread. A self-reposting task regenerates the code through VTapManager whenever the
 * count is one or below, and otherwise only decrements it; remainingSeconds carries the count
 * between ticks. Tapping the code copies it without its display spaces. onDestroyView cancels the
 * task and resets the count, so a new view starts with a fresh code.
 */
package app.otp;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.push.PushHandler;
import app.security.auth.ServerApi;
import app.security.auth.TokenFetcher;
import app.security.auth.VTapManager;

import com.lorsatix.cybersecure.android.R;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.util.List;

public class OtpFragment extends Fragment {
    public Toolbar toolbar;
    public TextView titleView;
    /**
     * Main-looper handler that runs the countdown task; every post of that task goes through it,
     * so onDestroyView can cancel them together.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Zero makes the first tick generate a code instead of decrementing.
     */
    public int remainingSeconds = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.otp_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View rootView, Bundle savedInstanceState) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                TextView otpView = rootView.findViewById(R.id.txt_otp);
                CircularProgressBar progressBar = rootView.findViewById(R.id.cpb_expiring);
                final TextView expiringSecondsView = rootView.findViewById(R.id.txt_expiring_secs);
                final TextView expiringLabelView = rootView.findViewById(R.id.lbl_expiring);
                final TextView expiringSecsLabelView = rootView.findViewById(R.id.lbl_expiring_secs);

                // The deactivated branch returns without reposting, which ends the ticking for
                // this view.
                if (ServerApi.deactivated) {
                    // Hide the OTP views
                    otpView.setVisibility(View.GONE);
                    expiringSecondsView.setVisibility(View.GONE);
                    expiringSecsLabelView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);

                    expiringLabelView.setText("OTP has been Deactivated");
                    return;
                }

                if (remainingSeconds <= 1) {
                    // Index 0 holds the code and index 1 the seconds left as text; a null or empty
                    // seconds value is shown as a connectivity error and also stops the ticking.
                    List<String> totpData =
                            VTapManager.getInstance(getContext()).generateTotp();
                    // A space goes before each digit 1, so "415216" is shown as "4 152 16";
                    // copyOtpToClipboard strips the spaces again.
                    String totp = totpData.get(0).replace("1", " 1");
                    String timeRemaining = totpData.get(1);

                    if (timeRemaining == null || timeRemaining.isEmpty()) {
                        // Hide the OTP views
                        otpView.setVisibility(View.GONE);
                        expiringSecondsView.setVisibility(View.GONE);
                        expiringSecsLabelView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);

                        expiringLabelView.setText("Internet connection is required.");
                        return;
                    }

                    remainingSeconds = Integer.parseInt(timeRemaining);
                    otpView.setText(totp);
                } else {
                    remainingSeconds--;
                }

                expiringSecondsView.setText(new StringBuilder().append(remainingSeconds).toString());
                // Progress rises as time runs out: with 12 seconds left it is set to 30 - 12 = 18.
                progressBar.setProgress(30 - remainingSeconds);
                // At a clock value ending in 250 ms this gives 1000 - 250 = 750 ms.
                long mills = 1000L - System.currentTimeMillis() % 1000L;

                // run again at the start of the next second
                OtpFragment.this.handler.postDelayed(this, mills);
            }
        };

        titleView = rootView.findViewById(R.id.custom_title);

        toolbar = rootView.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setTitle("");
        titleView.setText(R.string.otp);

        TextView lblVersion = rootView.findViewById(R.id.lbl_version);
        lblVersion.setText(getString(R.string.version, "3.4 Build 27"));

        // The first tick runs as soon as the main looper reaches it and generates a code, since
        // remainingSeconds starts at zero.
        OtpFragment.this.handler.postDelayed(task, 0L);

        final TextView otpView = rootView.findViewById(R.id.txt_otp);
        otpView.setOnClickListener(new CopyOtpListener(this, otpView));

        // A push token is fetched only while the app is in the foreground, and its result is
        // discarded through NoOpCallback.
        if (PushHandler.isAppInForeground()) {
            TokenFetcher fetcher = new TokenFetcher(getActivity());
            fetcher.fetchTokenAsync(NoOpCallback.INSTANCE);
        }
    }

    void copyOtpToClipboard(@NonNull TextView textView) {
        // Removing spaces undoes the display spacing added by the tick task, so the clipboard
        // receives the bare code.
        String otp = textView.getText().toString().replace(" ", "");
        String csecLabel = "csec-otp";
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(csecLabel, otp);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getActivity(), otp + " copied to clipboard.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroyView() {
        // Passing null removes every pending callback and message on this handler, stopping the
        // tick that still holds the old root view.
        handler.removeCallbacksAndMessages(null);
        // Resetting to zero makes the next onViewCreated generate a fresh code on its first tick.
        remainingSeconds = 0;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
