package start;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.caldefen.android.vguard.LocalBroadcastManager;
import com.caldefen.android.vguard.VGuardBroadcastReceiver;
import com.caldefen.android.vguard.VGuardFactory;

import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import server.StandInServer;

/**
 * The start: does the host's part of a phone under Robolectric. Starts the server stand-in, launches
 * LaunchActivity as a launcher does, grants what the user would grant (permissions, drawing over other apps), gives it the device's keystore, runs the main looper until the screen
 * settles (following each activity the app starts), then prints the activity, its fragments and the texts on
 * screen and writes target/screen.png. Run by the README's start command (its name keeps it out of `mvn test`).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

  @Test
  public void start() throws Exception {
    StandInServer.start();
    Application app = RuntimeEnvironment.getApplication();
    Shadows.shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE",
        "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.POST_NOTIFICATIONS");
    ShadowSettings.setCanDrawOverlays(true);
    if (Security.getProvider("AndroidKeyStore") == null) {
      Security.addProvider(new AndroidKeyStoreProvider());
    }
    Device.installNativeLibraries(app);
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName(app, "com.lorsatix.cybersecure.android.LaunchActivity");
    Activity current = Screen.settle(launch);
    System.out.println("Activity: " + current.getClass().getName());
    for (android.app.Fragment f : current.getFragmentManager().getFragments()) {
      System.out.println("Fragment: " + f.getClass().getName());
    }
    List<String> texts = new ArrayList<>();
    Screen.texts(current.getWindow().getDecorView(), texts);
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      System.out.println("Dialog on screen");
      Screen.texts(dialog.getWindow().getDecorView(), texts);
    }
    for (String t : texts) {
      System.out.println("Text: " + t);
    }
    File png = new File("target/screen.png");
    Screen.shoot(current, png);
    System.out.println("Screenshot: " + png.getAbsolutePath());
  }

  /** The device's side: what an installed app finds on a phone. */
  public static final class Device {
    /**
     * Puts the native stand-in library (target/native/libfuncptr.so) into the app's APK under each name the
     * threat SDK's loader asks for and doesn't find, as an installed APK carries its SDK's libraries. The names
     * are the ones the loader reports at run time; none is written here.
     */
    public static void installNativeLibraries(Context ctx) throws Exception {
      if (VGuardFactory.getInstance() != null) {
        return; // in place already: the app's own vguard runs
      }
      List<Intent> scans = new CopyOnWriteArrayList<>();
      BroadcastReceiver scan = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          scans.add(intent);
        }
      };
      LocalBroadcastManager.getInstance(ctx).registerReceiver(scan, new IntentFilter(VGuardBroadcastReceiver.ACTION_SCAN_COMPLETE));
      for (int attempt = 0; attempt < 4 && VGuardFactory.getInstance() == null; attempt++) {
        List<Exception> failures = new CopyOnWriteArrayList<>();
        VGuardFactory.Builder builder = new VGuardFactory.Builder();
        builder.setVGExceptionHandler(failures::add);
        new VGuardFactory().getVGuard(ctx, builder);
        for (int i = 0; i < 200 && failures.isEmpty() && VGuardFactory.getInstance() == null; i++) {
          Shadows.shadowOf(Looper.getMainLooper()).idle();
          Thread.sleep(25);
        }
        if (!failures.isEmpty()) {
          Throwable cause = failures.get(0).getCause() != null ? failures.get(0).getCause() : failures.get(0);
          Matcher m = Pattern.compile("'([^']+)'").matcher(String.valueOf(cause.getMessage()));
          if (!m.find()) {
            throw failures.get(0);
          }
          addToApk(ctx, m.group(1));
        }
      }
      // the libraries are in place: once this start has finished, the app starts its own vguard
      for (int i = 0; i < 400 && scans.isEmpty() && VGuardFactory.getInstance() != null; i++) {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(25);
      }
      LocalBroadcastManager.getInstance(ctx).unregisterReceiver(scan);
      if (VGuardFactory.getInstance() != null) {
        VGuardFactory.getInstance().destroy();
      }
    }

    /** Adds the native stand-in to the app's APK as lib/<abi>/<library>. */
    public static void addToApk(Context ctx, String library) throws Exception {
      File apk = new File(ctx.getApplicationInfo().sourceDir);
      File copy = File.createTempFile("app", ".apk");
      copy.deleteOnExit();
      try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(copy));
           ZipInputStream in = new ZipInputStream(new FileInputStream(apk))) {
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
          out.putNextEntry(new ZipEntry(e.getName()));
          in.transferTo(out);
        }
        out.putNextEntry(new ZipEntry("lib/" + Build.SUPPORTED_ABIS[0] + "/" + library));
        out.write(Files.readAllBytes(new File("target/native/libfuncptr.so").toPath()));
      }
      ctx.getApplicationInfo().sourceDir = copy.getPath();
    }
  }

  /** The host's side of the screen: settling, reading and drawing it. */
  public static final class Screen {
    /** Runs the looper and the app's background work until no new activity starts and nothing is left to do. */
    public static Activity settle(Intent intent) throws Exception {
      Application app = RuntimeEnvironment.getApplication();
      Activity current = start(intent);
      for (int round = 0; round < 60; round++) {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent next = Shadows.shadowOf(app).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
          current = start(next);
          round = 0;
          continue;
        }
        Thread.sleep(100);
      }
      return current;
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws Exception {
      Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
      return Robolectric.buildActivity(cls, intent).setup().get();
    }

    public static void texts(View view, List<String> out) {
      if (view.getVisibility() != View.VISIBLE) {
        return;
      }
      if (view instanceof TextView) {
        CharSequence text = ((TextView) view).getText();
        if (text != null && text.length() > 0) {
          out.add(text.toString());
        }
      }
      if (view instanceof ViewGroup) {
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
          texts(group.getChildAt(i), out);
        }
      }
    }

    public static void shoot(Activity activity, File png) throws Exception {
      View root = activity.getWindow().getDecorView();
      int w = 1080;
      int h = 1920;
      root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
      root.layout(0, 0, w, h);
      Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(bitmap));
      png.getParentFile().mkdirs();
      try (FileOutputStream out = new FileOutputStream(png)) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
    }
  }
}
