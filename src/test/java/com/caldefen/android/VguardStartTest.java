package com.caldefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;

import com.caldefen.android.vguard.LocalBroadcastManager;
import com.caldefen.android.vguard.VGuardBroadcastReceiver;
import com.caldefen.android.vguard.VGuardFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import start.StartApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * vguard started as ConfigurationManager.setupVGuard starts it (new VGuardFactory().getVGuard with a
 * builder): VOS_READY, the scan's
 * status broadcasts and SCAN_COMPLETE; a threat the scan finds reaches them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VguardStartTest {
    private final List<Intent> received = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        if (VGuardImpl.getInstance() != null) {
            VGuardImpl.getInstance().destroy();
        }
    }

    @Test
    public void setupVGuardSendsVosReadyAndScanStatus() throws Exception {
        startAsConfigurationManagerDoes();

        Intent ready = first(VGuardBroadcastReceiver.VOS_READY);
        assertTrue(ready.getLongExtra(VGuardBroadcastReceiver.VOS_FIRMWARE_RETURN_CODE_KEY, -1) >= 0);
        assertTrue(VGuardFactory.getInstance().getIsVosStarted());
        assertEquals(2, count(VGuardBroadcastReceiver.VGUARD_STATUS));
        assertNotNull(first(VGuardBroadcastReceiver.VGUARD_STATUS).getStringExtra(VGuardBroadcastReceiver.VGUARD_MESSAGE));
    }

    @Test
    public void testKeysBuildIsOneMoreThreatInTheScan() throws Exception {
        startAsConfigurationManagerDoes();
        int clean = first(VGuardBroadcastReceiver.ACTION_SCAN_COMPLETE)
                .getParcelableArrayListExtra(VGuardBroadcastReceiver.SCAN_COMPLETE_RESULT).size();
        tearDown();
        received.clear();

        ReflectionHelpers.setStaticField(Build.class, "TAGS", "release-keys,test-keys");
        startAsConfigurationManagerDoes();
        int tagged = first(VGuardBroadcastReceiver.ACTION_SCAN_COMPLETE)
                .getParcelableArrayListExtra(VGuardBroadcastReceiver.SCAN_COMPLETE_RESULT).size();
        assertEquals(clean + 1, tagged);
        assertEquals(2, count(VGuardBroadcastReceiver.VGUARD_STATUS));
    }

    /**
     * The start ConfigurationManager.setupVGuard makes, waiting for SCAN_COMPLETE (not through
     * ConfigurationManager itself: it loads vtap's TA library into this test's class loader). The SDK's native libraries are
     * looked for in the APK: each one the loader reports missing is added to the test APK as the
     * stand-in library (target/native/libfuncptr.so), and the setup is run again.
     */
    private void startAsConfigurationManagerDoes() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ctx);
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        for (String action : new String[]{VGuardBroadcastReceiver.VOS_READY, VGuardBroadcastReceiver.VGUARD_STATUS,
                VGuardBroadcastReceiver.ACTION_SCAN_COMPLETE}) {
            lbm.registerReceiver(recorder, new IntentFilter(action));
        }
        for (int attempt = 0; attempt < 4 && count(VGuardBroadcastReceiver.VOS_READY) == 0; attempt++) {
            List<Exception> failures = new CopyOnWriteArrayList<>();
            VGuardFactory.Builder builder = new VGuardFactory.Builder();
            builder.setVGExceptionHandler(failures::add);
            new VGuardFactory().getVGuard(ctx, builder);
            for (int i = 0; i < 200 && failures.isEmpty() && count(VGuardBroadcastReceiver.VOS_READY) == 0; i++) {
                idle();
            }
            if (!failures.isEmpty()) {
                addToApk(ctx, failures.get(0).getCause().getMessage());
            }
        }
        for (int i = 0; i < 1200 && count(VGuardBroadcastReceiver.ACTION_SCAN_COMPLETE) == 0; i++) {
            idle();
        }
        lbm.unregisterReceiver(recorder);
    }

    private static void addToApk(Context ctx, String missing) throws Exception {
        Matcher m = Pattern.compile("'([^']+)'").matcher(missing);
        assertTrue(missing, m.find());
        StartApp.Device.addToApk(ctx, m.group(1));
    }

    private void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(25);
    }

    private int count(String action) {
        int n = 0;
        for (Intent i : received) {
            n += action.equals(i.getAction()) ? 1 : 0;
        }
        return n;
    }

    private Intent first(String action) {
        for (Intent i : received) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        throw new AssertionError("no " + action + " in " + received);
    }
}
