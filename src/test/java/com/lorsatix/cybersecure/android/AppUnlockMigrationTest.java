package com.lorsatix.cybersecure.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.security.auth.KeyStoreSigner;
import app.security.auth.ServerApi;
import app.security.auth.VTapManager;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendPart;

import start.Installed;

/** A phone whose EC key an older app version left under the old alias moves it to the new one (MIGRATE). */
@RunWith(RobolectricTestRunner.class)
public class AppUnlockMigrationTest {
  @Test
  public void oldKeyIsMigratedAtLogin() throws Exception {
    Installed phone = new Installed();
    phone.provision(false);
    BackendPart backend = phone.server.backend;
    // the backend wants a fresh challenge for every call (its margin is beyond the verified window)
    backend.config.put("cybersecure.mobile.challengeSecondsBeforeExpiry", 2 * BackendPart.VERIFIED_SECONDS);
    BackendPart.Device device = backend.devices.values().iterator().next();
    String registered = device.ecPublicKey;

    // stands for the older app version's install: the key the backend knows sits under the old alias (the dfp hash) only
    VTapManager manager = VTapManager.getInstance(phone.app);
    String oldAlias = "CSEC_CRA_" + manager.getDfpHash();
    String newAlias = "CSEC_CRA_" + manager.getTroubleshootingId();
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);
    keyStore.setKeyEntry(oldAlias, keyStore.getKey(newAlias, null), null, new Certificate[] {keyStore.getCertificate(newAlias)});
    keyStore.deleteEntry(newAlias);
    newProcess();

    Intent next = phone.launch();
    assertNotNull("the launch stopped before LoginActivity", next);
    assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    Robolectric.buildActivity(LoginActivity.class, next).setup();
    Installed.settle(() -> !registered.equals(device.ecPublicKey) && !ServerApi.renewRequired);
    assertTrue(keyStore.containsAlias(newAlias));
    String migrated = Base64.getEncoder().encodeToString(keyStore.getCertificate(newAlias).getPublicKey().getEncoded());
    assertEquals(migrated, device.ecPublicKey);
    assertFalse(ServerApi.renewRequired);

    // the next launch (both aliases there now) signs its version check with the new key, which the backend accepts
    newProcess();
    next = phone.launch();
    assertNotNull("the launch stopped before LoginActivity", next);
    assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
  }

  /** What a new app process starts without: the signer it made and the verified window of its last challenge. */
  static void newProcess() {
    KeyStoreSigner.instance = null;
    ServerApi.instance.responseExpiry = null;
  }
}
