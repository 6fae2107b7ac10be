/*
 * Gathers package-related threats from three sources into one list. The constructor builds an
 * input method check and a mount collector and parses a JSON config into component rules and
 * per-package entries. Each collect call records its check name with the shared database handler
 * and appends the results of the input method and mount collectors first. It then walks every
 * installed package that is neither exempt nor whitelisted. For each such package it adds any
 * configured direct entry, followed by any rule that matches the package's services or receivers.
 * The config maps are filled once and only read afterwards.
 */
package com.caldefen.android;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.caldefen.android.internal.vguard.cache.DatabaseHandler;
import com.caldefen.android.internal.vguard.util.WhitelistAppValidation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PackageThreatCollector implements ThreatCollector {
	 /**
	  * Provides the installed package list, package details and the exempt and whitelist tests
	  * used in collect.
	  */
	 private final WhitelistAppValidation whitelistValidator;

	 private final InputMethodCheck inputMethodCheck;

	 /**
	  * Union of every rule's malwareSet; it lets collectForPackage skip the package manager query
	  * for packages no rule names.
	  */
	 private HashSet packageNames;

	 private final MountThreatCollector mountChecker;

	 /**
	  * Direct entries keyed by each entry's threatCategory string and looked up by package name in
	  * collect.
	  */
	 private HashMap entriesByPackage;

	 /**
	  * Rules from the config, in array order; matchComponents scans them all for each queried
	  * package.
	  */
	 private ArrayList rules;

	 public PackageThreatCollector(Context context, JSONObject config) {
	    this.whitelistValidator = WhitelistAppValidation.getInstance(context);
	    this.inputMethodCheck = new InputMethodCheck(context);
	    this.mountChecker = new MountThreatCollector(context);
	    // Runs last, after the helper collectors exist; a malformed config leaves these
	    // collections partly filled or empty.
	    this.loadConfig(config);
	 }

	 @Override
	 public final List collect() {
	    ArrayList threats = new ArrayList();
	    String cacheKey = GuardState.cacheKey;
	    byte lengthSeed = encodedKeys[125];
	    byte valueSeed = encodedKeys[21];
	    String checkName = decodeString(lengthSeed, valueSeed, valueSeed | 120);
	    DatabaseHandler handler = GuardState.databaseHandler;
	    if(handler != null && cacheKey != null && checkName != null) {
	       handler.update(cacheKey, checkName, true);
	    }

	    // Helper results come first, so the order of the returned list is input method, mount,
	    // then per-package threats.
	    threats.addAll(this.inputMethodCheck.collect());
	    threats.addAll(this.mountChecker.collect());
	    // A null package list skips the per-package scan but still returns the helper results.
	    List packages = this.whitelistValidator.getInstalledPackages(0);
	    if(packages != null) {
	       Iterator iterator = packages.iterator();

	       while(iterator.hasNext()) {
	          PackageInfo info = (PackageInfo)iterator.next();
	          WhitelistAppValidation validator = this.whitelistValidator;
	          ApplicationInfo applicationInfo = info.applicationInfo;
	          WhitelistAppValidation.WhitelistTarget target = WhitelistAppValidation.WhitelistTarget.OTHER;
	          // Exemption is checked first; the whitelist test runs only for packages that are not
	          // exempt.
	          if(!WhitelistAppValidation.isExempt(applicationInfo)
	                && !WhitelistAppValidation.isWhitelisted(validator.createClient(applicationInfo.packageName), target, validator.whitelist)) {
	             String packageName = info.packageName;
	             ThreatInfo entry = null;
	             // A package can contribute both a direct entry and component matches; both are
	             // added, the entry first.
	             if(this.entriesByPackage.containsKey(packageName)) {
	                entry = (ThreatInfo)this.entriesByPackage.get(packageName);
	             }

	             if(entry != null) {
	                threats.add(entry);
	             }

	             List matches = this.collectForPackage(info);
	             if(!matches.isEmpty()) {
	                threats.addAll(matches);
	             }
	          }
	       }
	    }

	    return threats;
	 }

	 private List collectForPackage(PackageInfo info) {
	    ArrayList result = new ArrayList();
	    // Packages absent from packageNames return an empty list without calling the package
	    // manager.
	    if(this.packageNames.contains(info.packageName)) {
	       String packageName = info.packageName;

	       try {
	          // 6 = GET_RECEIVERS | GET_SERVICES
	          PackageInfo details = this.whitelistValidator.getPackageInfo(packageName, PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES);
	          ServiceInfo[] services = details.services;
	          ActivityInfo[] receivers = details.receivers;
	          // A package is tested if it has services or receivers; a missing array just never
	          // matches.
	          if(services != null || receivers != null) {
	             // Any exception from the lookup is swallowed, leaving an empty result.
	             result = this.matchComponents(info.packageName, services, receivers);
	          }
	       } catch (Exception e) {
	       }
	    }

	    return result;
	 }

	 /**
	  * Candidates are rules whose malwareSet holds the package. A candidate is reported if any
	  * service name contains a riskSet entry or any receiver name contains a signatureSet entry.
	  * Each match is a copy of the rule whose threatCategory holds the matching package.
	  */
	 private ArrayList matchComponents(String packageName, ServiceInfo[] services, ActivityInfo[] receivers) {
	    ArrayList result = new ArrayList();
	    ArrayList candidates = new ArrayList();
	    // First pass: keep only the rules whose malwareSet contains this package name.
	    Iterator ruleIterator = this.rules.iterator();

	    while(ruleIterator.hasNext()) {
	       DetailedThreatInfo rule = (DetailedThreatInfo)ruleIterator.next();
	       if(rule.malwareSet.contains(packageName)) {
	          candidates.add(rule);
	       }
	    }

	    Iterator candidateIterator = candidates.iterator();

	    while(candidateIterator.hasNext()) {
	       DetailedThreatInfo candidate = (DetailedThreatInfo)candidateIterator.next();
	       if(services == null && receivers == null) {
	          result.add(new DetailedThreatInfo(candidate, packageName));
	          continue;
	       }

	       boolean serviceMatched = hasMatchingService(services, candidate);
	       boolean activityMatched = hasMatchingActivity(receivers, candidate);
	       if(!serviceMatched && !activityMatched) {
	          continue;
	       }

	       // A match is added at most once per candidate rule, even if several components match.
	       result.add(new DetailedThreatInfo(candidate, packageName));
	    }

	    return result;
	 }

	 /**
	  * Returns true at the first service whose name contains any riskSet string; a null array or
	  * no hit gives false.
	  */
	 private static boolean hasMatchingService(ServiceInfo[] services, DetailedThreatInfo rule) {
	    if(services == null) {
	       return false;
	    } else {
	       int count = services.length;
	       int i = 0;

	       while(i < count) {
	          ServiceInfo service = services[i];
	          boolean matched = false;
	          String name = service.name;
	          Iterator iterator = rule.riskSet.iterator();

	          while(iterator.hasNext()) {
	             // Substring test, so an entry matches at any position in the fully qualified
	             // class name.
	             if(name.contains((String)iterator.next())) {
	                matched = true;
	                break;
	             }
	          }

	          if(matched) {
	             return true;
	          }

	          ++i;
	       }

	       return false;
	    }
	 }

	 /**
	  * Same scan as hasMatchingService, but over receiver names against signatureSet.
	  */
	 private static boolean hasMatchingActivity(ActivityInfo[] activities, DetailedThreatInfo rule) {
	    if(activities == null) {
	       return false;
	    } else {
	       int count = activities.length;
	       int i = 0;

	       while(i < count) {
	          ActivityInfo activity = activities[i];
	          boolean matched = false;
	          String name = activity.name;
	          Iterator iterator = rule.signatureSet.iterator();

	          while(iterator.hasNext()) {
	             if(name.contains((String)iterator.next())) {
	                matched = true;
	                break;
	             }
	          }

	          if(matched) {
	             return true;
	          }

	          ++i;
	       }

	       return false;
	    }
	 }

	 private void loadConfig(JSONObject config) {
	    // Fresh collections are created before parsing, so a JSONException leaves them empty or
	    // partly filled but never null.
	    this.rules = new ArrayList();
	    this.packageNames = new HashSet();
	    this.entriesByPackage = new HashMap();

	    try {
	       int lengthSeed = -encodedKeys[91];
	       byte valueSeed = encodedKeys[21];
	       // Rules live two objects deep in the config, under keys decoded from the table.
	       JSONObject section = config.getJSONObject(decodeString(lengthSeed, valueSeed, valueSeed | 180))
	             .getJSONObject(decodeString(tableSize << 2, encodedKeys[261], encodedKeys[107]));
	       int arrayLengthSeed = encodedKeys[90] + 1;
	       byte arrayValueSeed = encodedKeys[100];
	       JSONArray ruleArray = section.getJSONArray(decodeString(arrayLengthSeed, arrayValueSeed, arrayValueSeed | 175));

	       // Each rule reads four strings and three string lists. A missing key aborts the whole
	       // load, keeping only the rules added before it.
	       for(int i = 0; i < ruleArray.length(); ++i) {
	          JSONObject item = ruleArray.getJSONObject(i);
	          byte seed = encodedKeys[100];
	          String appName = item.getString(decodeString(32, seed, seed | 49));
	          String appHash = item.getString(decodeString(-encodedKeys[274], seed, seed | 298));
	          String threatType = item.getString(decodeString(-encodedKeys[274], seed, seed | 204));
	          String label = item.getString(decodeString(38, seed, seed | 91));
	          ArrayList packageList = readStringList(item.getJSONArray(decodeString(tableSize << 2, encodedKeys[38], encodedKeys[19] - 1)));
	          ArrayList signatureList = readStringList(item.getJSONArray(decodeString(tableSize << 2, encodedKeys[21], encodedKeys[168])));
	          ArrayList riskList = readStringList(item.getJSONArray(decodeString(tableSize << 2, encodedKeys[22], encodedKeys[100])));
	          DetailedThreatInfo rule = new DetailedThreatInfo(appName, appHash, threatType, label, packageList, signatureList, riskList);
	          this.rules.add(rule);
	          // Every name a rule watches is merged here so collectForPackage can filter cheaply.
	          this.packageNames.addAll(rule.malwareSet);
	       }

	       // Second array: direct entries built from three shared keys plus one more string.
	       JSONArray entryArray = section.getJSONArray(decodeString(encodedKeys[90] + 1, encodedKeys[21], 214));

	       for(int i = 0; i < entryArray.length(); ++i) {
	          JSONObject item = entryArray.getJSONObject(i);
	          byte seed = encodedKeys[100];
	          ThreatInfo entry = new ExtendedThreatInfo(item.getString(decodeString(32, seed, seed | 49)),
	                item.getString(decodeString(-encodedKeys[274], seed, seed | 298)),
	                item.getString(decodeString(-encodedKeys[274], seed, seed | 204)),
	                item.getString(decodeString(tableSize | 20, seed, seed | 308)));
	          // A later entry with the same threatCategory replaces an earlier one.
	          this.entriesByPackage.put(entry.threatCategory, entry);
	       }
	    } catch (JSONException e) {
	    }

	 }

	 /**
	  * Each array element must be an object; one string field is read from it and interned. An
	  * empty array gives an empty list.
	  */
	 private static ArrayList readStringList(JSONArray array) throws JSONException {
	    ArrayList result = new ArrayList();

	    for(int i = 0; i < array.length(); ++i) {
	       // tableSize << 2 is 40, so this key decodes to 44 - 40 = 4 bytes.
	       result.add(array.getJSONObject(i).getString(decodeString(tableSize << 2, encodedKeys[16], 146)).intern());
	    }

	    return result;
	 }

	 private static final byte[] encodedKeys = new byte[]{
	       9, 71, -84, 15, -2, 21, -14, 5, -17, 21, 13, -11, 14, -7, -1, 7, 6, -3, 9, 73, -66,
	       1, 2, -9, 13, -11, 84, -63, -11, 15, -9, -11, 8, 12, -8, 71, 2, 2, 4, 5, 7, 11, -11, 80, -81, -1, 21, 69,
	       -68, -7, -4, 9, 12, 14, -8, 15, 6, -17, 23, -2, -7, 13, -16, 2, -11, 2, 15, -81, 5, -7, 4, 24, -15, 15, 45,
	       28, 7, 6, -10, -2, 21, -1, 21, -14, -18, -9, -9, 24, -15, 15, 36, -35, 5, 4, -6, 4, 5, 7, 11, -11, 0, 4, 5,
	       13, 4, -15, 17, 3, 70, -82, 4, 5, 7, 11, -11, 80, -78, 17, 0, -6, 12, -4, 4, 45, 28, 18, 4, -11, 80, -74, 9,
	       -15, 19, -5, 78, -15, -7, 28, -43, -18, -9, -9, 24, -15, 15, 36, -35, 5, 4, -6, 15, -10, 10, 29, 19, -43,
	       -18, -9, -9, 24, -15, 15, 71, -65, -3, 5, 4, -6, 77, -66, -15, 5, 19, -17, 13, -4, 3, 53, 29, 4, 5, 7, 11,
	       -11, -3, 12, 4, -5, 15, -17, 1, 5, 15, 4, 5, 7, 11, -11, 80, -80, -2, 21, 69, -68, -7, -4, 9, 12, 14, -8,
	       15, 6, -17, 23, -8, -3, 10, -7, 5, -7, 4, 24, -15, 15, -16, 2, 6, 14, -4, 10, -17, 17, 3, 70, -82, 4, 5, 7,
	       11, -11, 54, 28, 17, 0, -6, 12, -4, 4, 71, -63, -16, 2, 6, 14, -4, 10, -17, 17, 3, 70, -85, 16, -9, 14, 74,
	       -82, 4, 5, 7, 11, -11, 79, 3, -48, -33, 9, 80, -71, -3, 67, -53, 1, -9, -2, 14, 74, -82, 17, -12, 1, 3, 84,
	       4, 5, 7, 11, -11, -3, 59, 28, -1, 21, 14, -8, 15, 6, -17, 23, -13, 15, -10, 10, 14, -8, 15, 6, -17, 23, -15,
	       17, 0, -6, 12, -4, 4};

	 private static int tableSize = 10;

	 // Decodes a string from the encoded table.
	 private static String decodeString(int lengthSeed, int valueSeed, int indexSeed) {
	    byte[] table = encodedKeys;
	    int index = indexSeed + 4;
	    // Length is 44 minus lengthSeed; for example, 32 gives 12 bytes, and tableSize | 20, which
	    // is 30, gives 14.
	    int length = 44 - lengthSeed;
	    int value = 116 - valueSeed;
	    byte[] out = new byte[length];
	    int last = length - 1;
	    int pos = 0;

	    while(true) {
	       out[pos] = (byte)value;
	       if(pos == last) {
	          return (new String(out, 0)).intern();
	       }

	       byte delta = table[index];
	       ++pos;
	       ++index;
	       // Each following byte is the previous value minus the table byte plus two.
	       value = value - delta + 2;
	    }
	 }
}
