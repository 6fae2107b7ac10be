/*
 * Reports one threat when the device build tags contain a string decoded from the embedded byte
 * table. Each collect call first passes GuardState's cache key and a decoded check name to the
 * shared database handler with the value true. It then reads Build.TAGS and returns a list holding
 * either nothing or one ThreatInfo parsed from decoded JSON text.
 */
package com.caldefen.android;

import android.os.Build;

import com.caldefen.android.internal.vguard.cache.DatabaseHandler;

import java.util.ArrayList;
import java.util.List;

public final class DebugBuildThreatCollector implements ThreatCollector {

	private static final byte[] encode = new byte[]{
		 27,-118,-65,-38,26,16,-51,-30,
		 -1,-6,14,0,20,-5,16,-52,
		 11,-4,7,67,-68,-6,2,1,
		 -9,74,-69,-18,2,16,-20,10,
		 -7,0,50,26,14,-15,-2,70,
		 -63,5,-21,5,-30,-1,-6,14,
		 0,20,-5,16,-52,11,-4,7,
		 32,-38,2,1,-9,15,1,-14,
		 77,-77,6,-18,16,-8,75,-18,
		 -10,25,-51,-30,-1,-6,14,0,
		 20,-5,16,-52,11,-4,7,32,
		 -38,2,1,-9
	};

	 private static int MASK = 155;

	 // Decodes a string from the encoded table.
	 private static String decodeString(int lengthSeed, int indexSeed, int valueSeed) {
	    byte[] table = encode;
	    int value = valueSeed + 76;
	    int index = 61 - indexSeed;
	    int length = lengthSeed + 9;
	    byte[] out = new byte[length];
	    int last = length - 1;
	    // Starting at -1 lets the pre-increment write the first byte at index 0.
	    int pos = -1;

	    while(true) {
	       ++pos;
	       out[pos] = (byte)value;
	       if(pos == last) {
	          return new String(out, 0);
	       }

	       // Each following byte is the previous value minus the table byte minus one.
	       value = value - table[index] - 1;
	       ++index;
	    }
	 }

	 @Override
	 public final List collect() {
	    String cacheKey = GuardState.cacheKey;
	    byte seed = encode[11];
	    String checkName = decodeString(23, seed, seed | 39).intern();
	    DatabaseHandler handler = GuardState.databaseHandler;
	    if(handler != null && cacheKey != null && checkName != null) {
	       handler.update(cacheKey, checkName, true);
	    }

	    ArrayList threats = new ArrayList();
	    String tags = Build.TAGS;
	    // A null Build.TAGS yields an empty list.
	    boolean tagFound = tags != null && tags.contains(decodeString(encode[11], encode[73], 40).intern());
	    if(tagFound) {
	       threats.add(ThreatInfo.parseFromJson(decodeString(-encode[24], MASK & 117, encode[66]).intern()));
	    }

	    return threats;
	 }

}
