/*
 * Turns the text of a native port listing into threat records. The constructor reads a label and a
 * base path from a nested section of GuardState.responseJson. Each collect call refreshes the
 * Wi-Fi hotspot flag, passes a decoded check name to the shared database handler, and then splits
 * the native output into lines and each line into fields. Only lines with exactly three fields can
 * produce a ThreatInfo. Its category depends on which decoded constant the middle field equals,
 * and its text joins the base path with all three fields.
 */
package com.caldefen.android;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.caldefen.android.internal.vguard.cache.DatabaseHandler;
import com.caldefen.android.internal.vguard.engine.NativeThreatsChecker;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class OpenPortThreatCollector implements ThreatCollector {
	 /**
	  * Supplies the raw listing text; a null result is treated as nothing to report.
	  */
	 private final NativeThreatsChecker nativeChecker;

	 /**
	  * Prefix for every threat text; it stays null if the constructor's JSON lookup fails before
	  * assigning it.
	  */
	 private String basePath;

	 private final Context context;

	 private String appLabel;

	 /**
	  * Snapshot taken at the start of each collect; only the last matching branch reads it.
	  */
	 private boolean wifiHotspotActive;

	 public OpenPortThreatCollector(Context context, NativeThreatsChecker nativeChecker) {
	    this.nativeChecker = nativeChecker;
	    this.context = context;

	    try {
	       JSONObject response = GuardState.responseJson;
	       // A JSONException from a missing section or key is swallowed, so appLabel and basePath
	       // keep whatever was assigned before the failure.
	       JSONObject section = response.getJSONObject(decodeString(encodedStrings[104] - 1, -encodedStrings[168], encodedStrings[104] - 1));
	       this.appLabel = section.getString(decodeString(encodedStrings[24], xorKey & 352, -encodedStrings[101]));
	       this.basePath = section.getString(decodeString(encodedStrings[24], xorKey & 352, 136));
	    } catch (JSONException e) {
	    }

	 }

	 private boolean isWifiHotspotEnabled() {
	    try {
	       Context applicationContext = this.context.getApplicationContext();
	       WifiManager wifiManager = (WifiManager)applicationContext.getSystemService(decodeString(encodedStrings[27], encodedStrings[167], 181));
	       Class managerClass = wifiManager.getClass();
	       byte seed = encodedStrings[4];
	       // The no-argument method is found by decoded name on the manager's runtime class
	       // through reflection. If it is absent or throws, the catch below yields false.
	       Method stateMethod = managerClass.getDeclaredMethod(decodeString(seed, seed | 45, 126));
	       stateMethod.setAccessible(true);
	       // 13 = WifiManager.WIFI_AP_STATE_ENABLED
	       if(((Integer)stateMethod.invoke(wifiManager)).intValue() == 13) {
	          return true;
	       }
	    } catch (Exception e) {
	    }

	    return false;
	 }

	 @Override
	 public final List collect() {
	    // Must run before the loop, because the fallback branch reads this flag.
	    this.wifiHotspotActive = this.isWifiHotspotEnabled();
	    String cacheKey = GuardState.cacheKey;
	    String checkName = decodeString(encodedStrings[91], encodedStrings[86], 220);
	    DatabaseHandler handler = GuardState.databaseHandler;
	    if(handler != null && cacheKey != null && checkName != null) {
	       handler.update(cacheKey, checkName, true);
	    }

	    ArrayList threats = new ArrayList();
	    String ports = this.nativeChecker.listPortUsing(this.context);
	    // A null listing reports nothing, although the check name was already recorded above.
	    if(ports == null) {
	       return threats;
	    }

	    String[] lines = ports.split(decodeString(55, encodedStrings[77] - 1, 169));
	    for(String line : lines) {
	       String entry = line.trim();
	       // Lines are trimmed, and blank ones are skipped before being split into fields.
	       if(entry.length() > 0) {
	          byte[] table = encodedStrings;
	          String[] fields = entry.split(decodeString(61, table[77] - 1, 175));
	          ThreatInfo threat;
	          // Lines with any other field count give a null threat and are dropped.
	          if(fields.length == 3) {
	             // All nine constants in this first group map to one category. The two-constant
	             // group below and the fallback branch decode their category with identical
	             // arguments, so they share it.
	             if(decodeString(63, table[167], 188).equals(fields[1]) || decodeString(63, table[167], 185).equals(fields[1])
	                   || decodeString(63, table[167], 197).equals(fields[1]) || decodeString(63, table[167], -table[84]).equals(fields[1])
	                   || decodeString(62, table[167], 163).equals(fields[1]) || decodeString(xorKey & 366, table[167], 175).equals(fields[1])
	                   || decodeString(xorKey & 366, table[167], 172).equals(fields[1]) || decodeString(xorKey & 366, table[167], table[24]).equals(fields[1])
	                   || decodeString(xorKey & 366, table[167], table[27]).equals(fields[1])) {
	                String category = decodeString(xorKey & 366, table[167], 166);
	                // For fields a, b and c, the text is basePath + b + separator + a + separator
	                // + c + suffix, each piece decoded from the table.
	                threat = new ThreatInfo(category, this.appLabel,
	                      this.basePath + fields[1] + decodeString(-table[132], -table[132] - 5, 178) + fields[0]
	                      + decodeString(table[77], table[77] - 1, 175) + fields[2] + decodeString(table[7], table[7] - 4, 178));
	             } else if(decodeString(-table[118], -table[146], 169).equals(fields[1]) || decodeString(-table[118], -table[146], 168).equals(fields[1])) {
	                String category = decodeString(-table[118], table[167], 178);
	                threat = new ThreatInfo(category, this.appLabel,
	                      this.basePath + fields[1] + decodeString(-table[132], -table[132] - 5, 178) + fields[0]
	                      + decodeString(table[77], table[77] - 1, 175) + fields[2] + decodeString(table[7], table[7] - 4, 178));
	             } else {
	                String category = decodeString(-table[118], table[167], 178);
	                // These ports are ignored while the Wi-Fi hotspot is active
	                if((!decodeString(-table[168], -table[146], 167).equals(fields[1]) && !decodeString(xorKey & 366, -table[146], 182).equals(fields[1])
	                      && !decodeString(xorKey & 366, table[167] + 1, table[3]).equals(fields[1])) || !this.wifiHotspotActive) {
	                   threat = new ThreatInfo(category, this.appLabel,
	                         this.basePath + fields[1] + decodeString(-table[132], -table[132] - 5, 178) + fields[0]
	                         + decodeString(table[77], table[77] - 1, 175) + fields[2] + decodeString(table[7], table[7] - 4, 178));
	                } else {
	                   threat = null;
	                }
	             }
	          } else {
	             threat = null;
	          }

	          if(threat != null) {
	             threats.add(threat);
	          }
	       }
	    }

	    return threats;
	 }

	 private static final byte[] encodedStrings = new byte[]{
		 23, 22, -51, 8, 16, 2, -13, 78, -76, 7, -17, 17, -7, 76, -19, -7, 26, -48, -31, -3,
		 -2, 1, 48, -37, 3, 2, -8, 0, -1, 9, 1, -3, -2, 1, 57, 26, 0, 0, 0, 0, 0, -1, 2, 14, 3, -3, 2, 0, 0, -4, 9,
		 0, -4, 9, -1, 0, -1, -1, 5, 0, 0, 9, 0, -8, 25, 19, -48, -31, -3, -2, 1, 83, -67, -5, 3, 2, -8, 75, -68,
		 -17, 3, 17, -19, 11, -6, 1, 51, 27, 12, -10, 13, 4, -19, 21, -10, -5, 8, -9, 2, -15, 29, -18, 3, -3, 40,
		 -47, 29, -33, 19, -19, 15, -7, -5, 1, 3, 1, -5, 84, -69, -9, 13, -1, -10, 7, 1, 42, 26, -82, 3, 0, -5, 84,
		 -79, -8, 9, 9, 1, 68, -80, 1, -3, -2, 84, -22, -1, 23, -73, -5, 78, -85, 2, 14, 1, 67, 1, -46, -33, -5, 84,
		 -70, -6, 11, -6, 0, -2, -5, 7, 71, -65, -18, 83, -85, 7, -9, 22, -13, -6, 15, 1, 68, -80, 1, -3, -2, 1, -31,
		 -3, -2, 1, 48, -37, 3, 2, -8, -7, 8, 77, -80, -2, 3, 12, -2, -14, 0, 57, 26, 12, -10, 13, 4, -19, 21, -15,
		 13, -12, 8, 1, -3, -1, 0, 0, -3, 8, 0, -3, 8, -1
	 };

	 private static int xorKey = 0xd3;

	 // Decodes a string from the encoded table: each character is the previous one minus the next table byte.
	 private static String decodeString(int start, int lenAdj, int arrayIndex) {
	    // The three seeds map to start value, length and start index by fixed offsets. The result
	    // 75 - lenAdj must be at least one.
	    int value = 119 - start;
	    int length = 75 - lenAdj;
	    int index = 223 - arrayIndex;
	    byte[] table = encodedStrings;
	    byte[] out = new byte[length];
	    int pos = 0;

	    while(true) {
	       int next = pos + 1;
	       // The index advances before any read, so the first difference comes from table[224 -
	       // arrayIndex]; for example, arrayIndex 220 reads table[4] first.
	       ++index;
	       out[pos] = (byte)value;
	       if(next == length) {
	          // Interned, so equal decoded strings share one instance.
	          return (new String(out, 0)).intern();
	       }

	       // Each following byte is the previous value minus the next table byte.
	       value -= table[index];
	       pos = next;
	    }
	 }

}
