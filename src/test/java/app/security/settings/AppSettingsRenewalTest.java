package app.security.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.caldefen.android.vtap.CertType;
import com.caldefen.android.vtap.VTapFactory;
import com.lorsatix.cybersecure.android.LaunchActivity;
import com.lorsatix.cybersecure.android.LoginActivity;
import com.lorsatix.cybersecure.android.RenewalPKI;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.TokenServerPart;
import start.Installed;

/** Job A12, PKI renewal: a start with the PKI certificate near its expiry renews the PKI functions, then goes to login. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsRenewalTest {
  /** Starts the installed app again (its native libraries are in place) and returns the activity it opens. */
  static Intent relaunch(Installed phone) throws Exception {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(phone.app, LaunchActivity.class);
    Robolectric.buildActivity(LaunchActivity.class, launcher).setup();
    Installed.settle(() -> shadowOf(phone.app).peekNextStartedActivity() != null);
    return shadowOf(phone.app).getNextStartedActivity();
  }

  static long daysLeft(Installed phone) throws Exception {
    byte[] der = VTapFactory.getInstance(phone.app).getCert(CertType.CERT_TYPE_SMP);
    X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    return TimeUnit.MILLISECONDS.toDays(cert.getNotAfter().getTime() - System.currentTimeMillis());
  }

  @Test
  public void certificateNearExpiryRenewsThePkiFunctions() throws Exception {
    Installed phone = new Installed();
    TokenServerPart token = phone.server.token;
    token.certificateDays = 20;
    phone.provision(false);
    assertTrue(daysLeft(phone) < 20);

    token.certificateDays = 365;
    Intent next = relaunch(phone);
    assertEquals(RenewalPKI.class.getName(), next.getComponent().getClassName());
    Robolectric.buildActivity(RenewalPKI.class, next).setup();
    Installed.settle(() -> shadowOf(phone.app).peekNextStartedActivity() != null);
    assertEquals(LoginActivity.class.getName(), shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());
    assertTrue(daysLeft(phone) > 300);
  }
}
