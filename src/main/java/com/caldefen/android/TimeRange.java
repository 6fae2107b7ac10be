/*
 * Mutable holder pairing a name with start and end millisecond values.
 */
package com.caldefen.android;

public final class TimeRange {
    public String name;
    public long startMillis;
    public long endMillis;
}
