/*
 * Callback that receives the push token string once a fetch completes.
 */
package app.security.auth;

public interface TokenCallback {
	void onResult(String fcmToken);
}
