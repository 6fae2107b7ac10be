package app.security.auth;

import android.content.Context;

/**
 * Which of this device's keys the backend knows it by: the key registered at login, under the troubleshooting id;
 * until LoginActivity makes that one (and MIGRATE sends it), the key an older app version left under the dfp hash.
 */
public class ServerConfig {
    public static ServerConfig instance;

    public final VTapManager appManager;

    public ServerConfig(Context context) {
        appManager = VTapManager.getInstance(context);
    }

    public static ServerConfig getInstance(Context context) {
        if (instance == null) {
            instance = new ServerConfig(context);
        }
        return instance;
    }

    public String getServerKey() {
        return KeyStoreSigner.isRegistered(appManager.getDfpHash()) && !KeyStoreSigner.isRegistered(appManager.getTroubleshootingId())
                ? appManager.getDfpHash() : appManager.getTroubleshootingId();
    }
}
