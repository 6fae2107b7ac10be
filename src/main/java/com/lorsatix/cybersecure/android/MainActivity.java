/*
 * Hosts the app's main screen. On creation it checks the application's serviceEnabled flag, marks
 * the window secure, applies keypad and font-scale settings, and connects the bottom navigation to
 * a BottomNavListener. The launching intent's "action" extra picks the first screen: "inbox" opens
 * an InboxFragment with the message id, and anything else selects the OTP tab. showFragment swaps
 * fragments into the frag_main container. Each resume registers a new ScreenShareMonitor and each
 * pause unregisters it, so the two callbacks stay paired.
 */
package com.lorsatix.cybersecure.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;


import app.handlers.BottomNavListener;
import app.inbox.ui.InboxFragment;
import app.security.auth.ScreenShareMonitor;
import app.security.auth.VTapManager;
import app.security.storage.GeneralPreferences;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class MainActivity extends AppCompatActivity {
    public CyberSecure cyberSecureApp;
    public BottomNavigationView bottomNavigation;
    /**
     * Built when the field is initialised and handed this activity, so one listener serves the
     * activity's whole life.
     */
    public final BottomNavigationView.OnNavigationItemSelectedListener navigationListener = new BottomNavListener(this);
    public ScreenShareMonitor statusMonitor;
    public MainActivity self;

    public MainActivity() {
        self = this;
    }

    /**
     * Reads extras from the launching intent, for example action "inbox" with msgId "42" opens the
     * inbox fragment for that message.
     */
    public void handleIntentAction() {
        Intent intent = getIntent();
        String action = intent.getStringExtra("action");
        if ("inbox".equals(action)) {
            Fragment inboxFragment = new InboxFragment();
            Bundle bundle = new Bundle();
            String messageId = intent.getStringExtra("msgId");
            bundle.putString("action ", action);
            bundle.putString("messageId", messageId);
            inboxFragment.setArguments(bundle);
            showFragment(inboxFragment);
        } else {
            this.bottomNavigation = findViewById(R.id.bottomNavigationView);
            // Selecting the item runs the navigation listener as if the user had tapped the OTP
            // tab.
            bottomNavigation.setSelectedItemId(R.id.navigation_otp);
        }
    }

    /**
     * Enables or disables all four tabs together; the Boolean is unboxed, so null throws.
     */
    public void setNavigationEnabled(Boolean enabled) {
        bottomNavigation.getMenu().findItem(R.id.navigation_otp).setEnabled(enabled);
        bottomNavigation.getMenu().findItem(R.id.navigation_activity).setEnabled(enabled);
        bottomNavigation.getMenu().findItem(R.id.navigation_settings).setEnabled(enabled);
        bottomNavigation.getMenu().findItem(R.id.navigation_inboxContent).setEnabled(enabled);
    }

    @Override
    public void onBackPressed() {
        BackPressHelper.handle(this);
        ActionBar actionBar = getSupportActionBar();
        // The count is read after BackPressHelper.handle, so the up arrow reflects whatever the
        // helper changed.
        int backStack = getSupportFragmentManager().getBackStackEntryCount();
        // Up navigation is only offered while fragments are on the back stack
        actionBar.setDisplayHomeAsUpEnabled(backStack > 0);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.cyberSecureApp = (CyberSecure) getApplication();
        if (!this.cyberSecureApp.serviceEnabled) {
            finish();
        }
        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        GeneralPreferences.configureKeypad();
        GeneralPreferences.resetFontScale(this);
        setContentView(R.layout.activity_main);
        BottomNavigationView bottomNavigationView = findViewById(R.id.bottomNavigationView);
        this.bottomNavigation = bottomNavigationView;
        bottomNavigationView.setOnNavigationItemSelectedListener(this.navigationListener);
        // Runs last, after the layout exists and the listener is attached, so the tab selection it
        // may make is dispatched.
        handleIntentAction();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Every toolbar item, including the up arrow, is routed to back handling and reported as
        // consumed.
        onBackPressed();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        this.cyberSecureApp.onActivityPaused(this);
        this.statusMonitor.unregister();
    }

    @Override
    public void onResume() {
        super.onResume();
        VTapManager vTapManager = VTapManager.getInstance(this);
        // A fresh monitor is made on each resume with the current troubleshooting id from
        // VTapManager.
        this.statusMonitor = new ScreenShareMonitor(this.self, vTapManager.getTroubleshootingId());
        this.statusMonitor.register();
        this.cyberSecureApp.onActivityResumed(this);
        GeneralPreferences.resetFontScale(this);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
    }

    public void showFragment(Fragment fragment) {
        // replace is not added to the back stack, so each shown fragment drops the previous one.
        getSupportFragmentManager().beginTransaction().replace(R.id.frag_main, fragment).commit();
    }
}
