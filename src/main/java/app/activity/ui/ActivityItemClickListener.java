package app.activity.ui;

import android.app.Activity;
import android.view.View;

import app.inbox.TransactionMessage;
import app.security.auth.DialogHelper;

/**
 * Shows the details of the transaction row that was tapped.
 */
public final class ActivityItemClickListener implements View.OnClickListener {
    public final GroupAdapter adapter;
    public final TransactionMessage message;

    public ActivityItemClickListener(GroupAdapter adapter, TransactionMessage message) {
        this.adapter = adapter;
        this.message = message;
    }

    @Override
    public final void onClick(View view) {
        Activity activity = adapter.activity != null ? adapter.activity : (Activity) view.getContext();
        String details = message.transactionNo + "\n" + message.status + "\n" + message.timestamp
                + (message.reportTimestamp != null ? "\n" + message.reportTimestamp : "");
        new DialogHelper().showOkDialog(activity, message.type, details, false, null);
    }
}
