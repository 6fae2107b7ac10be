package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import app.provision.PinFragment;
import app.provision.ProvisionFragment;
import app.provision.ProvisionFragment2;
import app.security.auth.ServerApi;
import app.security.storage.AuthPreferences;

import com.lorsatix.cybersecure.android.LaunchActivity;
import com.lorsatix.cybersecure.android.LoginActivity;
import com.lorsatix.cybersecure.android.MainActivity;
import com.lorsatix.cybersecure.android.R;

import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import keystore.AndroidKeyStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSettings;

import server.BackendPart;
import server.StandInServer;

/**
 * The tests' phone: a fresh install (server stand-in, the user's grants, the device keystore) and the user's own
 * way through provisioning, from the launcher to the main screen.
 */
public final class Installed {
  public static final String PIN = "135790";
  public final StandInServer server;
  public final Application app;
  private final List<Activity> resumed = new ArrayList<>();

  /** A fresh install: no stored login, no session on the client. */
  public Installed() throws Exception {
    server = StandInServer.start();
    if (Security.getProvider("AndroidKeyStore") == null) {
      Security.addProvider(new AndroidKeyStoreProvider());
    }
    app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    ShadowSettings.setCanDrawOverlays(true);
    AuthPreferences.instance = null;
    ServerApi.instance.httpClient.removeHeader("Authorization");
    ServerApi.instance.responseExpiry = null;
    app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
      public void onActivityResumed(Activity a) { resumed.add(a); }
      public void onActivityPaused(Activity a) { resumed.remove(a); }
      public void onActivityCreated(Activity a, Bundle b) {}
      public void onActivityStarted(Activity a) {}
      public void onActivityStopped(Activity a) {}
      public void onActivitySaveInstanceState(Activity a, Bundle b) {}
      public void onActivityDestroyed(Activity a) {}
    });
  }

  /** Runs the main looper and the app's background work until done holds (15 s at most). */
  public static void settle(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      Thread.sleep(50);
    }
  }

  public static Fragment shown(LoginActivity login) {
    return login.getFragmentManager().findFragmentById(R.id.frag_login);
  }

  /** Starts the app from the launcher and returns the activity it opens next (not yet built). */
  public Intent launch() throws Exception {
    StartApp.Device.installNativeLibraries(app);
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, LaunchActivity.class);
    ActivityController<LaunchActivity> start = Robolectric.buildActivity(LaunchActivity.class, launcher).setup();
    settle(() -> shadowOf(app).peekNextStartedActivity() != null);
    if (start.get().isFinishing()) {
      start.pause().stop().destroy(); // the system ends the finished launcher screen
    }
    return shadowOf(app).getNextStartedActivity();
  }

  /** Enters the credentials and waits for the SMS code step; the code the phone got is delivered as SMS_RETRIEVED. */
  public LoginActivity signIn(String password) throws Exception {
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)).setup().get();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertTrue(shown(login) instanceof ProvisionFragment2);
    ((EditText) login.findViewById(R.id.in_username)).setText(BackendPart.DEMO_USER);
    ((EditText) login.findViewById(R.id.in_password)).setText(password);
    login.findViewById(R.id.btn_submit).performClick();
    settle(() -> shown(login) instanceof ProvisionFragment);
    assertTrue(shown(login) instanceof ProvisionFragment);

    String sms = server.backend.lastSms(BackendPart.DEMO_PHONE);
    app.sendBroadcast(new Intent("com.google.android.gms.auth.api.phone.SMS_RETRIEVED")
        .putExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE", sms).setPackage(app.getPackageName()));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(sms.replaceAll("\\D", ""), ((EditText) login.findViewById(R.id.in_otp)).getText().toString());
    return login;
  }

  /**
   * The whole first run: launcher -> credentials -> SMS code -> PIN twice (fingerprint as given) -> token provisioning.
   * Returns the intent of the main screen the app opens at the end (not yet built).
   */
  public Intent provision(boolean fingerprint) throws Exception {
    launch();
    LoginActivity login = signIn(BackendPart.DEMO_PASSWORD);
    settle(() -> shown(login) instanceof PinFragment);
    ((EditText) login.findViewById(R.id.in_pin)).setText(PIN);
    ((EditText) login.findViewById(R.id.in_pin_reenter)).setText(PIN);
    ((CheckBox) login.findViewById(R.id.in_enable_fingerprint)).setChecked(fingerprint);
    login.findViewById(R.id.btn_register_pin_app).performClick();
    if (fingerprint) {
      ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully(); // the user touches the sensor
    }
    settle(() -> shadowOf(app).peekNextStartedActivity() != null);
    Intent next = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    // the first run's screens give way to the main screen: the system pauses them
    for (Activity a : new ArrayList<>(resumed)) {
      ShadowInstrumentation.getInstrumentation().callActivityOnPause(a);
    }
    return next;
  }
}
