/*
 * Warns about side-loaded apps on a WebView page and routes taps on its links back into the app.
 * onCreate sets ServerApi.sideLoadShown, keeps the JSON package list from the "sideLoadPackages"
 * extra, and builds the page URL from ServerApi.sideLoadPath. It then loads that page or a bundled
 * asset. After each page load the client hides one of two buttons and fills the page's applist
 * element with the labels of installed apps whose entries have accessibility permission enabled.
 * Navigation is routed by last path segment to login, app exit or an external browser.
 */
package com.lorsatix.cybersecure.android;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class SideLoadAlertActivity extends AppCompatActivity {
    public WebView webView;
    /**
     * Lets the anonymous WebViewClient pass the activity as the dialog context.
     */
    public final SideLoadAlertActivity self = this;
    /**
     * Reassigned from the application context on each loop pass in onPageFinished before the
     * package lookup.
     */
    public PackageManager packageManager;
    @Override
    public void onBackPressed() {
        // Clears AppState and then finishes this activity along with those below it sharing its
        // affinity, so back exits the app.
        AppState.clear();
        finishAffinity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sideloadalert_message);

        ServerApi.sideLoadShown = true;

        String sideLoadAppList =  getIntent().getStringExtra("sideLoadPackages");
        AuthPreferences.getInstance(this.getApplicationContext());
        DialogHelper dialogHelper = new DialogHelper();

        try {
            URL pageUrl;
            // An empty path gives the base URL alone, which does not contain "cbsideload", so the
            // bundled asset is shown.
            if (ServerApi.sideLoadPath.length() == 0) {
                pageUrl = buildUrl("https://app-portal.example", "");
            } else {
                pageUrl = buildUrl("https://app-portal.example", ServerApi.sideLoadPath);
            }
            webView = findViewById(R.id.sideloadalert_webview);
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);

            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setDomStorageEnabled(true);

            URL finalUrl = pageUrl;
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    Uri uri = Uri.parse(request.getUrl().toString());
                    String lastPart = uri.getLastPathSegment();

                    // The routing matches the screen-share page but toggles sideLoadShown:
                    // proceedtologin keeps it true, while quitapp and findoutmore set it false.
                    if (!request.getUrl().equals(finalUrl) && lastPart != null) {
                        if (lastPart.equals("proceedtologin")) {
                            ServerApi.sideLoadShown = true;
                            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                            finish();
                        } else if (lastPart.equals("quitapp")) {
                            ServerApi.sideLoadShown = false;
                            finishAffinity();
                        } else if (lastPart.equals("findoutmore")) {
                            ServerApi.sideLoadShown = false;
                            if (ServerApi.findOutMorePath.length() != 0) {
                                try {
                                    URL findOutUrlPathBuild = buildUrl("https://app-portal.example", ServerApi.findOutMorePath);
                                    // buildUrl returns null for failures other than
                                    // URISyntaxException, and in that case no browser is opened.
                                    if (findOutUrlPathBuild != null) {
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(findOutUrlPathBuild.toString()));
                                        startActivity(browserIntent);
                                    }
                                } catch (URISyntaxException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // Returning true keeps every intercepted navigation out of the WebView, so
                    // unmatched links do nothing.
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    if (ServerApi.proceedEnabled.equalsIgnoreCase("true")) {
                        webView.loadUrl("javascript:(function() { document.getElementById('cbproceed').outerHTML='';})()");
                    } else {
                        webView.loadUrl("javascript:(function() {document.getElementById('cbcancel').outerHTML='';})()");
                    }

                    // The fallback markup is kept when the extra is empty or missing (isEmpty on
                    // null throws into the catch), or when its JSON cannot be read.
                    String appList ="<p>undefined app</app>";
                    try {
                        // Each array element must be an object with PACKAGE_ID and
                        // ACCESSIBILITY_PERMISSION_ENABLED; a missing key throws and replaces the
                        // whole list with the fallback.
                        if (!sideLoadAppList.isEmpty() && sideLoadAppList.length() > 0) {
                            JSONArray jsonArray = new JSONArray(sideLoadAppList);
                            appList = "";
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                String pack_id = jsonObject.get("PACKAGE_ID").toString();
                                packageManager = getApplicationContext().getPackageManager();
                                // getApplicationInfo throws NameNotFoundException for a package
                                // that is not installed, which discards every label gathered so
                                // far in favour of the fallback.
                                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(pack_id, PackageManager.GET_META_DATA);
                                String app_name = packageManager.getApplicationLabel(applicationInfo).toString();

                                String is_enabled = jsonObject.get("ACCESSIBILITY_PERMISSION_ENABLED").toString();
                                // The value is compared as text, so both the string "true" and a
                                // JSON boolean true add the app. If no entry qualifies, appList
                                // stays empty and the element is cleared.
                                if (is_enabled.equals("true")) {
                                    // App labels are escaped so they cannot break out of the injected script
                                    String safeName = TextUtils.htmlEncode(app_name).replace("\\", "&#92;").replace("%", "&#37;");
                                    // Example: label "A&B" becomes "<p>A&amp;B</p>", and labels
                                    // are joined with no separator.
                                    String newAppString = "<p>"+safeName+"</p>";
                                    appList += newAppString;
                                }
                            }
                        } else {
                            appList ="<p>undefined app</app>";
                        }
                    }
                    catch (Exception e) {
                        appList ="<p>undefined app</app>";
                    }

                    // appList is placed inside a single-quoted JavaScript string and assigned to
                    // the innerHTML of the element with id applist, replacing its contents after
                    // every page load.
                    webView.loadUrl("javascript:(function() { var parentElement = document.getElementById('applist');  parentElement.innerHTML = '"+appList+"';  })()");

                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    // A failed main frame reuses the screen-share failure text in its dialog.
                    if (request.isForMainFrame()) {
                        dialogHelper.showOkDialog(self, getString(R.string.error), self.getString(R.string.alert_activity_failed_screenshare), false, null);
                    }
                }
            });

            String pageUrlText = pageUrl.toString();

            // Only a URL containing "cbsideload" is loaded remotely; every other result shows the
            // packaged page.
            if (!pageUrlText.contains("cbsideload")) {
                webView.loadUrl("file:///android_asset/threat-detection/cbsideload.html");
            }
            else {
                webView.loadUrl(pageUrl.toString());
            }

        } catch (Exception e) {
            // Covers any failure while setting up the page, including a null URL from buildUrl
            // that makes pageUrl.toString() throw.
            dialogHelper.showOkDialog(self, getString(R.string.error), self.getString(R.string.alert_activity_failed_screenshare), false, null);
        }

    }

    /**
     * Joins base and path with no separator, rethrows a URISyntaxException, and returns null when
     * any other exception occurs while building the URL.
     */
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
