package com.caldefen.android.support.permission;

/**
 * The answer to one runtime permission request.
 */
public final class PermissionResponse {
    private final String permission;
    private final boolean granted;

    public PermissionResponse(String permission, boolean granted) {
        this.permission = permission;
        this.granted = granted;
    }

    public String getPermission() {
        return permission;
    }

    public boolean isGranted() {
        return granted;
    }
}
