package app.activity.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.handlers.ActivityViewModel;
import app.security.auth.KeyStoreSigner;
import app.security.auth.ServerApi;
import app.security.auth.ServerConfig;
import app.security.auth.VTapManager;

import com.lorsatix.cybersecure.android.CyberSecure;
import com.lorsatix.cybersecure.android.MainActivity;
import com.lorsatix.cybersecure.android.R;

import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import keystore.AndroidKeyStoreProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.BackendMorePart;
import server.BackendPart;
import server.StandInServer;

/** Job A6: the Activity tab of the main screen loads the user's history from the backend and shows it by date, the newest date opened. */
@RunWith(RobolectricTestRunner.class)
public class AppMoreActivityTabTest {
  static final String TOKEN = "Bearer activity-tab-test";

  /** Leaves no login behind for the tests after this one. */
  @After
  public void logOut() throws Exception {
    StandInServer.start().backend.sessions.remove(TOKEN);
    BackendMorePart.activity.remove(BackendPart.DEMO_USER);
    ServerApi.instance.session = null;
    ServerApi.instance.httpClient.removeHeader("Authorization");
    ServerApi.instance.responseExpiry = null;
  }

  @Test
  public void activityTabShowsTheHistoryGroupedByDateWithTheNewestDateOpen() throws Exception {
    StandInServer server = StandInServer.start();
    if (Security.getProvider("AndroidKeyStore") == null) {
      Security.addProvider(new AndroidKeyStoreProvider());
    }
    Application app = RuntimeEnvironment.getApplication();
    // a device logged in as the demo user: the backend knows its key, the client holds the session
    VTapManager.instance = null;
    ServerConfig.instance = null;
    String dfp = VTapManager.getInstance(app).getDfpHash();
    KeyStoreSigner signer = KeyStoreSigner.getInstance(ServerConfig.getInstance(app).getServerKey());
    BackendPart.Device device = new BackendPart.Device(dfp, BackendPart.DEMO_USER, Base64.getEncoder().encodeToString(signer.publicKey.getEncoded()));
    String token = TOKEN;
    server.backend.sessions.put(token, new BackendPart.Session(token, BackendPart.DEMO_USER, device));
    ServerApi.instance.session = token;
    ServerApi.instance.httpClient.removeHeader("Authorization");
    ServerApi.instance.httpClient.addHeader("Authorization", token);
    ServerApi.instance.responseExpiry = null;
    long day = 24 * 3600 * 1000L;
    long now = System.currentTimeMillis();
    List<JSONObject> history = new ArrayList<>();
    history.add(new JSONObject().put("transactionNo", "T3").put("status", "APPROVED").put("type", "Login").put("time", now));
    history.add(new JSONObject().put("transactionNo", "T2").put("status", "REJECTED").put("type", "Transfer").put("time", now - 60000));
    history.add(new JSONObject().put("transactionNo", "T1").put("status", "EXPIRED").put("type", "Login").put("time", now - 3 * day));
    BackendMorePart.activity.put(BackendPart.DEMO_USER, history);

    ((CyberSecure) app).serviceEnabled = true;
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    main.bottomNavigation.setSelectedItemId(R.id.navigation_activity);
    ActivityViewModel model = new ViewModelProvider(main).get(ActivityViewModel.class);
    for (int i = 0; i < 200 && model.items == null; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      Thread.sleep(50);
    }
    shadowOf(Looper.getMainLooper()).idle();
    RecyclerView list = main.findViewById(R.id.rv_list);
    list.measure(1080, 1920);
    list.layout(0, 0, 1080, 1920);

    // the newest date with its two entries, then the older date, closed
    assertEquals(4, list.getChildCount());
    assertEquals("Login", ((TextView) list.getChildAt(1).findViewById(R.id.lbl_title)).getText().toString());
    assertEquals("\u2715 REJECTED", ((TextView) list.getChildAt(2).findViewById(R.id.lbl_status)).getText().toString());
    assertEquals("+", ((TextView) list.getChildAt(3).findViewById(R.id.lbl_toggle)).getText().toString());
  }
}
