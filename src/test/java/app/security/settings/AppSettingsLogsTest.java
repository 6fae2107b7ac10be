package app.security.settings;

import static app.security.settings.AppSettingsPinTest.dialogText;
import static app.security.settings.AppSettingsPinTest.settingsTab;
import static org.junit.Assert.assertEquals;

import com.lorsatix.cybersecure.android.MainActivity;
import com.lorsatix.cybersecure.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Installed;

/** Job A13, troubleshooting logs: the settings tab uploads the log zip to the token server (40502); without the server it says so. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsLogsTest {
  @Test
  public void logsReachTheTokenServerAndItsAbsenceIsReported() throws Exception {
    Installed phone = new Installed();
    MainActivity main = settingsTab(phone);
    int before = phone.server.token.troubleshootingLogs.size();
    main.findViewById(R.id.btn_send_logs).performClick();
    assertEquals(main.getString(R.string.alert_troubleshooting_logs), dialogText());
    assertEquals(before + 1, phone.server.token.troubleshootingLogs.size());
    phone.server.https.removeContext("/token");
    try {
      main.findViewById(R.id.btn_send_logs).performClick();
      assertEquals(main.getString(R.string.alert_troubleshooting_logs_fail), dialogText());
    } finally {
      phone.server.https.createContext("/token", phone.server.token);
    }
  }
}
