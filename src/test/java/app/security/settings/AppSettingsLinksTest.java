package app.security.settings;

import static app.security.settings.AppSettingsPinTest.settingsTab;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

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
    MainActivity main = settingsTab(phone);
    main.findViewById(R.id.btn_QR).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    main.findViewById(R.id.img_qr).performClick();
    Intent qr = shadowOf(phone.app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, qr.getAction());
    assertEquals(main.getString(R.string.download_url), qr.getDataString());

    main.onBackPressed();
    shadowOf(Looper.getMainLooper()).idle();
    main.findViewById(R.id.btn_faq).performClick();
    Intent faq = shadowOf(phone.app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, faq.getAction());
    assertEquals("https://portal.example/mobile/faq.html", faq.getDataString());
  }
}
