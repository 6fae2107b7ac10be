/*
 * Runs the change-PIN screen: it binds the toolbar, a biometric opt-in checkbox and three PIN
 * fields, and hands them all to ChangePinClickListener for submit. The checkbox starts from the
 * stored "biometrics" preference and gets BiometricToggleListener only when the device can use
 * biometrics; otherwise it is disabled. biometricActive is shared state: it is seeded from the
 * preference here, then overwritten by BiometricAuthCallback as prompts finish. Text watchers move
 * focus from the old PIN to the new PIN to the confirmation once each field reaches six
 * characters, and the last watcher hides the keyboard.
 */
package app.security.settings;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;

import app.security.auth.DialogHelper;
import app.security.auth.VTapManager;
import app.security.storage.AuthPreferences;
import app.security.storage.GeneralPreferences;
import app.util.KeyboardUtil;

import com.lorsatix.cybersecure.android.MainActivity;
import com.lorsatix.cybersecure.android.R;

import java.util.concurrent.Executor;

public class ChangePinFragment extends Fragment {
    public MainActivity mainActivity;
    public Toolbar toolbar;
    public TextView titleText;
    public DialogHelper mDialogHelper = new DialogHelper();
    public BiometricPrompt biometricPrompt;
    public Executor executor;
    /**
     * Pending biometric choice; seeded in onViewCreated and rewritten by BiometricAuthCallback.
     */
    public boolean biometricActive = false;
    public static VTapManager verifyTokenManager;
    /**
     * Preference value at view creation; unlike biometricActive, the prompt callbacks never touch
     * it.
     */
    public boolean savedBiometricEnabled;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity = (MainActivity) this.getActivity();
        return inflater.inflate(R.layout.change_pin_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        this.titleText = view.findViewById(R.id.custom_title);
        this.toolbar = view.findViewById(R.id.toolbar);
        GeneralPreferences.setupToolbar(this.toolbar, this.titleText, this.mainActivity, R.string.change_app_pin);
        GeneralPreferences.setBackNavigation(this.toolbar, this.requireActivity());

        AuthPreferences prefs = AuthPreferences.getInstance(this.getContext());
        boolean canUseBiometric = prefs.canUseBiometrics(this.mainActivity);

        savedBiometricEnabled = isBiometricEnabled();
        biometricActive = savedBiometricEnabled;
        CheckBox checkbox = view.findViewById(R.id.in_enable_fingerprint);

        // When biometrics are unavailable the checkbox keeps its layout state with no listener, so
        // biometricActive stays at the stored value.
        if (canUseBiometric) {
            if (biometricActive) {
                checkbox.setChecked(true);
            } else {
                checkbox.setChecked(false);
            }
            // The listener is attached after the initial setChecked, so setting the starting state
            // does not trigger a prompt.
            checkbox.setOnCheckedChangeListener(new BiometricToggleListener(this, checkbox));
        } else {
            checkbox.setEnabled(false);
        }

        EditText oldPin = view.findViewById(R.id.in_pin);
        EditText pinNew = view.findViewById(R.id.in_pin_new);
        EditText pinNewReenter = view.findViewById(R.id.in_pin_reenter);

        oldPin.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // The test is for exactly six, so focus moves once on reaching six characters, and
                // deleting back to five does nothing.
                if (text.length() == 6) {
                    pinNew.requestFocus();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        pinNew.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                if (text.length() == 6) {
                    pinNewReenter.requestFocus();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        pinNewReenter.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                if (text.length() == 6) {
                    // Focus stays on the confirmation field while the keyboard closes.
                    pinNewReenter.requestFocus();
                    KeyboardUtil.hideKeyboard(mainActivity);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        Button submitButton = view.findViewById(R.id.btn_submit);
        // The listener keeps the fields and checkbox and reads their contents at click time.
        submitButton.setOnClickListener(new ChangePinClickListener(this, oldPin, pinNew, pinNewReenter, checkbox));
    }

    /**
     * Finds the button through the activity window, so it works only while this fragment's view is
     * attached there; UncheckBiometricRunnable calls it from the UI thread.
     */
    public static void setSubmitEnabled(ChangePinFragment fragment, boolean enabled) {
        Button submit = fragment.getActivity().findViewById(R.id.btn_submit);
        submit.setEnabled(enabled);
    }

    /**
     * Reads the "biometrics" flag, false when it was never stored.
     */
    public final boolean isBiometricEnabled() {
        AuthPreferences prefs = AuthPreferences.getInstance(getContext());
        return prefs.prefs.getBoolean("biometrics", false);
    }
}
