/*
 * Runs the app's startup checks as a chain in which each step calls the next once it passes. The
 * steps are permissions and the overlay prompt, a server build-version check, the VGuard start
 * state, vTap setup and device compatibility, then a config request and routing to the login,
 * single sign-on, inbox or provisioning screens. Steps that wait on the user or the network resume
 * through callbacks: permission results, activity results, the HTTP response handler and two local
 * broadcast receivers registered in onCreate. Results pass through instance fields such as
 * vTapReady and deepLinkUri and through static flags on ServerApi and ProvisionFragment3, and
 * onDestroy resets the ServerApi ones.
 */
package com.lorsatix.cybersecure.android;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;



import app.handlers.FinishAffinityRunnable;
import app.handlers.LaunchConfigHandler;
import app.handlers.OpenUrlRunnable;
import app.handlers.OverlayPermissionRunnable;
import app.handlers.RestartRunnable;
import app.handlers.SessionFlagRunnable;
import app.handlers.ShutdownRunnable;
import app.handlers.TokenCleanupRunnable;
import app.security.auth.DialogHelper;
import app.security.auth.ServerApi;
import app.security.auth.VTapManager;
import app.security.storage.GeneralPreferences;
import app.navigation.FinishAffinityListener;
import app.navigation.StartActivityListener;
import app.provision.ProvisionFragment3;

