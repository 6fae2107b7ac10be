package app.activity.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.handlers.ActivityViewModel;

import com.google.android.material.badge.BadgeDrawable;
import com.lorsatix.cybersecure.android.MainActivity;
import com.lorsatix.cybersecure.android.R;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import server.BackendMorePart;
import server.BackendPart;

import start.Installed;

/** The Activity tab of the main screen shows the user's history from the backend by date, newest date open. */
@RunWith(RobolectricTestRunner.class)
public class AppMoreActivityTabTest {
  static final List<JSONObject> history = Collections.synchronizedList(new ArrayList<>());

  static void record(String id, String status, String type, int day, int hour) throws Exception {
    long time = LocalDateTime.of(2026, 12, day, hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    history.add(0, new JSONObject().put("transactionNo", id).put("status", status).put("type", type).put("time", time));
  }

  /** A provisioned phone whose main screen has the Activity tab chosen in its bottom navigation. */
  static MainActivity activityTab() throws Exception {
    Installed phone = new Installed();
    MainActivity main = Robolectric.buildActivity(MainActivity.class, phone.provision(false)).setup().get();
    BackendMorePart.activity.put(BackendPart.DEMO_USER, history);
    main.bottomNavigation.setSelectedItemId(R.id.navigation_activity);
    shadowOf(Looper.getMainLooper()).idle();
    return main;
  }

  static ActivityViewModel loaded(MainActivity main) throws Exception {
    ActivityViewModel model = ((ActivityFragment) main.getFragmentManager().findFragmentById(R.id.frag_main)).viewModel;
    Installed.settle(() -> model.items != null);
    shadowOf(Looper.getMainLooper()).idle();
    return model;
  }

  static RecyclerView list(MainActivity main) {
    RecyclerView list = main.findViewById(R.id.rv_list);
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 1080, 1920);
    return list;
  }

  static String text(RecyclerView list, int row, int id) {
    return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
  }

  static void pullDown(View view) {
    long t = SystemClock.uptimeMillis();
    for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}}) {
      MotionEvent e = MotionEvent.obtain(t, t, step[0], 100, step[1], 0);
      view.dispatchTouchEvent(e);
      e.recycle();
    }
  }

  @Test
  public void historyIsGroupedByDateOpensClosesAndReloadsOnAPull() throws Exception {
    record("T1", "EXPIRED", "Login", 1, 9);
    record("T2", "REJECTED", "Transfer", 3, 10);
    record("T3", "APPROVED", "Login", 3, 11);
    MainActivity main = activityTab();
    ActivityViewModel model = loaded(main);
    BadgeDrawable badge = main.bottomNavigation.getOrCreateBadge(R.id.navigation_activity);
    assertTrue(badge.isVisible());
    assertEquals(3, (int) ReflectionHelpers.getField(badge, "number"));

    // 03 Dec open with its two entries (newest first), 01 Dec closed
    RecyclerView list = list(main);
    assertEquals(4, list.getChildCount());
    assertEquals("03 Dec 2026", text(list, 0, R.id.lbl_date));
    assertEquals("-", text(list, 0, R.id.lbl_toggle));
    assertEquals("Login", text(list, 1, R.id.lbl_title));
    assertEquals("11:00 AM", text(list, 1, R.id.lbl_time));
    assertEquals("\u2713 APPROVED", text(list, 1, R.id.lbl_status));
    assertEquals("\u2715 REJECTED", text(list, 2, R.id.lbl_status));
    assertEquals("01 Dec 2026", text(list, 3, R.id.lbl_date));
    assertEquals("+", text(list, 3, R.id.lbl_toggle));

    // a tap opens 01 Dec, another closes 03 Dec
    list.getChildAt(3).performClick();
    list = list(main);
    assertEquals(5, list.getChildCount());
    assertEquals("-", text(list, 3, R.id.lbl_toggle));
    assertEquals("\u2a00 EXPIRED", text(list, 4, R.id.lbl_status));
    list.getChildAt(0).performClick();
    list = list(main);
    assertEquals(3, list.getChildCount());
    assertEquals("+", text(list, 0, R.id.lbl_toggle));
    assertEquals("Login", text(list, 2, R.id.lbl_title));

    // a new entry on the server; pulling the list down reloads it, only the new one counts as unread
    record("T4", "APPROVED", "Transfer", 4, 8);
    pullDown(main.findViewById(R.id.swipe_refresh));
    Installed.settle(() -> model.items.length == 4);
    shadowOf(Looper.getMainLooper()).idle();
    list = list(main);
    assertEquals(4, list.getChildCount());
    assertEquals("04 Dec 2026", text(list, 0, R.id.lbl_date));
    assertEquals("Transfer", text(list, 1, R.id.lbl_title));
    assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.img_new).getVisibility());
    assertEquals(View.INVISIBLE, list.getChildAt(2).findViewById(R.id.img_new).getVisibility());
    assertEquals(1, (int) ReflectionHelpers.getField(badge, "number"));
  }
}
