package app.security.auth;

import android.content.Context;

/** Which of this device's keys the backend knows it by: the key registered at login, under the troubleshooting id. */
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
        return appManager.getTroubleshootingId();
    }
}
