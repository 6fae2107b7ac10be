package app.security.settings;

import static app.security.settings.AppSettingsPinTest.click;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.lorsatix.cybersecure.android.MainActivity;
import com.lorsatix.cybersecure.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Installed;

/** Job A13: download QR opens the download link it shows; FAQ opens the FAQ page. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsLinksTest {
  @Test
  public void downloadQrAndFaqOpenTheirLinks() throws Exception {
    Installed phone = new Installed();
    MainActivity main = AppSettingsPinTest.settingsTab(phone);
    click(main, R.id.btn_QR);
    click(main, R.id.img_qr);
    assertEquals(main.getString(R.string.download_url), shadowOf(phone.app).getNextStartedActivity().getDataString());
    main.onBackPressed();
    click(main, R.id.btn_faq);
    assertEquals("https://portal.example/mobile/faq.html", shadowOf(phone.app).getNextStartedActivity().getDataString());
  }
}
