/*
 * Shows the sign-in entry screen. onCreate reads the messageId extra, blocks screenshots and
 * records a QR link's TID or OTP as verified. It then works out from the stored token, PIN and
 * KeyStoreSigner registrations where the user stands and loads a provisioning, PIN or unlock
 * fragment into frag_login. onResume and onPause pair the vTap resume and pause calls with
 * building, registering and unregistering a ScreenShareMonitor, and every resume reruns the
 * permission checks.
 */
package com.lorsatix.cybersecure.android;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;


import app.handlers.AuthViewModel;
import app.handlers.LoginOverlayPermissionRunnable;
import app.handlers.LoginStepRunnable;
import app.handlers.SessionFlagSaver;
import app.security.auth.DialogHelper;
import app.security.auth.KeyStoreSigner;
import app.security.auth.ScreenShareMonitor;
import app.security.auth.ServerApi;
import app.security.auth.VTapManager;
import app.security.storage.AuthPreferences;
import app.security.storage.GeneralPreferences;
import app.provision.PinFragment;
import app.provision.ProvisionFragment2;
import app.provision.ProvisionFragment3;
import app.unlock.UnlockFragment;


public class LoginActivity extends AppCompatActivity {
  public AuthViewModel viewModel;
  public ScreenShareMonitor idleMonitor;
  /**
   * Filled by extractMessageId. It stays empty when the extra is absent, so the MSG prefix test in
   * onCreate fails.
   */
  public String messageId = "";
  public VTapManager appManager;
  public Intent launchIntent;
  public PreWarn_Activity preWarn = new PreWarn_Activity();
  public DialogHelper dialogHelper = new DialogHelper();
  public LoginActivity thisActivity = this;
  public final static int DEFAULT_FLAG = 0;

  /**
   * Returns and stores the messageId extra. When the extra is missing it returns "" and leaves the
   * field unchanged.
   */
  public String extractMessageId(){
    Bundle extras = getIntent().getExtras();
    if (null != extras && extras.containsKey("messageId")) {
      return messageId = extras.getString("messageId");
    }
    return "";
  }

