package app.security.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.caldefen.android.vtap.CertType;
import com.caldefen.android.vtap.VTapFactory;
import com.lorsatix.cybersecure.android.LoginActivity;
import com.lorsatix.cybersecure.android.RenewalPKI;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import start.Installed;

/** PKI renewal: a start with the PKI certificate near its expiry renews the PKI functions, then goes to login. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsRenewalTest {
  static long daysLeft(Installed phone) throws Exception {
    byte[] der = VTapFactory.getInstance(phone.app).getCert(CertType.CERT_TYPE_SMP);
    X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    return (cert.getNotAfter().getTime() - System.currentTimeMillis()) / 86_400_000L;
  }

  /** Runs the activity and returns the one it starts. */
  static Intent next(Installed phone, Class<? extends android.app.Activity> type, Intent intent) throws Exception {
    Robolectric.buildActivity(type, intent).setup();
    Installed.settle(() -> shadowOf(phone.app).peekNextStartedActivity() != null);
    return shadowOf(phone.app).getNextStartedActivity();
  }

  @Test
  public void certificateNearExpiryRenewsThePkiFunctions() throws Exception {
    Installed phone = new Installed();
    phone.server.token.certificateDays = 20;
    phone.provision(false);
    assertTrue(daysLeft(phone) < 20);

    // the next start finds the certificate due
    phone.server.token.certificateDays = 365;
    Intent renewal = phone.launch();
    assertEquals(RenewalPKI.class.getName(), renewal.getComponent().getClassName());
    assertEquals(LoginActivity.class.getName(), next(phone, RenewalPKI.class, renewal).getComponent().getClassName());
    assertTrue(daysLeft(phone) > 300);
    assertEquals(LoginActivity.class.getName(), phone.launch().getComponent().getClassName()); // renewed: no renewal again
  }
}
