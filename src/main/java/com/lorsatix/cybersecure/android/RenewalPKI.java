/*
 * Re-enrolls the device's two PKI slots off the main thread and then returns to login. onCreate
 * shows the renewal layout and starts RenewalTask. Its background step may first clear the
 * existing registrations, then requests new CSRs for slots 0 and 1. onPostExecute then opens
 * LoginActivity.
 */
package com.lorsatix.cybersecure.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.security.auth.VTapManager;

import com.caldefen.android.vtap.VTapFactory;
import com.caldefen.android.vtap.VTapInterface;

public class RenewalPKI extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.renewal_pki);

        new RenewalTask().execute(this);
    }

    /**
     * Inner, non-static class, so getApplicationContext and startActivity resolve against the
     * enclosing activity rather than the params passed to execute.
     */
    public class RenewalTask extends AsyncTask<Activity, Void, Void> {
        @Override
        public Void doInBackground(Activity... params) {
            Context applicationContext = getApplicationContext();
            VTapManager vTapManager = VTapManager.getInstance(applicationContext);

            // Verify V-Tap registration status
            VTapInterface vTapInterface = VTapFactory.getInstance(applicationContext);
            // Whether slot 1 is registered decides the removal of both slots 0 and 1; when it is
            // not registered, neither slot is removed before the CSRs are generated.
            if (vTapInterface.isPKIFunctionRegistered(1)) {
                vTapInterface.removePKIFunction(0);
                vTapInterface.removePKIFunction(1);
            }

            vTapManager.generateCsr(0);
            vTapManager.generateCsr(1);

            return null;
        }

        @Override
        public void onPostExecute(final Void unused) {
            // Runs on the UI thread once both generateCsr calls have returned.
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            startActivity(intent);
        }
    }
}
