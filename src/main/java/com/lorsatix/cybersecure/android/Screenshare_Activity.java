/*
 * Shows a screen-sharing warning page in a WebView and turns taps on its links into app
 * navigation. onCreate sets the shared ServerApi.screenshareShown flag and builds the page URL
 * from ServerApi.screenshareUrlPath with buildUrl. It configures the WebView and its client, then
 * loads either the remote page or a bundled HTML asset. After each page load the client hides one
 * of two buttons, and it routes navigation by the URL's last path segment to login, app exit or an
 * external browser.
 */
package com.lorsatix.cybersecure.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import app.security.storage.AuthPreferences;
import app.security.auth.DialogHelper;
import app.security.auth.ServerApi;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class Screenshare_Activity extends AppCompatActivity {
    public WebView webView;
    /**
     * Holds the activity for use as the dialog context inside the anonymous WebViewClient, where
     * this refers to the client.
     */
    public final Screenshare_Activity self = this;

    @Override
    public void onBackPressed() {
        // AppState is cleared before finishAffinity closes this activity and those below it with
        // the same affinity, so back leaves the app rather than returning to an earlier screen.
        AppState.clear();
        finishAffinity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.screenshare_message);
        AuthPreferences.getInstance(this.getApplicationContext());
        DialogHelper dialogHelper = new DialogHelper();

        ServerApi.screenshareShown = true;
        try {
            URL pageUrl = null;
            if (ServerApi.screenshareUrlPath.length() == 0) {
                pageUrl = buildUrl("https://app-portal.example", "");
            } else {
                pageUrl = buildUrl("https://app-portal.example", ServerApi.screenshareUrlPath);
            }
            webView = findViewById(R.id.screenshare_webview);
            WebSettings webSettings = webView.getSettings();
            // JavaScript must be enabled for the javascript: URLs that onPageFinished loads to
            // take effect.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setDomStorageEnabled(true);

            URL finalUrl = pageUrl;
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    // A ServerApi.proceedEnabled of "true", in any letter case, removes the
                    // element with id cbproceed; any other value removes cbcancel instead, leaving
                    // the other button on the page.
                    if (ServerApi.proceedEnabled.equalsIgnoreCase("true")) {
                        webView.loadUrl("javascript:(function() {document.getElementById('cbproceed').outerHTML='';})()");
                    } else {
                        webView.loadUrl("javascript:(function() {document.getElementById('cbcancel').outerHTML='';})()");
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Get the URL that triggered the method call
                    Uri uri = Uri.parse(request.getUrl().toString());

                    // Get the last part of the URL
                    String lastPart = uri.getLastPathSegment();

                    // Check if the URL is not the same as the initial URL
                    if (lastPart != null && !request.getUrl().equals(finalUrl)) {
                        // Check if the last part of the URL is "proceedtologin"
                        if (lastPart.equals("proceedtologin")) {
                            // Going on to login keeps screenshareShown true, while quitapp and
                            // findoutmore below reset it to false.
                            ServerApi.screenshareShown = true;
                            // Start the LoginActivity
                            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                            finish();
                        }
                        // Check if the last part of the URL is "quitapp"
                        else if (lastPart.equals("quitapp")) {
                            ServerApi.screenshareShown = false;
                            // Finish the current activity stack
                            finishAffinity();
                        }
                        // Check if the last part of the URL is "findoutmore"
                        else if (lastPart.equals("findoutmore")) {
                            ServerApi.screenshareShown = false;
                            // With an empty ServerApi.findOutMorePath the tap only clears the
                            // flag; a URISyntaxException from buildUrl is printed and nothing
                            // opens.
                            if (ServerApi.findOutMorePath.length() != 0) {
                                try {
                                    URL findOutUrlPathBuild = buildUrl("https://app-portal.example", ServerApi.findOutMorePath);
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(findOutUrlPathBuild.toString()));
                                    // Start the browser activity to load the URL
                                    startActivity(browserIntent);
                                } catch (URISyntaxException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // Returning true stops the WebView from loading the navigated URL itself, so a
                    // link whose last segment matches none of the three cases does nothing.
                    return true; // Return true to indicate that the event has been handled
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    // onReceivedError also fires for subresource failures, so only a failed main
                    // frame shows this dialog.
                    if (request.isForMainFrame()) {
                        dialogHelper.showOkDialog(self, getString(R.string.error), self.getString(R.string.alert_activity_failed_screenshare), false, null);
                    }
                }
            });

            String pageUrlText = pageUrl.toString();

            // Only a URL containing "cbscreenshare" is loaded remotely; every other result,
            // including the empty-path default, shows the packaged page.
            if (!pageUrlText.contains("cbscreenshare")) {
                webView.loadUrl("file:///android_asset/threat-detection/cbscreenshare.html");
            }
            else {
                webView.loadUrl(pageUrl.toString());
            }

        }
        catch (Exception e) {
            // This catch also covers a null URL from buildUrl, since pageUrl.toString() then
            // throws; the user sees the same dialog as for a main-frame load error.
            String message = "An error occurred in screenshare activity oncreated "+e;
            Log.e("Screenshare_Activity", message, e);
            dialogHelper.showOkDialog(self, getString(R.string.error), self.getString(R.string.alert_activity_failed_screenshare), false, null);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public URL buildUrl(String baseURL, String urlPath) throws URISyntaxException {
        URL newURL = null;
        try {
            // Build the URL using the base URL and URI path
            String fullURL = baseURL + urlPath;

            URI uri = new URI(fullURL);

            newURL = uri.toURL();
        } catch (Exception e) {
            if (e instanceof URISyntaxException) {
                throw (URISyntaxException) e;
            }
        }

        return newURL;
    }


}
