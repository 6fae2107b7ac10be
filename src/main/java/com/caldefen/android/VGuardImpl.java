package com.caldefen.android;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;

import com.caldefen.android.internal.vguard.cache.DatabaseHandler;
import com.caldefen.android.internal.vguard.util.SHAMode;
import com.caldefen.android.internal.vguard.util.Utility;
import com.caldefen.android.support.permission.PermissionResponse;
import com.caldefen.android.vguard.ActivityLifecycleHook;
import com.caldefen.android.vguard.AppInBackgroundFinder;
import com.caldefen.android.vguard.LocalBroadcastManager;
import com.caldefen.android.vguard.VGException;
import com.caldefen.android.vguard.VGuard;
import com.caldefen.android.vguard.VGuardBroadcastReceiver;
import com.caldefen.android.vguard.VGuardFactory;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Drives the SDK: starts V-OS (VosHolder), sets the GuardState the checks read, runs the threat
 * scan (it is the scan's ThreatCallback) through ThreatReporter, starts the monitors and tells
 * the app through the SDK's LocalBroadcastManager (VOS_READY, PROFILE_LOADED, status,
 * SCAN_COMPLETE).
 */
public final class VGuardImpl implements VGuard, ThreatCallback {
    private static final String TAG = "VGuardImpl";
    private static VGuardImpl instance;
    private static CheckCallback checkCallback;

    /** Receives permission answers in place of VGuardImpl when one is registered. */
    public interface CheckCallback {
        void onChecked(PermissionResponse response, String error);
    }

    private final Context context;
    private VosHolder vosHolder;
    private boolean vosStarted;
    private boolean vosLocked;
    private ThreatScanner scanner;
    private ThreatReporter threatReporter;
    private ConfigParser config;
    private LockStateReceiver lockStateReceiver;
    private boolean allowSendStacktraceLog = true;
    private final ArrayList<Parcelable> scanThreats = new ArrayList<>();

