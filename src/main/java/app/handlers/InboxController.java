package app.handlers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModel;

import app.inbox.InboxModel;
import app.inbox.ui.InboxAdapter;
import app.inbox.ui.InboxContentFragment;
import app.security.auth.DialogHelper;
import app.security.auth.ServerApi;
import app.security.auth.VTapManager;
import app.security.storage.GeneralPreferences;

import com.lorsatix.cybersecure.android.LaunchActivity;
import com.lorsatix.cybersecure.android.R;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads inbox messages from the server, fills the list and updates the unread badge. It also opens
 * a message named in the launching intent.
 */
public class InboxController extends ViewModel {
    public Activity activity;
    public BadgeDrawable badgeCounter;
    public String[] messageIds;
    public InboxModel[] messages;
    public int messageCount;
    public DialogHelper alertHelper = new DialogHelper();
    public BottomNavigationView bottomNav;

    /**
     * The request is sent only when the device has a DFP hash that is non-null and does not start
     * with "-". Otherwise the launch screen is started and nothing is requested.
     */
    public void loadInbox(final FragmentActivity fragmentActivity, final RecyclerView recyclerView, final SwipeRefreshLayout swipeRefresh) throws JSONException {
        this.activity = fragmentActivity;
        final Context context = fragmentActivity.getApplicationContext();
        String dfpHash = VTapManager.getInstance(context).getDfpHash();
        if (dfpHash == null || dfpHash.startsWith("-")) {
            Intent appIntent = new Intent(context, LaunchActivity.class);
            appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(appIntent);


        } else {

            JSONObject inboxRequest = new JSONObject();
            inboxRequest.put("zoneId", TimeZone.getDefault().getID());
            inboxRequest.put("devicePlatform", "ANDROID");
            ServerApi.getInstance(fragmentActivity.getApplicationContext())
                    .sendRequest(fragmentActivity, ServerApi.RequestType.ACCOUNT_INBOX_URL, inboxRequest, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray response) throws NullPointerException {
                            GeneralPreferences prefs = GeneralPreferences.getInstance(fragmentActivity.getApplicationContext());
                            // This is the id of the newest message saved on an earlier load.
                            // Messages before it in the response count as unread, and a null id
                            // leaves every message unread.
                            String latestMessage = prefs.getLast("InboxViewModel");
                            messageCount = response.length();
                            // Both arrays are sized from the response, so an entry that fails to
                            // parse stays null.
                            messages = new InboxModel[messageCount];
                            messageIds = new String[messageCount];
                            int unreadCount = 0;
                            if (messageCount >= 1) {
                                boolean messageFound = false;
                                // Counting stops at the first message whose id equals the saved
                                // one. For example, ids c, b, a with b saved give 1 unread, and
                                // with no saved id all 3 are unread.
                                for (int i = 0; i < messageCount; i++) {
                                    try {
                                        JSONObject thisMessageObj = response.getJSONObject(i);
                                        messages[i] = new InboxModel(thisMessageObj);
                                        messageIds[i] = messages[i].messageId;
                                        if (!messageFound && !messages[i].messageId.equals(latestMessage)) {
                                            unreadCount++;
                                        } else {
                                            messageFound = true;
                                        }
                                    } catch (JSONException ignored) {
                                        // a malformed message is skipped
                                    }
                                }
                            }

                            if (recyclerView != null && messages != null) {
                                recyclerView.setAdapter(new InboxAdapter(messages, activity));
                            }

                            if (swipeRefresh != null) {
                                try {
                                    // The first message's id is saved only when a refresh layout
                                    // was passed. Loads without one leave the saved id, and so the
                                    // next unread count, unchanged.
                                    if (messages.length >= 1) {
                                        prefs.saveLast(messages[0].messageId, "InboxViewModel");
                                    }
                                    swipeRefresh.setRefreshing(false);

                                } catch (Exception e) {
                                }
                            }

                            // badgeCounter is never assigned in this class, so it must be set
                            // before the response arrives. The badge shows the count and is
                            // visible only when something is unread.
                            badgeCounter.setNumber(unreadCount);
                            badgeCounter.setVisible(unreadCount > 0);
                            Intent intent = fragmentActivity.getIntent();
                            if (intent != null) {
                                String action = intent.getStringExtra("action");
                                String msgId = intent.getStringExtra("msgId");
                                // A message is opened from the intent only when its action extra
                                // is exactly "inbox".
                                if (action != null && action.equals("inbox")) {
                                    Bundle b = new Bundle();
                                    for (int it = 0; it <= messages.length - 1; it++) {
                                        String messageId = messages[it].messageId;
                                        // Only the text after the last "-" is compared to message
                                        // ids. For "push-42" that is "42", and an id with no "-"
                                        // is compared whole.
                                        int start = msgId.lastIndexOf('-') + 1;

                                        if (msgId.substring(start).equals(messageId)) {
                                            b.putString("title", messages[it].title);
                                            b.putString("body", messages[it].body);
                                            b.putString("time", messages[it].publishedTimestamp);
                                            b.putString("action", action);
                                            b.putString("msgId", msgId);
                                            // The loop stops at the first match. Without a match
                                            // the bundle stays empty, but the content fragment
                                            // still opens.
                                            break;
                                        }
                                    }
                                    // The extras are removed so a later load does not open the
                                    // same message again.
                                    intent.removeExtra("action");
                                    intent.removeExtra("msgId");
                                    Fragment fragment = new InboxContentFragment();
                                    fragment.setArguments(b);

                                    // The inbox content tab is selected before the main fragment
                                    // is replaced.
                                    bottomNav = fragmentActivity.findViewById(R.id.bottomNavigationView);
                                    bottomNav.setSelectedItemId(R.id.navigation_inboxContent);
                                    fragmentActivity.getSupportFragmentManager().beginTransaction().replace(R.id.frag_main, fragment).commit();
                                }
                            }
                        }


                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            try {
                                // A missing status, or any status other than SUCCESS, shows the
                                // load error.
                                if (!response.has("status") || !response.getString("status").equalsIgnoreCase("SUCCESS")) {
                                    showLoadError();
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (swipeRefresh != null) {
                                swipeRefresh.setRefreshing(false);
                            }
                        }

                        // The failure callbacks show the error dialog but leave the refresh
                        // spinner running.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            alertHelper.showOkDialog(fragmentActivity, fragmentActivity.getString(R.string.error), fragmentActivity.getString(R.string.alert_activity_failed),
                                    false, null);
                        }

                        // Unlike the failure callbacks, this also stops the refresh spinner before
                        // showing the dialog.
                        public final void showLoadError() {
                            if (swipeRefresh != null) {
                                swipeRefresh.setRefreshing(false);
                            }
                            alertHelper.showOkDialog(fragmentActivity, context.getResources().getString(R.string.error), fragmentActivity.getString(R.string.alert_activity_failed),
                                    false, null);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                            alertHelper.showOkDialog(fragmentActivity, context.getResources().getString(R.string.error), fragmentActivity.getString(R.string.alert_activity_failed),
                                    false, null);
                        }
                    });
        }
    }
}
