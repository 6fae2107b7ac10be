package com.caldefen.android.vtap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;

import com.caldefen.android.vguard.LocalBroadcastManager;
import com.caldefen.android.vguard.VGuardFactory;
import com.caldefen.android.vtap.pki.DistinguishedName;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import start.StartApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import server.StandInServer;
import server.TokenServerPart;

/** Jobs T1-T3 through the SDK as the app calls it (VTapFactory), against the token server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VtapSdkTest {
  private static final String PIN = "135790";
  private Context context;
  private TokenServerPart server;
  private VTapInterface vtap;

  @Before
  public void setUp() throws Exception {
    server = StandInServer.start().token;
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
        StartApp.Device.addToApk(context, missing.group(1));
      }
    }
    return status[0];
  }

  private static ArrayList<String> details(TokenServerPart.Token token) {
    return new ArrayList<>(Arrays.asList(token.serial, token.apinHex));
  }

  @Test
  public void setupEndsInStatus40200() throws Exception {
    assertEquals(40200, setup());
  }

  /** T2: a token the server issued is loaded from its firmware; PIN, lock-out and a TOTP the server accepts. */
  @Test
  public void provisionedOtpTokenChecksPinAndGivesTotpTheServerAccepts() throws Exception {
    assertEquals(40200, setup());
    TokenServerPart.Token token = server.issueToken("OTP");
    assertEquals(40600, vtap.getLoadAckTokenFirmware(details(token)));
    assertEquals("ACTIVE", token.status);
    assertTrue(vtap.isProvisioningDone());
    assertEquals(token.serial, vtap.getTokenSerial());

    assertEquals(40700, vtap.createTokenPIN(PIN, token.serial));
    assertEquals(40801, vtap.checkTokenPIN("246802", false, token.serial));
    assertEquals("41009", vtap.generateTOTP(1).get(0));
    assertEquals(40800, vtap.checkTokenPIN(PIN, false, token.serial));
    vtap.setOtpLength(6);
    ArrayList totp = vtap.generateTOTP(1);
    assertEquals(6, ((String) totp.get(0)).length());
    assertTrue(server.verifyTotp(token.serial, (String) totp.get(0)));

    for (int i = 1; i < vkey.android.vtap.TokenStore.MAX_PIN_TRIES; i++) {
      assertEquals(40801, vtap.checkTokenPIN("246802", false, token.serial));
    }
    assertEquals(40802, vtap.checkTokenPIN("246802", false, token.serial));
    assertEquals(40802, vtap.checkTokenPIN(PIN, false, token.serial));

    // A load that finds the store intact leaves it checked: an entry changed before the next load is dropped.
    SharedPreferences file = ReflectionHelpers.getField(new SecureStorage(context).preferences, "prefs");
    file.edit().putString("changed", "outside").commit();
    new SecureStorage(context);
    assertFalse(file.contains("changed"));
  }

  /** T3: CSRs end in downloaded certificates; the server verifies the auth signature; vMessages decrypt. */
  @Test
  public void pkiCsrGivesCertificateSignatureTheServerVerifiesAndVMessages() throws Exception {
    assertEquals(40200, setup());
    TokenServerPart.Token token = server.issueToken("PKI");
    assertEquals(40600, vtap.getLoadAckTokenFirmware(details(token)));
    assertEquals(token.serial, vtap.getPKITokenSerial());
    assertEquals(40700, vtap.createTokenPIN(PIN, token.serial));
    assertEquals(40800, vtap.checkTokenPIN(PIN, false, token.serial));
    assertEquals(41014, vtap.pushNotificationRegister("user1", "device1", "push-token", PNSType.FCM));

    DistinguishedName dn = new DistinguishedName();
    dn.setCountry("SG");
    dn.setStateName("SG");
    dn.setLocalityName("SG");
    dn.setOrganizationName("Example Org");
    dn.setOrganizationUnit("CSEC");
    dn.setEmailAddress("pki@org.example");
    assertEquals(41100, vtap.generateCsrAndSendSync(0, dn, PIN, true));
    assertTrue(vtap.isPKIFunctionRegistered(0));
    assertEquals(Boolean.TRUE, token.activated.get(0));
    assertTrue(vtap.getCert(CertType.CERT_TYPE_ASP).length > 0);

    String appId = Base64.encodeToString("app-7".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    server.pendingAuth.put("MSG-1", appId);
    assertEquals(41114, vtap.pkiFunctionCheckPIN(0, PIN, true));
    assertEquals(41102, vtap.pkiFunctionAuthenticate("MSG-1", appId, false));
    assertEquals(Boolean.TRUE, server.authResults.get("MSG-1"));
    server.pendingAuth.put("MSG-2", Base64.encodeToString("other".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    assertEquals(41103, vtap.pkiFunctionAuthenticate("MSG-2", appId, false));

    assertEquals(41100, vtap.generateCsrAndSendSync(1, dn, "0", true));
    byte[] message = server.encryptVMessage(token.serial, "{\"textToDisplay\":\"hi\"}");
    assertEquals("{\"textToDisplay\":\"hi\"}", vtap.vMessageDecrypt(message));

    server.issueUnderOwnCa(); // a certificate chain that no trusted authority issued is refused
    assertEquals(41101, vtap.generateCsrAndSendSync(2, dn, PIN, true));
    assertFalse(vtap.isPKIFunctionRegistered(2));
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
  public void deviceListDecidesCompatibilityAndTheResultIsKept() throws Exception {
    assertEquals(40200, setup());
    server.blacklist.add(Build.MODEL);
    assertEquals(40301, vtap.checkDeviceCompatibility());
    server.blacklist.remove(Build.MODEL);
    server.whitelist.add(Build.MODEL);
    assertEquals(40300, vtap.checkDeviceCompatibility());
    server.whitelist.remove(Build.MODEL);
    assertEquals(40300, vtap.checkDeviceCompatibility());
  }
}
