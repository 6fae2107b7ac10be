/*
 * Reports a step's outcome: true to proceed, otherwise a reason.
 */
package app.security.auth;

public interface ChallengeCallback {
    void onResult(boolean signatureValid, String reason);
}
