package app.inbox.ui;

import static app.inbox.ui.AppInboxTabTest.shown;
import static app.inbox.ui.AppInboxTabTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lorsatix.cybersecure.android.LaunchActivity;
import com.lorsatix.cybersecure.android.MainActivity;
import com.lorsatix.cybersecure.android.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendMorePart;
import server.BackendPart;

import start.Installed;

/** The push entry: a "MSG-" push opens the app (LaunchActivity with its msgId) straight on that message. */
@RunWith(RobolectricTestRunner.class)
public class AppInboxMessagePushTest {
  @Test
  public void aMessagePushOpensItsMessage() throws Exception {
    Installed phone = new Installed();
    phone.provision(false);
    BackendMorePart.sendInboxMessage(phone.server.backend, BackendPart.DEMO_USER, "Statement ready", "Your November statement.");
    BackendMorePart.sendInboxMessage(phone.server.backend, BackendPart.DEMO_USER, "New card", "Your card is on its way.");

    // the push the backend sent for the first message, opened as the push handler opens it with the app in front
    String pushId = new JSONObject(BackendMorePart.outbox.get(BackendMorePart.outbox.size() - 2).data.get("message")).getString("messageId");
    assertTrue(pushId.startsWith("MSG-"));
    Intent push = new Intent(phone.app, LaunchActivity.class).putExtra("action", "inbox").putExtra("msgId", pushId).putExtra("messageId", pushId);
    Robolectric.buildActivity(LaunchActivity.class, push).setup();
    Installed.settle(() -> shadowOf(phone.app).peekNextStartedActivity() != null);
    Intent next = shadowOf(phone.app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

    MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
    Installed.settle(() -> shown(main) instanceof InboxContentFragment);
    assertTrue(shown(main) instanceof InboxContentFragment);
    assertEquals("Statement ready", text(shown(main).getView(), R.id.lbl_title));
    assertEquals("Your November statement.", text(shown(main).getView(), R.id.lbl_body));
    assertTrue(main.bottomNavigation.getMenu().findItem(R.id.navigation_inboxContent).isChecked());
  }
}
