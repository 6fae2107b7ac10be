package app.inbox.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.handlers.InboxController;

import com.google.android.material.badge.BadgeDrawable;
import com.lorsatix.cybersecure.android.MainActivity;
import com.lorsatix.cybersecure.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import server.BackendMorePart;
import server.BackendPart;

import start.Installed;

/** The Inbox tab lists the bank's messages with the unread count on its badge; a tap opens one, back returns to the list. */
@RunWith(RobolectricTestRunner.class)
public class AppInboxTabTest {
  static Fragment shown(MainActivity main) {
    return main.getFragmentManager().findFragmentById(R.id.frag_main);
  }

  static InboxController loaded(MainActivity main) throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    Installed.settle(() -> list(main).getChildCount() > 0);
    return ((InboxFragment) shown(main)).controller;
  }

  static RecyclerView list(MainActivity main) {
    RecyclerView list = main.findViewById(R.id.rv_list);
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 1080, 1920);
    return list;
  }

  static String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  @Test
  public void inboxListsTheMessagesOpensOneAndGoesBack() throws Exception {
    Installed phone = new Installed();
    MainActivity main = Robolectric.buildActivity(MainActivity.class, phone.provision(false)).setup().get();
    BackendMorePart.sendInboxMessage(phone.server.backend, BackendPart.DEMO_USER, "Planned maintenance", "Sunday <b>2-4 am</b>.");
    BackendMorePart.sendInboxMessage(phone.server.backend, BackendPart.DEMO_USER, "New card", "Your card is on its way.");
    main.bottomNavigation.setSelectedItemId(R.id.navigation_inboxContent);
    InboxController controller = loaded(main);
    BadgeDrawable badge = main.bottomNavigation.getOrCreateBadge(R.id.navigation_inboxContent);
    assertTrue(badge.isVisible());
    assertEquals(2, (int) ReflectionHelpers.getField(badge, "number"));

    RecyclerView list = list(main);
    assertEquals(2, list.getChildCount());
    assertEquals("New card", text(list.getChildAt(0), R.id.lbl_title));
    assertEquals("Planned maintenance", text(list.getChildAt(1), R.id.lbl_title));
    String time = controller.messages[1].publishedTimestamp;
    assertEquals(time, text(list.getChildAt(1), R.id.lbl_time));

    // a tap opens the message
    list.getChildAt(1).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shown(main) instanceof InboxContentFragment);
    View content = shown(main).getView();
    assertEquals("Planned maintenance", text(content, R.id.lbl_title));
    assertEquals("Sunday 2-4 am.", text(content, R.id.lbl_body));
    assertEquals(time, text(content, R.id.lbl_time));

    // a new message meanwhile; back shows the list again, reloaded, with only the new one unread
    BackendMorePart.sendInboxMessage(phone.server.backend, BackendPart.DEMO_USER, "Rates", "New rates from May.");
    main.onBackPressed();
    assertFalse(main.isFinishing());
    assertTrue(shown(main) instanceof InboxFragment);
    loaded(main);
    assertEquals(3, list(main).getChildCount());
    assertEquals("Rates", text(list(main).getChildAt(0), R.id.lbl_title));
    assertEquals(1, (int) ReflectionHelpers.getField(badge, "number"));
  }
}
