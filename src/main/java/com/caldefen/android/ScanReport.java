/*
 * Data holder pairing a scan state with a raw item list and a message.
 */
package com.caldefen.android;

import java.util.List;

public final class ScanReport {
    public ScanState state;
    public List items;
    public String message;

}
