/*
 * Handles the server's reply to the rejection request sent from the result screen. On success it
 * first checks the optional isExpired flag and, when it is true, switches the screen to the
 * expired view. It then starts the stored result intent and finishes the activity in every success
 * case, expired or not. Both failure overloads share one path: the buttons are disabled, the
 * timestamp label shows the failure text, and showErrorAndFinish closes the activity after a
 * delay.
 */
package com.lorsatix.cybersecure.android;

import android.content.Intent;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class ApprovalResponseHandler extends JsonHttpResponseHandler {

    /**
     * The listener that sent the request; its activity and messageId are what this handler acts
     * on.
     */
    public final ReportButtonListener reportListener;
    /**
     * The intent opened once a success reply has been handled.
     */
    public final Intent resultIntent;

    public ApprovalResponseHandler(ReportButtonListener reportButtonListener, Intent resultIntent) {
        super();
        this.reportListener = reportButtonListener;
        this.resultIntent = resultIntent;
    }
    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        try {
            if (response.has("isExpired") && response.getBoolean("isExpired")) {
                PushActivity.showExpired(reportListener.activity, reportListener.messageId);
            }

        } catch (JSONException e) {
            // A JSON error while reading isExpired is rethrown unchecked, so the intent below is
            // not started.
            throw new RuntimeException(e);
        }
        reportListener.activity.startActivity(resultIntent);
        reportListener.activity.finish();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String errorResponse,
                          Throwable t) {

        showFailure();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable t,
                          JSONObject errorResponse) {

        showFailure();
    }

    /**
     * Mirrors the failure path PushActivity uses for its own info request, so both failures look
     * the same on screen.
     */
    private void showFailure() {
        PushActivity.setButtonsEnabled(reportListener.activity, false);
        TextView lbl_timestamp = reportListener.activity.findViewById(R.id.lbl_timestamp);
        lbl_timestamp.setText(R.string.push_info_failed);

        reportListener.activity.showErrorAndFinish();
    }
}
