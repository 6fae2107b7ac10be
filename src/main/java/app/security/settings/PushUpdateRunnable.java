/*
 * Runnable that sends the stored JSON payload through ServerApi as an UPDATE_PUSH request from the
 * fragment's activity, with a StatusResponseHandler taking the reply.
 */
package app.security.settings;

import org.json.JSONObject;

import app.security.auth.ServerApi;

public final class PushUpdateRunnable implements Runnable {
    public final ChangePushProviderFragment owner;
    public final JSONObject payload;

    public PushUpdateRunnable(ChangePushProviderFragment owner, JSONObject payload) {
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void run() {
        ChangePushProviderFragment owner = this.owner;
        // The payload goes out exactly as the caller built it, because this class adds no fields.
        JSONObject payload = this.payload;

        // Sends update request
        ServerApi.instance.sendRequest(owner.getActivity(), ServerApi.RequestType.UPDATE_PUSH, payload, new StatusResponseHandler(owner));
    }
}
