/*
 * Ends the key migration: it frees the request semaphore and, on a true outcome, clears
 * ServerApi.renewRequired so later tasks take the challenge path.
 */
package app.security.auth;

public class MigrationDoneCallback implements ChallengeCallback {
    public MigrationDoneCallback(ServerApi backend) {
    }

    @Override
    public void onResult(boolean signatureValid, String reason) {
        ServerApi.requestSemaphore.release();
        if (signatureValid) {
            ServerApi.renewRequired = false;
        }
    }
}
