/*
 * Builds the settings screen. onCreateView inflates the layout and keeps the MainActivity, and
 * onViewCreated sets up the toolbar and attaches one listener to each button. Most listeners call
 * navigateTo, which swaps the given fragment into frag_main and adds the swap to the back stack,
 * so pressing back returns here.
 */
package app.security.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.lorsatix.cybersecure.android.MainActivity;
import com.lorsatix.cybersecure.android.R;

import app.security.auth.DialogHelper;

public class SettingsFragment extends Fragment {
  public MainActivity activity;
  public DialogHelper store = new DialogHelper();
  public Toolbar toolbar;
  public TextView titleView;

  public final void navigateTo(Fragment targetFragment) {
    // replace removes the fragment currently in frag_main, and addToBackStack(null) lets the back
    // button undo the swap.
    requireActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frag_main, targetFragment).addToBackStack(null).commit();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    this.activity = (MainActivity) getActivity();
    return inflater.inflate(R.layout.settings_fragment, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    this.titleView = view.findViewById(R.id.custom_title);
    this.toolbar = view.findViewById(R.id.toolbar);

    AppCompatActivity activity = (AppCompatActivity) getActivity();
    // The action bar title is cleared so only the custom title view shows the settings label.
    activity.setSupportActionBar(this.toolbar);
    activity.getSupportActionBar().setTitle("");

    this.titleView.setText(R.string.settings);

    view.findViewById(R.id.btn_about).setOnClickListener(new OpenAboutListener(this));

    Button sendLogsBtn = view.findViewById(R.id.btn_send_logs);
    // The send-logs listener is given the button itself; EnableButtonRunnable takes the same
    // fragment and button pair to re-enable a button and navigation.
    sendLogsBtn.setOnClickListener(new SendTroubleshootingLogsListener(this, sendLogsBtn));

    view.findViewById(R.id.btn_change_pin).setOnClickListener(new OpenChangePinListener2(this));

    Button unlockBtn = view.findViewById(R.id.btn_unlock);
    // btn_unlock uses OpenChangePinListener, which is a different class from the
    // OpenChangePinListener2 on btn_change_pin.
    unlockBtn.setOnClickListener(new OpenChangePinListener(this));

    view.findViewById(R.id.btn_reset_password).setOnClickListener(new OpenPasswordScreenListener(this));

    view.findViewById(R.id.btn_switch_push).setOnClickListener(new OpenPushProviderListener(this));

    view.findViewById(R.id.btn_QR).setOnClickListener(new OpenDetailClickListener(this));

    // The FAQ button opens a fixed address through OpenUrlListener.
    view.findViewById(R.id.btn_faq).setOnClickListener(new OpenUrlListener(this, "https://portal.example/mobile/faq.html"));
  }
}
