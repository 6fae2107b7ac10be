package com.caldefen.android;

/**
 * The root-check lists the profile can add to the built-in ones (ConfigThreatSource fills it,
 * RootCheck and RootThreatScanner merge it).
 */
public final class ConfigLists {
    public String[] binaryPaths;
    public String[] dirPaths;
    public String[] suPaths;
    public String[] packageNames;
    public String[] riskyPackages;
    public String[] hookNames;
}