  /**
   * Requests phone state, then storage, one per call through onRequestPermissionsResult. With both
   * granted it may only prompt for overlay access, which is skipped when "cdot" is true or
   * overlays are already allowed.
   */
  public final void checkPermissions() {
    if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 656);
    } else if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 656);
    } else {
      final GeneralPreferences generalPrefs = GeneralPreferences.getInstance(this);
      if (!generalPrefs.prefs.getBoolean("cdot", false) && !Settings.canDrawOverlays(this)) {
        dialogHelper.showYesNoDialog(thisActivity, R.string.info, getString(R.string.permission_draw), R.string.yes, R.string.no, new LoginOverlayPermissionRunnable(this), new SessionFlagSaver(generalPrefs));
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);

    messageId = extractMessageId();

    GeneralPreferences.configureKeypad();

    GeneralPreferences.showVersion(this);
    /** prevent screen shot or record screen **/
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
        WindowManager.LayoutParams.FLAG_SECURE);
    GeneralPreferences.resetFontScale(this);

    viewModel = new ViewModelProvider(this).get(AuthViewModel.class);
    appManager =  VTapManager.getInstance(this);

    /** QR verification **/
    if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
      Uri data = getIntent().getData();
      // A VIEW intent counts as QR-verified when its URI has a non-empty TID or OTP query
      // parameter. The result is kept both in ServerApi and as isQRVerified in the "general"
      // preferences.
      if (data != null && (!TextUtils.isEmpty(data.getQueryParameter("TID")) || !TextUtils.isEmpty(data.getQueryParameter("OTP")))) {
        ServerApi.qrVerified = true;
        SharedPreferences.Editor editor = thisActivity.getSharedPreferences("general", MODE_PRIVATE).edit();
        editor.putBoolean("isQRVerified", true);
        editor.apply();
      }
    }
    AuthPreferences auth = AuthPreferences.getInstance(getApplicationContext());
    // Treated as unregistered when there is no stored token, or when neither getDfpHash's value
    // nor the troubleshooting id is registered with KeyStoreSigner.
    boolean withoutRegistration = auth.getToken() == null || (!KeyStoreSigner.isRegistered(appManager.getDfpHash()) && !KeyStoreSigner.isRegistered(appManager.getTroubleshootingId()));

    if (!withoutRegistration) {
      // Only one registration alone changes renewRequired: the DFP hash alone sets it true and the
      // troubleshooting id alone sets it false. When both are registered, the previous static
      // value stays.
      if (KeyStoreSigner.isRegistered(appManager.getDfpHash()) && !KeyStoreSigner.isRegistered(appManager.getTroubleshootingId())) {
        ServerApi.renewRequired = true;
      } else if (!KeyStoreSigner.isRegistered(appManager.getDfpHash()) && KeyStoreSigner.isRegistered(appManager.getTroubleshootingId())) {
        ServerApi.renewRequired = false;
      }
    }

    // When renewal is required and there was no QR verification, KeyStoreSigner is set up for the
    // troubleshooting id. The returned instance is not kept.
    if (!withoutRegistration && !ServerApi.qrVerified && ServerApi.renewRequired) {
      KeyStoreSigner.getInstance(appManager.getTroubleshootingId());
    }

    preWarn.fetchPreWarn();

    // Unregistered with a stored PIN shows a re-login dialog whose callback continues. With no
    // PIN, provisioning starts at ProvisionFragment2.
    if (withoutRegistration) {
      if (auth.getPin() != null) {
        dialogHelper.showOkDialog(thisActivity, getString(R.string.info), getString(R.string.relogin_needed), Boolean.FALSE, new LoginStepRunnable(this));
      } else {
        ProvisionFragment2 fragment = new ProvisionFragment2();
        loadFragment(fragment);
      }
    } else {
      // Devices with provisioning done and both token and PKI registered reach UnlockFragment
      // whether or not messageId starts with MSG. Otherwise stored state picks the step: a PIN
      // gives ProvisionFragment3, a token alone PinFragment, and neither ProvisionFragment2.
      if (appManager.isProvisioningDone() && appManager.isTokenRegistered() && appManager.isPkiRegistered() && messageId.startsWith("MSG")) {
        UnlockFragment fragment = new UnlockFragment();
        loadFragment(fragment);
      } else if (appManager.isProvisioningDone() && appManager.isTokenRegistered() && appManager.isPkiRegistered()) {
        UnlockFragment fragment = new UnlockFragment();
        loadFragment(fragment);
      } else {
        // Go to Unlock Fragment only when it's registered properly
        AuthPreferences prefs = AuthPreferences.getInstance(this);

        if (prefs.getPin() != null) {
          loadFragment(new ProvisionFragment3());
        } else if (prefs.getToken() != null) {
          loadFragment(new PinFragment());
        } else {
          loadFragment(new ProvisionFragment2());
        }
      }
    }

  }

  public void loadFragment(Fragment fragment) {
    // replace drops any fragment already in frag_login, and the transaction is not added to the
    // back stack.
    getSupportFragmentManager().beginTransaction().replace(R.id.frag_login, fragment).commit();
  }

  @Override
  public void onPause() {
    // idleMonitor is created in onResume, so this needs onResume to have run first.
    idleMonitor.unregister();
    super.onPause();
    appManager.vtap.onPause();
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // A denied or interrupted request here ends the whole task instead of showing a settings
    // screen.
    if (requestCode == 656) {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        checkPermissions();
      } else {
        finishAffinity();
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    appManager.vtap.onResume();
    // A new monitor is built for the troubleshooting id on every resume and unregistered in
    // onPause.
    idleMonitor = new ScreenShareMonitor(thisActivity, appManager.getTroubleshootingId());
    idleMonitor.register();
    checkPermissions();
  }

}
