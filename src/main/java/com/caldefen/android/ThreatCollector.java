package com.caldefen.android;

import java.util.List;

/**
 * A check that returns the threats it finds.
 */

public interface ThreatCollector {

     /**
      * Implementations here return an empty list, not null, when nothing is found.
      */
     List<ThreatInfo> collect();
}
