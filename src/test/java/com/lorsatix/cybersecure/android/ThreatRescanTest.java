package com.lorsatix.cybersecure.android;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.caldefen.android.vguard.LocalBroadcastManager;
import com.caldefen.android.vguard.VGuardBroadcastReceiver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import start.Installed;

/**
 * Job V2, the threat scan as far as it runs without the profile: vguard, started by the app, scans again when the
 * app comes back from the background (LoginActivity's pause/resume -> vtap -> VGuard.onPause/onResume), and a threat
 * that appeared meanwhile (a test-keys build) is one more entry in that scan's SCAN_COMPLETE.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreatRescanTest {
  private final List<Intent> scans = new CopyOnWriteArrayList<>();

  @Test
  public void aThreatThatAppearedInTheBackgroundIsFoundOnReturn() throws Exception {
    Installed phone = new Installed();
    LocalBroadcastManager.getInstance(phone.app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        scans.add(intent);
      }
    }, new IntentFilter(VGuardBroadcastReceiver.ACTION_SCAN_COMPLETE));
    Intent next = phone.launch();
    ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, next).setup();
    Installed.settle(() -> scans.size() >= 2);
    int clean = found(scans.get(scans.size() - 1));
    scans.clear();

    login.pause();
    ReflectionHelpers.setStaticField(Build.class, "TAGS", "release-keys,test-keys");
    Thread.sleep(2500);
    assertEquals(0, scans.size());
    login.resume();
    Installed.settle(() -> scans.size() >= 1);
    assertEquals(clean + 1, found(scans.get(0)));
  }

  private static int found(Intent scan) {
    return scan.getParcelableArrayListExtra(VGuardBroadcastReceiver.SCAN_COMPLETE_RESULT).size();
  }
}
