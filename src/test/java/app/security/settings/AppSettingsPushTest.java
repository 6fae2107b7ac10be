package app.security.settings;

import static app.security.settings.AppSettingsPinTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.TextView;

import app.security.auth.VTapManager;

import com.huawei.hms.push.RemoteMessage;
import com.lorsatix.cybersecure.android.MainActivity;
import com.lorsatix.cybersecure.android.R;
import com.lorsatix.cybersecure.android.services.HmsService;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.BackendMorePart;
import start.Installed;

/** Push provider: FCM -> HMS (UPDATE_PUSH), the test push (SEND_PUSH) reaches the app's HMS service, back to FCM. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppSettingsPushTest {
  @Test
  public void switchToHmsReceivesTheTestPushThenSwitchBack() throws Exception {
    Installed phone = new Installed();
    PackageInfo playStore = new PackageInfo();
    playStore.packageName = "com.android.vending";
    shadowOf(phone.app.getPackageManager()).installPackage(playStore);
    MainActivity main = AppSettingsPinTest.settingsTab(phone);
    String dfp = VTapManager.getInstance(main).getDfpHash();
    click(main, R.id.btn_switch_push);
    TextView current = main.findViewById(R.id.lbl_current_push);

    main.findViewById(R.id.btn_switch_push).performClick();
    Installed.settle(() -> BackendMorePart.pushRegistrations.containsKey(dfp));
    String[] registration = BackendMorePart.pushRegistrations.get(dfp);
    assertEquals("HMS", registration[0]);
    assertTrue(current.getText().toString().contains("HMS"));

    click(main, R.id.btn_sent_push);
    Installed.settle(() -> !BackendMorePart.outbox.isEmpty());
    BackendMorePart.Push push = BackendMorePart.outbox.get(0);
    assertEquals(registration[1], push.token);
    Bundle data = new Bundle();
    push.data.forEach(data::putString);
    ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
    task.topActivity = main.getComponentName();
    shadowOf(main.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
    Robolectric.buildService(HmsService.class).create().get().onMessageReceived(new RemoteMessage(data));
    Notification shown = shadowOf(main.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
    assertEquals("You are able to receive push notifications.", shown.extras.getString(Notification.EXTRA_TEXT));

    main.findViewById(R.id.btn_switch_push).performClick();
    Installed.settle(() -> "FCM".equals(BackendMorePart.pushRegistrations.get(dfp)[0]));
    assertTrue(current.getText().toString().contains("FCM"));
  }
}
