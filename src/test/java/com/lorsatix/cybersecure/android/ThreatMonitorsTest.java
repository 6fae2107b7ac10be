package com.lorsatix.cybersecure.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.caldefen.android.vguard.LocalBroadcastManager;
import com.caldefen.android.vguard.VGuardBroadcastReceiver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Installed;
import vkey.android.vos.VosWrapper;

/**
 * Job V3, the monitors vguard starts with the app (LaunchActivity's setup), each read where it sends its result:
 * the SDK's local broadcasts. App clone: the check finds the app outside its own install's data directory (a
 * Robolectric host is one) and sends VGUARD_VIRTUAL_SPACE_DETECTED. Lock VOS: the screen going off reaches
 * LockStateReceiver, which stops V-OS and passes the intent on with lockVOS's result.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreatMonitorsTest {
  private final List<Intent> sent = new CopyOnWriteArrayList<>();

  @Test
  public void appCloneAndLockVosReportOnTheSdksBroadcasts() throws Exception {
    Installed phone = new Installed();
    record(phone.app, VGuardBroadcastReceiver.VGUARD_VIRTUAL_SPACE_DETECTED, VGuardBroadcastReceiver.ACTION_SCAN_COMPLETE,
        Intent.ACTION_SCREEN_OFF);
    assertEquals(LoginActivity.class.getName(), phone.launch().getComponent().getClassName());
    Installed.settle(() -> count(VGuardBroadcastReceiver.ACTION_SCAN_COMPLETE) >= 2);
    assertTrue(count(VGuardBroadcastReceiver.VGUARD_VIRTUAL_SPACE_DETECTED) >= 1);

    sent.clear();
    assertEquals(1, VosWrapper.getInstance(phone.app).execute(null));
    phone.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, VosWrapper.getInstance(phone.app).execute(null));
    Intent passedOn = sent.get(0);
    assertEquals(Intent.ACTION_SCREEN_OFF, passedOn.getAction());
    assertEquals(1, passedOn.getExtras().size());
  }

  private void record(Context ctx, String... actions) {
    BroadcastReceiver recorder = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        sent.add(intent);
      }
    };
    for (String action : actions) {
      LocalBroadcastManager.getInstance(ctx).registerReceiver(recorder, new IntentFilter(action));
    }
  }

  private int count(String action) {
    int n = 0;
    for (Intent i : sent) {
      n += action.equals(i.getAction()) ? 1 : 0;
    }
    return n;
  }
}
