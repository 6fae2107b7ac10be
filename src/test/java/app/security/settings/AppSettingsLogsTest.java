package app.security.settings;

import static app.security.settings.AppSettingsPinTest.click;
import static app.security.settings.AppSettingsPinTest.dialogText;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.lorsatix.cybersecure.android.MainActivity;
import com.lorsatix.cybersecure.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Installed;

/** Download QR and FAQ open their links; the log zip reaches the token server (40502), without it the failure alert shows. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsLogsTest {
  @Test
  public void linksOpenAndLogsReachTheTokenServer() throws Exception {
    Installed phone = new Installed();
    MainActivity main = AppSettingsPinTest.settingsTab(phone);
    click(main, R.id.btn_QR);
    click(main, R.id.img_qr);
    assertEquals(main.getString(R.string.download_url), shadowOf(phone.app).getNextStartedActivity().getDataString());
    main.onBackPressed();
    click(main, R.id.btn_faq);
    assertEquals("https://portal.example/mobile/faq.html", shadowOf(phone.app).getNextStartedActivity().getDataString());

    click(main, R.id.btn_send_logs);
    assertEquals(main.getString(R.string.alert_troubleshooting_logs), dialogText());
    assertEquals(1, phone.server.token.troubleshootingLogs.size());
    phone.server.https.removeContext("/token");
    click(main, R.id.btn_send_logs);
    assertEquals(main.getString(R.string.alert_troubleshooting_logs_fail), dialogText());
  }
}
