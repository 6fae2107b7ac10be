package app.security.settings;

import static app.security.settings.AppSettingsPinTest.settingsTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.security.auth.VTapManager;

import com.huawei.hms.push.RemoteMessage;
import com.lorsatix.cybersecure.android.MainActivity;
import com.lorsatix.cybersecure.android.R;
import com.lorsatix.cybersecure.android.services.HmsService;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.BackendMorePart;
import start.Installed;

/** Job A13, push provider: switch FCM -> HMS (UPDATE_PUSH), a test push (SEND_PUSH) reaches the app's HMS service, switch back to FCM. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppSettingsPushTest {
  static String provider(String dfp) {
    String[] registration = BackendMorePart.pushRegistrations.get(dfp);
    return registration == null ? null : registration[0];
  }

  @Test
  public void switchToHmsReceivesTheTestPushThenSwitchBack() throws Exception {
    Installed phone = new Installed();
    PackageInfo playStore = new PackageInfo();
    playStore.packageName = "com.android.vending";
    playStore.applicationInfo = new ApplicationInfo();
    playStore.applicationInfo.packageName = playStore.packageName;
    shadowOf(phone.app.getPackageManager()).installPackage(playStore);
    MainActivity main = settingsTab(phone);
    String dfp = VTapManager.getInstance(main).getDfpHash();
    main.findViewById(R.id.btn_switch_push).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    View toggle = main.findViewById(R.id.btn_switch_push);
    TextView current = main.findViewById(R.id.lbl_current_push);

    toggle.performClick();
    Installed.settle(() -> "HMS".equals(provider(dfp)));
    assertEquals("HMS", provider(dfp));
    assertTrue(current.getText().toString().contains("HMS"));

    int sent = BackendMorePart.outbox.size();
    main.findViewById(R.id.btn_sent_push).performClick();
    Installed.settle(() -> BackendMorePart.outbox.size() > sent);
    BackendMorePart.Push push = BackendMorePart.outbox.get(sent);
    assertEquals("HMS", push.provider);
    assertEquals(BackendMorePart.pushRegistrations.get(dfp)[1], push.token);
    Bundle data = new Bundle();
    for (Map.Entry<String, String> entry : push.data.entrySet()) {
      data.putString(entry.getKey(), entry.getValue());
    }
    // the phone shows the app: the push is a notification over it
    ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
    task.topActivity = main.getComponentName();
    shadowOf((ActivityManager) phone.app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    Robolectric.buildService(HmsService.class).create().get().onMessageReceived(new RemoteMessage(data));
    List<Notification> posted = shadowOf((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    assertEquals("You are able to receive push notifications.", String.valueOf(posted.get(posted.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT)));

    toggle.performClick();
    Installed.settle(() -> "FCM".equals(provider(dfp)));
    assertEquals("FCM", provider(dfp));
    assertTrue(current.getText().toString().contains("FCM"));
  }
}
