/*
 * Runnable that asks the LaunchActivity's vTap for all provisioned tokens and removes each one
 * with removeTokenFirmware. It then calls finishAffinity on the activity.
 */
package app.handlers;

import com.lorsatix.cybersecure.android.LaunchActivity;

public final class TokenCleanupRunnable implements Runnable {
    public final LaunchActivity.TokenCleaner outer;

    public TokenCleanupRunnable(LaunchActivity.TokenCleaner tokenCleaner) {
        this.outer = tokenCleaner;
    }

    @Override // java.lang.Runnable
    public final void run() {
        LaunchActivity.TokenCleaner tokenCleaner = this.outer;
        String[] allProvisionedTokens = tokenCleaner.launchActivity.vTap.getAllProvisionedTokens();
        // A null array means there is nothing to remove and null entries are skipped, so the
        // removal loop never passes null to removeTokenFirmware.
        if (allProvisionedTokens != null) {
            for (String deleteTokenId : allProvisionedTokens) {
                if (deleteTokenId != null) {
                    tokenCleaner.launchActivity.vTap.removeTokenFirmware(deleteTokenId);
                }
            }
        }
        // Reached whether or not any token was removed, including when the array is null or empty.
        tokenCleaner.launchActivity.finishAffinity();
    }
}
