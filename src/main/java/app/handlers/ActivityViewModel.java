package app.handlers;

import android.app.Activity;
import android.content.Intent;

import androidx.lifecycle.ViewModel;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.activity.ui.GroupAdapter;
import app.inbox.MessageGroup;
import app.inbox.TransactionMessage;
import app.security.auth.DialogHelper;
import app.security.auth.ServerApi;
import app.security.auth.VTapManager;
import app.security.storage.GeneralPreferences;

import com.google.android.material.badge.BadgeDrawable;
import com.lorsatix.cybersecure.android.LaunchActivity;
import com.lorsatix.cybersecure.android.R;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the last loaded activity list, its keys and the unread count shown on badgeCounter.
 */
public class ActivityViewModel extends ViewModel {
    public DialogHelper dialogs = new DialogHelper();

    public TransactionMessage[] items;
    public String[] itemKeys;
    public BadgeDrawable badgeCounter;
    public int itemCount;

    public void loadActivities(final Activity activity, final RecyclerView recyclerView, final SwipeRefreshLayout refreshLayout) {
        try {
            // Without a device fingerprint, restart from the launch screen.
            final String deviceFingerPrint = VTapManager.getInstance(activity.getApplicationContext()).getDfpHash();
            // A null hash, or one starting with "-", counts as no fingerprint. The activity
            // request is never sent in that case.
            if (deviceFingerPrint == null || deviceFingerPrint.startsWith("-")) {
                final Intent launchIntent = new Intent(activity, LaunchActivity.class);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(launchIntent);
                return;
            }

            final JSONObject params = new JSONObject();
            // The server receives the device's time-zone ID, such as "Asia/Singapore".
            params.put("zoneId", TimeZone.getDefault().getID());
            ServerApi.getInstance(activity.getApplicationContext()).sendRequest(activity, ServerApi.RequestType.ACTIVITY, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(final int statusCode, final Header[] headers, final JSONArray response) {
                    try {
                        // This is the raw array length, so it includes entries that later fail to
                        // parse.
                        itemCount = response.length();

                        final GeneralPreferences preferences = GeneralPreferences.getInstance(activity.getApplicationContext());
                        final String lastViewedActivity = preferences.getLast("MainViewModel");
                        int unreadCount = 0;

                        // Both arrays are sized to every entry. An entry that fails to parse
                        // before assignment leaves a null slot at its index.
                        items = new TransactionMessage[itemCount];

                        // On an empty response, items becomes empty but itemKeys keeps its
                        // previous contents.
                        if (itemCount >= 1) {
                            itemKeys = new String[itemCount];
                            boolean hasSeen = false;
                            for (int i = 0; i < itemCount; i++) {
                                try {
                                    JSONObject jsonObject = response.getJSONObject(i);
                                    TransactionMessage item = new TransactionMessage(jsonObject);
                                    items[i] = item;
                                    final String transactionHistoryId = item.transactionNo;
                                    itemKeys[i] = transactionHistoryId;
                                    // The list is read as newest first. Every item before the last
                                    // viewed one is unread, and that item and all after it are
                                    // read. For example, a match at index 2 gives 2 unread. With
                                    // no match, every parsed item counts as unread.
                                    if (!hasSeen) {
                                        if (transactionHistoryId.equals(lastViewedActivity)) {
                                            hasSeen = true; //Ignore this and the rest of all items
                                        } else {
                                            item.unread = true;
                                            unreadCount += 1;
                                        }
                                    }
                                } catch (Exception ex) {
                                    // skip items that cannot be parsed
                                }
                            }
                        }

                        if (recyclerView != null) {
                            populateList(recyclerView);
                        }

                        if (refreshLayout != null) {
                            try {
                                if (items != null && items.length >= 1) {
                                    // The newest item becomes the last-viewed marker only when a
                                    // refreshLayout is passed. Loads without one never mark items
                                    // as seen.
                                    preferences.saveLast(items[0].transactionNo, "MainViewModel");
                                }
                                refreshLayout.setRefreshing(false);

                            } catch (Exception ex) {
                            }
                        }

                        // badgeCounter must be set before a response arrives. It is given the
                        // unread count and whether that count is above zero.
                        badgeCounter.setNumber(unreadCount);
                        badgeCounter.setVisible(unreadCount > 0);
                    } catch (Throwable th) {
                        throw th;
                    }

                }

                @Override
                public void onFailure(final int statusCode, final Header[] headers, final String responseString, final Throwable throwable) {
                    showError(null);
                }

                @Override
                public void onFailure(final int statusCode, final Header[] headers, final Throwable throwable, final JSONObject errorResponse) {
                    showError(null);
                }

                @Override
                public void onSuccess(final int statusCode, final Header[] headers, final JSONObject response) {
                    try {
                        //Check if the api call response is unsuccessful
                        if (!response.has("status") || !response.getString("status").equalsIgnoreCase("SUCCESS")) {
                            showError(response.optString("errorMessage", null));
                            return;
                        }

                        if (refreshLayout != null) {
                            refreshLayout.setRefreshing(false);
                        }
                    } catch (Throwable th) {
                        throw sneakyThrow(th);
                    }

                }


                // Stops the refresh spinner first. A null message falls back to the generic
                // activity-failed text.
                public final void showError(final String errorMessage) {
                    if (refreshLayout != null) {
                        refreshLayout.setRefreshing(false);
                    }
                    dialogs.showOkDialog(activity, activity.getString(R.string.error), errorMessage == null ? activity.getString(R.string.alert_activity_failed) : errorMessage, false, null);
                }
            });
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Groups items by the first 11 characters of their timestamp, with trailing space trimmed.
     * Every timestamp must have at least 11 characters. Groups keep first-seen order, so a
     * newest-first list puts the newest date first.
     */
    public void populateList(final RecyclerView recyclerView) {
        if (items == null) {
            // Nothing loaded yet, do nothing
            return;
        }
        if (itemCount > 0) {
            final ArrayList<String> dateGroups = new ArrayList<>();
            // add unique dates into dateGroups list
            for (final TransactionMessage item : items) {
                final String date = item.timestamp.substring(0, 11).trim();
                if (!dateGroups.contains(date)) {
                    dateGroups.add(date);
                }
            }
            //Initialize groups to hold items based on dates and item list container
            final ArrayList<MessageGroup> groups = new ArrayList<>();
            for (final String dateGroup : dateGroups) {
                groups.add(new MessageGroup(dateGroup, new ArrayList<TransactionMessage>()));
            }
            // populate items into group based on date
            for (final TransactionMessage item : items) {
                final String date = item.timestamp.substring(0, 11).trim();
                groups.get(dateGroups.indexOf(date)).items.add(item);
            }
            // set adapter to recyclerView
            final GroupAdapter adapter = new GroupAdapter(groups, null);
            recyclerView.setAdapter(adapter);
            // open first group always
            adapter.helper.toggleGroup(0);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
