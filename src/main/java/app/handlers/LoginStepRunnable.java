/*
 * Runnable that, when run, makes LoginActivity load a ProvisionFragment2, creating a fresh
 * fragment instance on each run.
 */
package app.handlers;

import app.provision.ProvisionFragment2;

import com.lorsatix.cybersecure.android.LoginActivity;

public final class LoginStepRunnable implements Runnable {
    public final LoginActivity activity;

    public LoginStepRunnable(LoginActivity loginActivity) {
        this.activity = loginActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.activity.loadFragment(new ProvisionFragment2());
    }
}
