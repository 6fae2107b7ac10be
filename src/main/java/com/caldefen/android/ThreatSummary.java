package com.caldefen.android;

/**
 * The rules part of a ScanState.
 */
public final class ThreatSummary {
}
