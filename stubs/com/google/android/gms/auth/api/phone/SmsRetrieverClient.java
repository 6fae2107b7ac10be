// Stand-in for com.google.android.gms.auth.api.phone.SmsRetrieverClient (Google Play services,
// not served here): startSmsRetriever gives a task already complete.
package com.google.android.gms.auth.api.phone;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SmsRetrieverClient {

    SmsRetrieverClient(Context context) {
    }

    public Task<Void> startSmsRetriever() {
        return Tasks.forResult(null);
    }
}