import com.google.firebase.FirebaseApp;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.caldefen.android.vguard.LocalBroadcastManager;
import com.caldefen.android.vguard.VGuard;
import com.caldefen.android.vguard.VGuardBroadcastReceiver;
import com.caldefen.android.vguard.VGuardFactory;
import com.caldefen.android.vtap.CertType;
import com.caldefen.android.vtap.VTapFactory;
import com.caldefen.android.vtap.VTapInterface;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class LaunchActivity extends AppCompatActivity {
  /**
   * Set by routeToNextScreen to the intent's msgId extra, or to "launchapp" when there is none. A
   * value starting with MSG opens the inbox.
   */
  public String pendingMessageId = "";
  /**
   * Data URI of the launching intent, captured in onCreate. navigateToLogin checks it for "sso" in
   * the host or the path.
   */
  public Uri deepLinkUri;
  public VTapInterface vTap;
  public VTapManager appManager;
  /**
   * Becomes true when VGuard reports that VOS has started, or when the vTap setup broadcast
   * returns 40200. checkDeviceCompatibility does nothing while it is false.
   */
  public boolean vTapReady = false;
  private final ArrayList queue = new ArrayList();
  /**
   * Lets the anonymous handlers and receivers pass the activity to dialogs, since inside them this
   * refers to the inner object.
   */
  public final LaunchActivity thisActivity = this;
  /**
   * Zero. It is the default setup status when the extra is absent, and the day threshold in
   * checkCertificateExpiry.
   */
  public final static int DEFAULT_FLAG = 0;
  public DialogHelper dialogHelper = new DialogHelper();

  /**
   * Static and takes the activity so that the version-check response handler can call it. If
   * VGuard's VOS has started, vTap counts as ready. Otherwise it shows a status and starts vTap
   * setup, whose result arrives later through vTapSetupReceiver.
   */
  public static void checkVGuard(LaunchActivity activity) {
    TextView status = activity.findViewById(R.id.lbl_status);

    VGuardFactory factory = new VGuardFactory();

    VGuard vGuard = null;
    boolean isStarted = false;
    try {
      // Any exception while getting or querying the instance is logged and treated as not started,
      // so setup is tried instead.
      vGuard = VGuardFactory.getInstance();
      if (vGuard != null) {
        vGuard.allowsArbitraryNetworking(true);
        isStarted = vGuard.getIsVosStarted();
      }
    } catch (Exception e) {
      Log.w("Launch", "Failed to get VGuard instance", e);
    }

    if (isStarted) {
      activity.vTapReady = true;
    } else {
      status.setText(activity.getString(R.string.setting_up_vos));
      activity.appManager.vtap.setupVTap();
    }

    // Called in both cases. While vTapReady is still false the call does nothing, and
    // vTapSetupReceiver repeats it once setup reports success.
    activity.checkDeviceCompatibility();
  }

  /**
   * Runs only once vTapReady is set. Apart from the code that ends in a dialog followed by
   * finishAffinity, every returned code leads to loadConfig.
   */
  public final void checkDeviceCompatibility() {
    if (vTapReady) {
      TextView status = findViewById(R.id.lbl_status);
      status.setText(getString(R.string.checking_compat));

      int code = appManager.vtap.checkDeviceCompatibility();
      switch (code) {
        case 40301:
          // blacklisted device
          dialogHelper.showOkDialog(thisActivity, getString(R.string.error), getString(R.string.alert_black_listed_msg), Boolean.FALSE, this::finishAffinity);
          break;
        case 40302:
          // greylisted device
          if (appManager.isProvisioningDone()) {
            loadConfig();
          } else {
            // An unprovisioned device in this state reports its device info to vTap with the
            // "greylist" tag before config is loaded.
            appManager.vtap.sendDeviceInfo("greylist", 1);
            loadConfig();
          }
          break;
        case 40300:
          loadConfig();
          break;
        // Any other code, including unrecognised ones, still proceeds to loadConfig whether or not
        // provisioning is done.
        default:
          if (appManager.isProvisioningDone()) {
            loadConfig();
          } else {
            loadConfig();
          }
      }
    }
  }

  /**
   * Checks one permission per call. Each request returns through onRequestPermissionsResult, which
   * calls this method again, so phone state is settled before storage and storage before the
   * overlay prompt. Only when both are granted and the overlay step is passed does it reach
   * checkAppVersion.
   */
  public final void checkPermissions() {
    TextView status = findViewById(R.id.lbl_status);
    status.setText(R.string.checking_permissions);

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
      // Request code 656 is the value onRequestPermissionsResult matches on.
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 656);
    } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 656);
    } else {
      final GeneralPreferences generalPrefs = GeneralPreferences.getInstance(this);
      // The overlay prompt is skipped when the "cdot" preference is true or overlays are already
      // allowed. Otherwise the dialog's yes and no handlers take over, so checkAppVersion is not
      // called from this branch.
      if (!generalPrefs.prefs.getBoolean("cdot", false) && !Settings.canDrawOverlays(this)) {
        dialogHelper.showYesNoDialog(thisActivity, R.string.info, getString(R.string.permission_draw), R.string.yes, R.string.no, new OverlayPermissionRunnable(this), new SessionFlagRunnable(this, generalPrefs));
      } else {
        checkAppVersion();
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // On a result with request code 16656 the permission chain reruns from the start, so overlay
    // access granted meanwhile lets it reach checkAppVersion.
    if (requestCode == 16656) {
      checkPermissions();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.activity_launch);

    GeneralPreferences.resetFontScale(this);
    vTap = VTapFactory.getInstance(thisActivity);
    // Every VGuard action is sent to the same receiver, whose override here acts only on the
    // status action. Other actions reach only its superclass's onReceive.
    LocalBroadcastManager.getInstance(thisActivity).registerReceiver(vGuardReceiver, new IntentFilter("vkey.android.vguard.status"));
    LocalBroadcastManager.getInstance(thisActivity).registerReceiver(vGuardReceiver, new IntentFilter("vkey.android.vguard.VOS_READY"));
    appManager = VTapManager.getInstance(getApplicationContext());
    Intent intent = getIntent();
    // A launch intent with the VOS-ready action and firmware return code -1039 shows the
    // emulator_detected error. The permission chain then starts only from that dialog's callback,
    // not at the end of onCreate.
    boolean emulatorReported = "vkey.android.vguard.VOS_READY".equals(intent.getAction()) && -1039L == intent.getLongExtra("vkey.android.vguard.FIRMWARE_RETURN_CODE", 0L);
    if (emulatorReported) {
      dialogHelper.showOkDialog(thisActivity, getString(R.string.error), getString(R.string.emulator_detected), Boolean.TRUE, this::checkPermissions);
    }
    // Registered before checkPermissions can reach checkVGuard, so the setup result broadcast has
    // a listener when setup is started.
    LocalBroadcastManager.getInstance(thisActivity).registerReceiver(vTapSetupReceiver, new IntentFilter("vkey.android.vtap.VTAP_SETUP"));
    deepLinkUri = intent.getData();
    createNotificationChannels();
    if (!emulatorReported) {
      checkPermissions();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == 656) {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        checkPermissions();
      } else {
        setContentView(R.layout.fragment_permission_request);
        TextView txt = findViewById(R.id.custom_title2);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar just installed by setSupportActionBar.
        getSupportActionBar().setTitle("");
        txt.setText(R.string.about_permissions);

        ImageView cross = findViewById(R.id.cross);
        Button btnSettings = findViewById(R.id.btn_settings);

        cross.setVisibility(View.VISIBLE);
        txt.setVisibility(View.VISIBLE);

        // Opens this app's system details page, where the user can grant the denied permission.
        // The close icon instead ends the whole task.
        final Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", getPackageName(), null));

        cross.setOnClickListener(new FinishAffinityListener(this));
        btnSettings.setOnClickListener(new StartActivityListener(this, i));
      }
    }
  }

  /**
   * Asks the server for build info. The handler below chooses between an update prompt, the VGuard
   * step, or a server-down dialog whose action is a RestartRunnable.
   */
  public final void checkAppVersion() {
    TextView status = findViewById(R.id.lbl_status);
    status.setText(R.string.checking_version);

    ServerApi
        .getInstance(getApplicationContext())
        .sendRequest(
            ServerApi.RequestType.GET_BUILD_INFO,
            null,
            new Redirect() {
              @Override
              public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                  String success = "SUCCESS";
                  // A missing status, or one that is not SUCCESS (case-insensitive), is handled
                  // exactly like an HTTP failure.
                  if (response.has("status") && response.getString("status").equalsIgnoreCase(success)) {
                    // A prompt needs isUpdateRequired true and an android value above 27. For
                    // example, android 30 with isUpdateRequired true prompts, while 27, or a
                    // missing isUpdateRequired, goes on to checkVGuard.
                    int legacy = 27;
                    // getInt and getString throw JSONException when android or androidUrl is
                    // absent, and the catch below rethrows it.
                    int latestVersion = response.getInt("android");
                    String url = response.getString("androidUrl");
                    boolean forceUpdate = response.has("isUpdateRequired") && response.getBoolean("isUpdateRequired");

                    if (forceUpdate && latestVersion > legacy) {
                      Log.w("Launch", "Version mismatch");
                      // Yes opens the server's androidUrl and No ends the task. Nothing here
                      // continues the startup chain.
                      dialogHelper.showYesNoDialog(thisActivity, R.string.info, getString(R.string.alert_version_mismatch_msg), R.string.yes, R.string.no, new OpenUrlRunnable(this, url), new FinishAffinityRunnable(this));
                    } else {
                      checkVGuard(LaunchActivity.this);
                    }
                  } else {
                    serverFailedWarning();
                  }
                } catch (JSONException e) {
                  // onSuccess cannot declare the checked JSONException, so it is rethrown
                  // unchecked and propagates out of the callback.
                  throw sneakyThrow(e);
                }
              }

              // Both failure overloads, for JSON and for plain-text error bodies, end in the same
              // dialog.
              @Override
              public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                serverFailedWarning();
              }

              @Override
              public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
                serverFailedWarning();
              }

              public final void serverFailedWarning() {
                dialogHelper.showOkDialog(thisActivity, getString(R.string.error), getString(R.string.alert_server_down_msg), Boolean.FALSE, new RestartRunnable(this));
              }
            }
        );
  }

  /**
   * Registers two channels, "authentication" at high importance and "inbox" at default importance.
   * Before Android O channels do not exist and nothing is done. Creating an existing channel again
   * on later launches does not reset the user's settings for it.
   */
  public final void createNotificationChannels() {
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      CharSequence name = "Authentication";
      String description = "Authentication requests, do not hide or disable.";
      CharSequence inboxName = "InboxMsg";
      String inboxDescription = "InboxMsg request, do not hide or disable.";

      int importance = NotificationManager.IMPORTANCE_HIGH;
      NotificationChannel channel = new NotificationChannel("authentication", name, importance);
      NotificationChannel inboxChannel = new NotificationChannel("inbox", inboxName, NotificationManager.IMPORTANCE_DEFAULT);
      inboxChannel.setDescription(inboxDescription);
      channel.setDescription(description);
      NotificationManager notificationManager = getSystemService(NotificationManager.class);
      NotificationManager notificationManager1 = getSystemService(NotificationManager.class);
      notificationManager.createNotificationChannel(channel);
      notificationManager1.createNotificationChannel(inboxChannel);
    }
  }

  /**
   * Passes every broadcast to the superclass handler first. On the status action with one of the
   * two listed message codes, it shows an emulator_detected error with a ShutdownRunnable and then
   * tears down vTap.
   */
  public final VGuardBroadcastReceiver vGuardReceiver = new Shutdown(this) {
    @Override
    public void onReceive(Context context, Intent intent) {
      super.onReceive(context, intent);

      if ("vkey.android.vguard.status".equalsIgnoreCase(intent.getAction())) {
        String vguardMsg = intent.getStringExtra("vkey.android.vguard.message");
        // codes reported when an emulator is detected
        boolean isRestartDetected = "-1039".equalsIgnoreCase(vguardMsg) || "20050".equalsIgnoreCase(vguardMsg);
        if (isRestartDetected) {
          dialogHelper.showOkDialog(thisActivity, getString(R.string.error), getString(R.string.emulator_detected), Boolean.FALSE, new ShutdownRunnable(this));
          // Any exception from vTap.onDestroy is swallowed, so it cannot escape onReceive after
          // the dialog is shown.
          try {
            if (vTap != null) {
              vTap.onDestroy();
            }
          } catch (Exception e) {
          }
        }
      }
    }
  };

  /**
   * Receives the result of the setupVTap call made in checkVGuard. Status 40200 marks vTap ready
   * and resumes the chain at checkDeviceCompatibility. Any other value sends troubleshooting logs
   * and shows an error with the code appended, so a missing extra shows the message followed by 0.
   */
  public final BroadcastReceiver vTapSetupReceiver = new TokenCleaner() {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = "vkey.android.vtap.VTAP_SETUP";
      if (action.equalsIgnoreCase(intent.getAction())) {
        int code = intent.getIntExtra("vkey.android.vtap.VTAP_SETUP_STATUS", DEFAULT_FLAG);
        if (code == 40200) {
          vTapReady = true;
          checkDeviceCompatibility(); // trigger compatibility check
        } else {
          appManager.vtap.sendTroubleshootingLogs();
          dialogHelper.showOkDialog(thisActivity, getString(R.string.error), getString(R.string.alert_vtap_failed_msg) + Integer.toString(code), Boolean.FALSE, new TokenCleanupRunnable(this));
        }
      }
    }
  };

  /**
   * Reads the SMP certificate from vTap, counts whole days left until its notAfter date, sets
   * ProvisionFragment3's static flags from that count and routes. Both dates pass through the same
   * format, so they share its one-second precision. TimeUnit.convert truncates toward zero, so 36
   * hours left gives 1 day and 12 hours past expiry gives 0.
   */
  public void checkCertificateExpiry() throws CertificateException {
    VTapInterface vTapX = VTapFactory.getInstance(getApplicationContext());
    InputStream inputStream = new ByteArrayInputStream(vTapX.getCert(CertType.CERT_TYPE_SMP));
    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    X509Certificate x509 = (X509Certificate) cf.generateCertificate(inputStream);
    SimpleDateFormat sdfDate = new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy", Locale.ENGLISH);
    String currDate = sdfDate.format(new Date());

    Date expiryDate = null;
    Date currentDate = null;
    try {
      expiryDate = sdfDate.parse(x509.getNotAfter().toString());
      currentDate = sdfDate.parse(currDate);
    } catch (ParseException e) {
      throw sneakyThrow(e);
    }

    long endDate = expiryDate.getTime() - currentDate.getTime();
    long days = TimeUnit.DAYS.convert(endDate, TimeUnit.MILLISECONDS);
    // isProvisioned is cleared, then set when days is at most ProvisionFragment3.retryCount.
    // skipPushToken is set only when that test fails and days is at most 0. For example, if
    // retryCount were 30, 10 days left would set isProvisioned and routeToNextScreen would open
    // RenewalPKI.
    ProvisionFragment3.isProvisioned = false;
    if (days <= ProvisionFragment3.retryCount) {
      ProvisionFragment3.isProvisioned = true;
    } else if (days <= DEFAULT_FLAG) {
      ProvisionFragment3.skipPushToken = true;
    }

    routeToNextScreen();
  }

  /**
   * With neither flag set it goes to the inbox or to login. isProvisioned opens RenewalPKI, and
   * otherwise skipPushToken shows ProvisionFragment3 in this activity's frag_launch container.
   * Only the inbox path finishes this activity here.
   */
  public final void routeToNextScreen() {
    boolean goToHome = !ProvisionFragment3.isProvisioned && !ProvisionFragment3.skipPushToken;
    if (goToHome) {
      boolean isInbox = false;
      Bundle extras = getIntent().getExtras();
      pendingMessageId = "launchapp";
      if (null != extras && extras.containsKey("msgId")) {
        pendingMessageId = extras.getString("msgId");
      }
      pendingMessageId = pendingMessageId;
      // A msgId such as "MSG42" opens MainActivity on the inbox with that id. With no msgId extra
      // the value stays "launchapp" and control goes to navigateToLogin.
      if (!pendingMessageId.equals("launchapp") && pendingMessageId.startsWith("MSG")) {
        isInbox = true;
      }
      final boolean inbox = isInbox;
      if (inbox) {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtra("action", "inbox");
        intent.putExtra("msgId", pendingMessageId);
        startActivity(intent);
        finish();
      } else {
        navigateToLogin();
      }
    } else if (ProvisionFragment3.isProvisioned) {
      Intent intent = new Intent(getApplicationContext(), RenewalPKI.class);
      startActivity(intent);
    } else if (ProvisionFragment3.skipPushToken) {
      ProvisionFragment3 nextFrag = new ProvisionFragment3();
      getSupportFragmentManager().beginTransaction().replace(R.id.frag_launch, nextFrag).commit();
    }
  }

  /**
   * Sends the config request with LaunchConfigHandler. Without waiting for the reply, it calls
   * navigateToLogin when the PKI token serial is missing or PKI is not registered.
   */
  public final void loadConfig() {
    LaunchConfigHandler handleLaunchOperations = new LaunchConfigHandler(this);
    ServerApi.instance.sendRequest(ServerApi.RequestType.GET_CONFIG, null, handleLaunchOperations);

    boolean isReady = appManager.hasPkiTokenSerial() && appManager.isPkiRegistered();
    if (!isReady) {
      navigateToLogin();
    }
    ServerApi.launchPending = !isReady; // its login screen is open: the config reply opens none
  }

  public final void navigateToLogin() {
    // && binds tighter than ||, so a non-null URI matches when either its host or its path
    // contains "sso". The referenceNo, appName and callbackLink query values passed on are null
    // when absent.
    if (deepLinkUri != null && (deepLinkUri.getHost() != null && deepLinkUri.getHost().contains("sso") || deepLinkUri.getPath() != null && deepLinkUri.getPath().contains("sso"))) {
      Intent intent = new Intent(getApplicationContext(), IDPActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      String referenceNo = deepLinkUri.getQueryParameter("referenceNo");
      String appName = deepLinkUri.getQueryParameter("appName");
      String callbackURL = deepLinkUri.getQueryParameter("callbackLink");

      intent.putExtra("referenceNo", referenceNo);
      intent.putExtra("appName", appName);
      intent.putExtra("callbackLink", callbackURL);
      startActivity(intent);
      finish();
    } else {
      FirebaseApp.initializeApp(this);
      // A launch carrying messageId forwards its message extras to LoginActivity. A plain launch
      // opens LoginActivity only when neither launchPending nor configLoaded is set.
      if (getIntent().hasExtra("messageId")) {
        String messageId = getIntent().getStringExtra("messageId");
        String messageType = getIntent().getStringExtra("messageType");
        // A null messageId, or the certificate types ASP_CERT, ASP_DOC_CERT and SMP_CERT (compared
        // case-insensitively), skip forwarding and take the plain LoginActivity start below.
        if (messageId != null && !"ASP_CERT".equalsIgnoreCase(messageType)
            && !"ASP_DOC_CERT".equalsIgnoreCase(messageType)
            && !"SMP_CERT".equalsIgnoreCase(messageType)) {
          final String notifyMsgFlag = getIntent().getStringExtra("notifyMsgFlag");
          final String notifyMsg = getIntent().getStringExtra("notifyMsg");
          final String msgFlagKey = getIntent().getStringExtra("msgFlag");
          final String passType = getIntent().getStringExtra("passType");
          final byte[] notifyMsgBytes = getIntent().getByteArrayExtra("notifyMsgBytes");
          final String dataToBeSigned = getIntent().getStringExtra("dataToBeSigned");

          Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
          intent.putExtra("messageId", messageId);
          intent.putExtra("messageType", messageType);
          intent.putExtra("notifyMsgFlag", notifyMsgFlag);
          intent.putExtra("notifyMsg", notifyMsg);
          intent.putExtra("msgFlag", msgFlagKey);
          intent.putExtra("passType", passType);
          intent.putExtra("notifyMsgBytes", notifyMsgBytes);
          intent.putExtra("dataToBeSigned", dataToBeSigned);
          startActivity(intent);

          finish();
          // Zero animation ids suppress the transition, matching FLAG_ACTIVITY_NO_ANIMATION on the
          // intent. The return skips the finish further down.
          overridePendingTransition(0, 0);
          return;
        } else if (!ServerApi.launchPending && !ServerApi.configLoaded) {
          startActivity(new Intent(getApplicationContext(), LoginActivity.class));
        }
      } else {
        if (!ServerApi.launchPending && !ServerApi.configLoaded) {
          startActivity(new Intent(getApplicationContext(), LoginActivity.class));
        }
      }
      // This activity finishes on every path that does not forward, even when the flags stopped
      // LoginActivity from starting.
      finish();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    LocalBroadcastManager.getInstance(this).registerReceiver(vGuardReceiver, new IntentFilter("vkey.android.vguard.Finish"));
    LocalBroadcastManager.getInstance(this).registerReceiver(vGuardReceiver, new IntentFilter("vkey.android.vguard.SCAN_COMPLETE"));
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    LocalBroadcastManager.getInstance(this).unregisterReceiver(vTapSetupReceiver);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(vGuardReceiver);

    // Clears the static ServerApi flags, so a later launch in the same process starts with
    // launchPending, configLoaded, renewRequired and qrVerified all false.
    ServerApi.launchPending = false;
    ServerApi.configLoaded = false;
    ServerApi.renewRequired = false;
    ServerApi.qrVerified = false;
  }

  /** The version check's response handler, the vGuard status receiver and the vTap setup receiver: their dialogs' actions reach the activity through them. */
  public class Redirect extends JsonHttpResponseHandler {
    public final LaunchActivity launchActivity = LaunchActivity.this;
  }

  public class Shutdown extends VGuardBroadcastReceiver {
    public final LaunchActivity launchActivity = LaunchActivity.this;

    public Shutdown(LaunchActivity activity) {
      super(activity);
    }
  }

  public abstract class TokenCleaner extends BroadcastReceiver {
    public final LaunchActivity launchActivity = LaunchActivity.this;
  }

  // rethrows a checked exception without wrapping it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // Declared to return RuntimeException so a caller can write throw sneakyThrow(e) where a
    // statement must end the branch. It never returns, and T is inferred as unchecked, so callers
    // declare nothing.
    throw (T) thrown;
  }

}
