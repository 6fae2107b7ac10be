package app.security.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.lorsatix.cybersecure.android.MainActivity;
import com.lorsatix.cybersecure.android.R;

import app.security.auth.DialogHelper;

public class SettingsFragment extends b.o.b.m {
  public MainActivity activity;
  public DialogHelper store = new DialogHelper();
  public Toolbar toolbar;
  public TextView titleView;

  public final void navigateTo(b.o.b.m targetFragment) {
    b.o.b.c0 fm = i().p();
    b.o.b.a transaction = new b.o.b.a(fm);
    transaction.e(R.id.frag_main, targetFragment);
    if (!transaction.h) {
      throw new IllegalStateException("This FragmentTransaction is not allowed to be added to the back stack.");
    }
    transaction.g = true;
    transaction.i = null;
    transaction.g();
  }

  @Override
  public View T(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    this.activity = (MainActivity) i();
    return inflater.inflate(R.layout.settings_fragment, container, false);
  }

  @Override
  public void k0(View view, Bundle savedInstanceState) {
    this.titleView = view.findViewById(R.id.custom_title);
    this.toolbar = view.findViewById(R.id.toolbar);

    b.b.c.h activity = (b.b.c.h) i();
    activity.y(this.toolbar);
    activity.u().o("");

    this.titleView.setText(R.string.settings);

    view.findViewById(R.id.btn_about).setOnClickListener(new OpenAboutListener(this));

    Button sendLogsBtn = view.findViewById(R.id.btn_send_logs);
    sendLogsBtn.setOnClickListener(new SendTroubleshootingLogsListener(this, sendLogsBtn));

    view.findViewById(R.id.btn_change_pin).setOnClickListener(new OpenChangePinListener2(this));

    Button unlockBtn = view.findViewById(R.id.btn_unlock);
    unlockBtn.setOnClickListener(new OpenChangePinListener(this));

    view.findViewById(R.id.btn_reset_password).setOnClickListener(new OpenPasswordScreenListener(this));

    view.findViewById(R.id.btn_switch_push).setOnClickListener(new OpenPushProviderListener(this));

    view.findViewById(R.id.btn_QR).setOnClickListener(new OpenDetailClickListener(this));

    view.findViewById(R.id.btn_faq).setOnClickListener(new OpenUrlListener(this, "https://portal.example/mobile/faq.html"));
  }
}
