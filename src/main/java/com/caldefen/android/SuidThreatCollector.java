/*
 * Reports one threat when the native checker's findSuidSgidFiles call returns at least one path.
 * Before checking, each collect call passes GuardState's cache key and a decoded check name to the
 * shared database handler with true. A null or empty array yields an empty list; otherwise the
 * list holds one ThreatInfo parsed from decoded JSON text.
 */
package com.caldefen.android;

import com.caldefen.android.internal.vguard.cache.DatabaseHandler;
import com.caldefen.android.internal.vguard.engine.NativeThreatsChecker;

import java.util.ArrayList;
import java.util.List;

public final class SuidThreatCollector implements ThreatCollector {
	 private final NativeThreatsChecker nativeChecker;

	 public SuidThreatCollector(NativeThreatsChecker nativeChecker) {
	    this.nativeChecker = nativeChecker;
	 }

	 @Override
	 public final List collect() {
	    String cacheKey = GuardState.cacheKey;
	    byte seed = encodedStrings[5];
	    String checkName = decodeString(39, seed, seed | 12).intern();
	    DatabaseHandler handler = GuardState.databaseHandler;
	    if(handler != null && cacheKey != null && checkName != null) {
	       handler.update(cacheKey, checkName, true);
	    }

	    ArrayList threats = new ArrayList();
	    String[] files = this.nativeChecker.findSuidSgidFiles();
	    // The number of paths found does not matter; one entry or many gives the same single
	    // threat.
	    boolean found = files != null && files.length > 0;
	    if(found) {
	       threats.add(ThreatInfo.parseFromJson(decodeString(-encodedStrings[47], encodedStrings[4], -encodedStrings[18]).intern()));
	    }

	    return threats;
	 }

	 private static final byte[] encodedStrings=new byte[]{
    	 0,-69,94,-24,15,1,-14,77,-77,6,-18,16,-8,75,-20,-8,25,-52,-3,17,-38,2,1,-9,
    	 -3,17,-38,2,1,-9,24,18,-52,-3,52,-68,-6,2,1,-9,74,-69,-18,2,16,-20,10,-7,0,50,26
	 };

	// Decodes a string from the encoded table.
	private static String decodeString(int valueSeed, int lengthSeed, int indexSeed) {
		byte[] table = encodedStrings;
		int length = 22 - lengthSeed;
		// The index doubles the seed and advances before the first read, so the first difference
		// comes from table[30 - 2 * indexSeed].
		int index = 29 - indexSeed * 2;
		int value = valueSeed + 76;
		byte[] out = new byte[length];
		int last = length - 1;
		int pos = 0;
		while (true){
			++index;
			out[pos]=(byte)value;
			int next = pos + 1;
			if(pos==last)
				return new String(out,0);
			// Each following byte is the previous value minus the table byte minus one.
			value=value-table[index]-1;
			pos = next;
		}
	}
}
