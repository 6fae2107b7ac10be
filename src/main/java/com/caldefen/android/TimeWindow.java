package com.caldefen.android;

/**
 * The engine's time window in a ScanState.
 */
public final class TimeWindow {
}
