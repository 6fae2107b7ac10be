/*
 * Mutable holder of scan counters, flags, retries and nested rule and timing objects; it has no
 * behavior.
 */
package com.caldefen.android;

public final class ScanState {
    public int enabled;
    public int scanCount;
    public int errorCount;
    public boolean active;


    public ThreatSummary rules;

    public TimeRange settings;
    public TimeWindow engine;
    public int retries;
}
