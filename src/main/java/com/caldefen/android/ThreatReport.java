/*
 * Gson wrapper that serialises one list under the JSON key threats.
 */
package com.caldefen.android;

import java.util.List;

public final class ThreatReport {

    @com.google.gson.annotations.SerializedName("threats")
    public List threats;

}
