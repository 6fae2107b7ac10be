package com.caldefen.android.vtap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;

import com.caldefen.android.vguard.LocalBroadcastManager;
import com.caldefen.android.vguard.VGuardFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import server.StandInServer;
import server.TokenServerPart;

/** Job T1 through the SDK as the app calls it (VTapFactory), against the token server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VtapSdkTest {
  private Context context;
  private TokenServerPart server;
  private VTapInterface vtap;

  @Before
  public void setUp() throws Exception {
    StandInServer standIn = StandInServer.start();
    server = standIn.token;
    // the SDKs talk HTTPS only, trusting the JVM's trust store
    System.setProperty("cybersecure.token.url", standIn.httpsUrl("/token"));
    System.setProperty("javax.net.ssl.trustStore", new File(StandInServer.KEYSTORE).getAbsolutePath());
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    System.setProperty("javax.net.ssl.trustStorePassword", "standin");
    context = RuntimeEnvironment.getApplication();
    vtap = VTapFactory.getInstance(context);
    vtap.setHostName("https://token.example/stkn/provision", "https://token.example/stkn/vtap");
    vtap.setPKIHostName("https://token.example/stkn");
  }

  @After
  public void tearDown() {
    vtap.onDestroy();
  }

  /**
   * T1: setupVTap starts V-OS (vguard) and the TA and reports VTAP_SETUP. The SDK's native libraries are looked for in the
   * APK: each one the loader reports missing goes into the test APK as a stand-in library, and setup is run again.
   */
  private int setup() throws Exception {
    final int[] status = {0};
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        status[0] = intent.getIntExtra("vkey.android.vtap.VTAP_SETUP_STATUS", -1);
      }
    }, new IntentFilter("vkey.android.vtap.VTAP_SETUP"));
    for (int attempt = 0; attempt < 4 && status[0] == 0; attempt++) {
      List<Exception> failures = new CopyOnWriteArrayList<>();
      vtap.setConfiguration(new VGuardFactory.Builder().setVGExceptionHandler(failures::add));
      vtap.setupVTap();
      for (int i = 0; i < 400 && status[0] == 0 && failures.isEmpty(); i++) {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(25);
      }
      if (!failures.isEmpty()) {
        Matcher missing = Pattern.compile("'([^']+)'").matcher(failures.get(0).getCause().getMessage());
        assertTrue(missing.find());
        addToApk(missing.group(1), new File("target/native/libfuncptr.so"));
      }
    }
    return status[0];
  }

  /** Puts a native library into the test APK, where the SDK's loader looks when the system loader fails. */
  private void addToApk(String name, File library) throws Exception {
    File apk = new File(context.getApplicationInfo().sourceDir);
    File copy = File.createTempFile("vtap", ".apk");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(copy))) {
      try (ZipInputStream in = new ZipInputStream(new FileInputStream(apk))) {
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
          out.putNextEntry(new ZipEntry(e.getName()));
          in.transferTo(out);
        }
      }
      out.putNextEntry(new ZipEntry("lib/" + Build.SUPPORTED_ABIS[0] + "/" + name));
      out.write(Files.readAllBytes(library.toPath()));
    }
    context.getApplicationInfo().sourceDir = copy.getPath();
  }

  @Test
  public void setupEndsInStatus40200() throws Exception {
    assertEquals(40200, setup());
  }

  /** A firmware zip entry that points outside the files dir fails the load and writes nothing there. */
  @Test
  public void firmwareEntryLeavingTheFilesDirFailsTheLoad() throws Exception {
    assertEquals(40200, setup());
    TokenServerPart.Token token = server.issueToken("OTP");
    File zip = new File(context.getCacheDir(), "fw.zip");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      out.putNextEntry(new ZipEntry("../escaped.bin"));
      out.write(1);
    }
    byte[] bytes = Files.readAllBytes(zip.toPath());
    File record = new File(context.getCacheDir(), "record.json");
    try (FileOutputStream out = new FileOutputStream(record)) {
      out.write(("{\"mimeType\":\"JSON_Zip\",\"value\":\"" + Base64.encodeToString(bytes, Base64.NO_WRAP) + "\"}").getBytes());
    }
    assertEquals(40609, vtap.loadTokenFirmware(token.serial, token.apinHex, record.getAbsolutePath()));
    assertFalse(new File(context.getFilesDir().getParentFile(), "escaped.bin").exists());
    assertFalse(vtap.isProvisioningDone());
  }

  /** T1: the device list decides black (40301) and white (40300) devices, and the result is kept. */
  @Test
  public void deviceListDecidesCompatibility() throws Exception {
    assertEquals(40200, setup());
    server.blacklist.add(Build.MODEL);
    assertEquals(40301, vtap.checkDeviceCompatibility());
    server.blacklist.remove(Build.MODEL);
    server.whitelist.add(Build.MODEL);
    assertEquals(40300, vtap.checkDeviceCompatibility());
  }
}
