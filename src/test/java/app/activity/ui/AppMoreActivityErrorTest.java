package app.activity.ui;

import static app.activity.ui.AppMoreActivityTabTest.activityTab;
import static app.activity.ui.AppMoreActivityTabTest.loaded;
import static app.activity.ui.AppMoreActivityTabTest.pullDown;
import static app.activity.ui.AppMoreActivityTabTest.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import app.handlers.ActivityViewModel;

import com.lorsatix.cybersecure.android.MainActivity;
import com.lorsatix.cybersecure.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.StandInServer;

import start.Installed;

/** Its error path: a refused reload of the Activity tab shows the app's own alert and keeps the list. */
@RunWith(RobolectricTestRunner.class)
public class AppMoreActivityErrorTest {
  @Test
  public void aRefusedReloadShowsTheActivityAlert() throws Exception {
    record("T1", "APPROVED", "Login", 1, 9);
    MainActivity main = activityTab();
    ActivityViewModel model = loaded(main);

    // the backend drops the device's verification while the app still holds its challenge response: 401
    record("T2", "REJECTED", "Login", 2, 9);
    StandInServer.start().backend.sessions.values().forEach(s -> s.verifiedUntil = 0);
    Dialog before = ShadowDialog.getLatestDialog();
    pullDown(main.findViewById(R.id.swipe_refresh));
    Installed.settle(() -> ShadowDialog.getLatestDialog() != before);
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    assertEquals(main.getString(R.string.alert_activity_failed),
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString());
    assertEquals(1, model.items.length);
  }
}