    private VGuardImpl(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The started SDK, or null before start. */
    public static synchronized VGuard getInstance() {
        return instance != null && instance.vosHolder != null ? instance : null;
    }

    public static synchronized VGuard getInstance(Context context) {
        if (instance == null) {
            instance = new VGuardImpl(context);
        }
        return instance;
    }

    /** Called by FactoryInitCallback on the looper thread the native loader's callback runs on. */
    public static void start(Context context, VGuardFactory.Builder builder) {
        ((VGuardImpl) getInstance(context)).startVGuard(builder);
    }

    private void startVGuard(VGuardFactory.Builder builder) {
        GuardState.setContext(context);
        GuardState.databaseHandler = new DatabaseHandler(context);
        VosLogger.init(context);

        // V-OS starts without firmware and profile bytes: those assets are named only by hidden
        // strings, so nothing here can load them.
        vosHolder = new VosHolder(context);
        long firmwareCode = vosHolder.startVos(new byte[0], new byte[0], new int[0], new int[0], new byte[0][]);
        vosStarted = firmwareCode >= 0;
        GuardState.cacheKey = vosHolder.vos.getTroubleshootingId();
        GuardState.keyBytes = vosHolder.vos.getDeviceFingerprintHashWithError();
        Intent vosReady = new Intent(VGuardBroadcastReceiver.VOS_READY);
        vosReady.putExtra(VGuardBroadcastReceiver.VOS_FIRMWARE_RETURN_CODE_KEY, firmwareCode);
        send(vosReady);
        if (!vosStarted) {
            reportException(builder, new VGException(String.valueOf(firmwareCode)));
            return;
        }
        if (builder != null) {
            allowsArbitraryNetworking(builder.isAllowsArbitraryNetworking());
        }

        // The profile step: the profile asset is absent, so its JSON is empty: the checks run on
        // their built-in lists, undescribed threats, and ThreatReporter has no policy (config).
        if (GuardState.responseJson == null) {
            GuardState.responseJson = new JSONObject();
        }
        send(new Intent(VGuardBroadcastReceiver.PROFILE_LOADED));

        threatReporter = new ThreatReporter(context);
        scanner = new ThreatScanner(context, this);
        scanner.report = GuardState.responseJson;
        scanner.startScan();
        startMonitors(builder);
    }

    private void startMonitors(VGuardFactory.Builder builder) {
        try {
            DisplayMonitor.getInstance().start(context);
            AccessibilityServiceChecker.getInstance().broadcastServiceStatus(context);
            if (builder != null && builder.isOverlayDetectionEnabled()) {
                new OverlayWindowController(context).showOverlays();
            }
            if (new AppCloneChecker(context).isEnvironmentSuspicious()) {
                send(new Intent(VGuardBroadcastReceiver.VGUARD_VIRTUAL_SPACE_DETECTED));
            }
            if (config != null) {
                new ScheduleChecker(context, config);
            }
            lockStateReceiver = new LockStateReceiver(this);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            context.registerReceiver(lockStateReceiver, filter);
        } catch (RuntimeException e) {
            logMessage(String.valueOf(e));
        }
    }

    /**
     * One call per scan batch (ThreatScanner delivers two). Each batch goes to ThreatReporter and
     * out as a status broadcast; the last one also sends SCAN_COMPLETE with every threat of the
     * scan. A threat the absent profile does not describe is passed on as null.
     */
    @Override
    public void onThreatsFound(ArrayList threatInfos, String resultCode) {
        boolean lastBatch = scanner == null || !scanner.running;
        DatabaseHandler db = GuardState.databaseHandler;
        for (Object item : threatInfos) {
            ThreatInfo threat = (ThreatInfo) item;
            scanThreats.add(threat == null ? null : threat.toBasicThreatInfo());
            if (threat != null && db != null) {
                ThreatRecord record = new ThreatRecord();
                record.threatClass = threat.threatCategory;
                record.threatName = threat.appName;
                record.threatInfo = threat.threatType;
                record.threatPackage = threat.packageHash;
                try {
                    record.threatHash = Utility.hash(threat.toString(), SHAMode.SHA256);
                    db.addThreat(record);
                } catch (NoSuchAlgorithmException e) {
                    logMessage(e.getMessage());
                }
            }
        }
        try {
            threatReporter.processThreats(config, threatInfos);
        } catch (VGException e) {
            logMessage(e.getMessage());
        }
        Intent status = new Intent(VGuardBroadcastReceiver.VGUARD_STATUS);
        status.putExtra(VGuardBroadcastReceiver.VGUARD_MESSAGE, resultCode);
        send(status);
        if (lastBatch) {
            Intent complete = new Intent(VGuardBroadcastReceiver.ACTION_SCAN_COMPLETE);
            complete.putParcelableArrayListExtra(VGuardBroadcastReceiver.SCAN_COMPLETE_RESULT, new ArrayList<>(scanThreats));
            scanThreats.clear();
            send(complete);
            // the sideload check again, now that a screen's monitor may listen (the start's call finds none)
            AccessibilityServiceChecker.getInstance().broadcastServiceStatus(context);
            syncThreats(db);
        }
    }

    /** Reports the cached threats to the threat-intelligence server once its URL is set. */
    private void syncThreats(DatabaseHandler db) {
        if (db == null || GuardState.cookie == null || GuardState.cookie.isEmpty()) {
            return;
        }
        try {
            ArrayList entries = new ArrayList();
            for (Object record : db.getThreatRecords()) {
                entries.add(new ThreatEntry((ThreatRecord) record));
            }
            DeviceInfoReporter.getInstance().syncThreats(entries, new ArrayList(), 0, db, context);
        } catch (Exception e) {
            logMessage(String.valueOf(e));
        }
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static void reportException(VGuardFactory.Builder builder, VGException e) {
        if (builder != null && builder.getVgExceptionHandler() != null) {
            builder.getVgExceptionHandler().handleException(e);
        }
    }

    @Override
    public void onResume(ActivityLifecycleHook hook) {
        boolean wasInBackground = AppInBackgroundFinder.getInstance().stopTransitionTimer();
        if (wasInBackground && vosStarted && scanner != null && !scanner.running) {
            scanner.startScan();
        }
    }

    @Override
    public void onResume(ActivityLifecycleHook hook, Context context) {
        onResume(hook);
    }

    @Override
    public void onPause(ActivityLifecycleHook hook) {
        AppInBackgroundFinder.getInstance().startTransitionTimer();
    }

    /** Arbitrary networking turns certificate pinning lenient. */
    @Override
    public void allowsArbitraryNetworking(boolean allows) {
        PinningTrustManager.scheduleLenient(allows);
        CertPinningTrustManager.scheduleLenient(allows);
    }

    @Override
    public boolean getIsVosStarted() {
        return vosStarted && !vosLocked;
    }

    /** The threat-intelligence server; the setting cybersecure.threat.url points it elsewhere. */
    @Override
    public void setThreatIntelligenceServerURL(String url) {
        GuardState.cookie = System.getProperty("cybersecure.threat.url", url);
        GuardState.errorCode = GuardState.cookie == null || GuardState.cookie.isEmpty() ? 0 : 1;
    }

    @Override
    public void setAllowSendStacktraceLog(boolean allow) {
        allowSendStacktraceLog = allow;
    }

    @Override
    public void destroy() {
        if (lockStateReceiver != null) {
            context.unregisterReceiver(lockStateReceiver);
            lockStateReceiver = null;
        }
        if (scanner != null && scanner.task != null) {
            scanner.task.cancel(true);
        }
        if (vosHolder != null) {
            vosHolder.vos.lockVOS();
        }
        synchronized (VGuardImpl.class) {
            instance = null;
        }
        GuardState.reset();
    }

    @Override
    public boolean clearVOSTrustedStorage() {
        return vosHolder != null && vosHolder.vos.clearVOSTrustedStorage();
    }

    /** Clears the trusted storage and starts V-OS again on a fresh one. */
    @Override
    public boolean resetVOSTrustedStorage() {
        if (!clearVOSTrustedStorage()) {
            return false;
        }
        vosStarted = vosHolder.startVos(new byte[0], new byte[0], new int[0], new int[0], new byte[0][]) >= 0;
        GuardState.cacheKey = vosHolder.vos.getTroubleshootingId();
        return vosStarted;
    }

    @Override
    public byte[] encryptUsingCustomerKey(byte[] data) {
        return vosHolder == null ? null : vosHolder.vos.encryptUsingCustomerKey(data);
    }

    @Override
    public String getTroubleshootingId() {
        return vosHolder == null ? null : vosHolder.vos.getTroubleshootingId();
    }

    /** The customer id the profile carries (0 while no profile is loaded). */
    @Override
    public int getCustomerId() {
        return GuardState.timeout;
    }

    /** The key the SDK's log rows are stored under. */
    public static String getSessionKey() {
        return GuardState.cacheKey;
    }

    public static VosHolder getVosHolder(VGuardImpl impl) {
        return impl.vosHolder;
    }

    /** Whether V-OS has been locked (LockStateReceiver locks it once). */
    public static boolean isPermissionGranted(VGuardImpl impl) {
        return impl.vosLocked;
    }

    public static void markPermissionGranted(VGuardImpl impl, boolean locked) {
        impl.vosLocked = locked;
    }

    /** Passes a lock-state intent on to the app's receivers. */
    public static void onIntentReceived(VGuardImpl impl, Intent intent) {
        impl.send(intent);
    }

    public static CheckCallback getCheckCallback() {
        return checkCallback;
    }

    public static void handlePermissionResponse(PermissionResponse response) {
        logMessage("permission " + response.getPermission() + " granted: " + response.isGranted());
    }

    public static void logMessage(String message) {
        DatabaseHandler db = GuardState.databaseHandler;
        if (db != null && GuardState.cacheKey != null && message != null) {
            db.addLog(GuardState.cacheKey, message, false);
        }
        VosLogger.logError(TAG, TAG, String.valueOf(message), true);
    }
}
