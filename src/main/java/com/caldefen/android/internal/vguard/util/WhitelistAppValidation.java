package com.caldefen.android.internal.vguard.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Tells which installed apps the checks leave alone: system apps, apps installed by an app store
 * (for the sideload check) and the packages of the customer's exception list (whitelist).
 */
public final class WhitelistAppValidation {
    private static final String[] STORES = {"com.android.vending", "com.huawei.appmarket", "com.sec.android.app.samsungapps"};
    private static WhitelistAppValidation instance;

    private final PackageManager packageManager;
    public final Set<String> whitelist = new HashSet<>();

    public enum WhitelistTarget {
        OTHER,
        SIDELOADED
    }

    /** What the whitelist rules look at for one package. */
    public static final class Client {
        public final String packageName;
        public final String installer;
        public final boolean system;

        Client(String packageName, String installer, boolean system) {
            this.packageName = packageName;
            this.installer = installer;
            this.system = system;
        }
    }

    private WhitelistAppValidation(Context context) {
        packageManager = context.getPackageManager();
    }

    public static synchronized WhitelistAppValidation getInstance(Context context) {
        if (instance == null) {
            instance = new WhitelistAppValidation(context.getApplicationContext());
        }
        return instance;
    }

    public List getInstalledPackages(int flags) {
        return packageManager.getInstalledPackages(flags);
    }

    public android.content.pm.PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return packageManager.getPackageInfo(packageName, flags);
    }

    public static boolean isExempt(ApplicationInfo info) {
        return info == null || (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    }

    public Client createClient(String packageName) {
        String installer = null;
        boolean system = false;
        try {
            installer = packageManager.getInstallerPackageName(packageName);
            system = isExempt(packageManager.getApplicationInfo(packageName, 0));
        } catch (PackageManager.NameNotFoundException | IllegalArgumentException e) {
        }
        return new Client(packageName, installer, system);
    }

    public static boolean isWhitelisted(Client client, WhitelistTarget target, Set<String> whitelist) {
        if (whitelist.contains(client.packageName)) {
            return true;
        }
        if (target == WhitelistTarget.SIDELOADED) {
            if (client.system) {
                return true;
            }
            for (String store : STORES) {
                if (store.equals(client.installer)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isWhitelisted(String packageName, WhitelistTarget target) {
        return isWhitelisted(createClient(packageName), target, whitelist);
    }

    /** The app's label, or its package name when it has none. */
    public String getBusinessName(String packageName) {
        try {
            return String.valueOf(packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)));
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }
}
