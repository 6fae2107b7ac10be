package com.caldefen.android;

import java.util.ArrayList;

/**
 * Callback that receives detected threats.
 */
public interface ThreatCallback {
    /**
     * Receives the threats found together with a result code.
     *
     * @param threatInfos  the threats
     * @param resultCode   the result code
     */
    void onThreatsFound(ArrayList threatInfos, String resultCode);
}
