/*
 * Shows a pre-warning page: a WebView renders the HTML passed in the "body" intent extra, and a
 * proceed button moves on to MainActivity. fetchPreWarn separately sends a PRE_WARN request
 * through ServerApi and, on a SUCCESS response whose body contains "html", keeps that body in
 * preWarnData. status and body are static, so every instance shares them.
 */
package com.lorsatix.cybersecure.android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import app.inbox.MessageCategory;
import app.security.auth.ServerApi;
import app.security.storage.GeneralPreferences;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class PreWarn_Activity extends AppCompatActivity {
    public Button proceedButton;

    public static String status, body;
    public MessageCategory preWarnData = new MessageCategory();

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.prewarntime_message);
        GeneralPreferences.getInstance(this);
        GeneralPreferences.showVersion(this);
        this.proceedButton = findViewById(R.id.btn_proceed);
        this.proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PreWarn_Activity.this.getApplication(), MainActivity.class);
                PreWarn_Activity.this.startActivity(intent);
                // finishAffinity closes this activity and those below it in the task, so back from
                // MainActivity cannot return here.
                PreWarn_Activity.this.finishAffinity();
            }
        });
        // A missing extra or view is caught, leaving the screen shown with its button usable.
        try {
            String bodyHtml = getIntent().getStringExtra("body");
            WebView webView = findViewById(R.id.wartime_web);
            webView.getSettings().setJavaScriptEnabled(true);
            // With a null base URL the markup is loaded as HTML text in UTF-8 rather than fetched
            // from an address.
            webView.loadDataWithBaseURL(null, bodyHtml, "text/html", "utf-8", null);
        } catch (Exception e) {
        }
    }

    public void fetchPreWarn() {
        // The packet is empty, so the request carries no fields.
        JSONObject packet = new JSONObject();
        try {
            ServerApi.instance.sendRequest(this, ServerApi.RequestType.PRE_WARN, packet, new JsonHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Log.e("PreWarn_Activity", "Pre-warning request failed: " + statusCode, throwable);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // getString throws when a key is absent; the catch below logs it.
                        PreWarn_Activity.status = response.getString("status");
                        PreWarn_Activity.body = response.getString("body");
                        // For example, status "SUCCESS" with body "<html>…" is stored, while
                        // status "ERROR" or a plain-text body leaves preWarnData unchanged even
                        // though the static fields were updated.
                        if (PreWarn_Activity.status.equals("SUCCESS") && PreWarn_Activity.body.contains("html")) {
                            PreWarn_Activity.this.preWarnData.body = PreWarn_Activity.body;
                        }
                    } catch (Exception e) {
                        String message = "An error occurred: " + e;
                        Log.e("PreWarn_Activity", message, e);
                    }
                }
            });
        } catch (Exception e) {
        }
    }
}
