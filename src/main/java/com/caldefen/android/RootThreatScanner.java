/*
 * Reports a threat when any listed file path exists or any listed package is installed. The
 * built-in lists are decoded in the static initializer, and the constructor merges them with lists
 * from ConfigLists when one is given. collect first records a decoded entry in the shared database
 * under GuardState.cacheKey, then runs both checks and returns a list with at most one ThreatInfo.
 */
package com.caldefen.android;

import android.content.Context;

import com.caldefen.android.internal.vguard.cache.DatabaseHandler;
import com.caldefen.android.internal.vguard.util.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public final class RootThreatScanner implements ThreatCollector {

    private static final byte[] encodedData = {
            80,126,61,-49,-71,-9,3,-4,12,-11,59,-53,-18,-3,62,-39,-37,2,8,-16,-6,-1
            ,11,-16,65,-54,-18,2,-4,52,-71,0,10,-23,69,-54,-16,7,-17,0,3,2,51
            ,-77,5,-2,-7,11,-2,51,-62,-8,-8,-4,16,-14,-3,4,-16,-15,-1,60,-57,-4
            ,-20,18,-6,-21,18,-16,8,-5,52,-71,0,-3,-8,14,-12,-6,11,-13,24,14
            ,-54,-37,2,8,-16,26,-33,11,-16,79,-70,-8,0,-1,-11,72,-71,-20,0,14
            ,-22,8,-9,-2,48,24,13,-1,-16,75,-79,4,-20,14,-10,73,-20,-12,23,-54
            ,-37,2,8,-16,26,-33,11,-16,44,-40,0,-1,-11,-15,-1,60,-57,-4,-20
            ,18,-6,-21,18,-16,8,-5,52,-71,0,-3,-8,14,-12,-6,11,-13,-8,1
            ,-12,-1,-15,-1,60,-79,22,-5,-8,-14,0,-2,-2,4,54,-73,12,-11
            ,-6,-5,0,-3,-8,-1,10,-11,-5,-10,14,-8,5,-15,-1,60,-59,-12,-6,2
            ,-15,14,-8,60,-61,-4,2,-4,-16,0,-3,-8,-15,-1,60,-72,15,-23,0
            ,6,-5,58,-72,-5,16,-20,-4,-1,14,-22,12,-15,-1,60,-54,-15,-6,5
            ,-10,-6,14,-21,66,-61,-4,2,-4,-11,-15,4,0,-3,-8,-37,2,8,-16
            ,26,-33,11,-16,44,-40,0,-1,-11
    };
    /**
     * Used in the static initializer as seed & 0x3bc, which is 132.
     */
    private static int seed = 199;

    private final Context context;
    private final ConfigLists config;
    /**
     * May refer to the shared static array itself rather than a copy, when there is no remote list
     * to merge.
     */
    private String[] pathList;
    private String[] packageList;

    private static final String[] basePaths;
    private static final String[] packageNames;

    public RootThreatScanner(Context ctx, ConfigLists cfg) {
        context = ctx;
        config = cfg;

        if (cfg != null) {
            // Remote hookNames entries are checked as file paths together with the built-in paths.
            pathList    = mergeUnique(cfg.hookNames, basePaths);
            packageList = mergeUnique(cfg.riskyPackages, packageNames);
        } else {
            pathList    = basePaths;
            packageList = packageNames;
        }
    }

    /**
     * A null or empty remote list returns the base array unchanged. Otherwise the HashSet union
     * drops nulls and duplicates and does not keep any order.
     */
    private String[] mergeUnique(String[] remote, String[] base) {
        if (remote == null || remote.length == 0) return base;
        HashSet<String> union = toHashSet(remote, base);
        return union.toArray(new String[0]);
    }

    private static HashSet<String> toHashSet(String[] a, String[] b) {
        HashSet<String> out = new HashSet<>();
        for (String s : a) if (s != null) out.add(s);
        if (b != null) for (String s : b) if (s != null) out.add(s);
        return out;
    }

    @Override
    public final List collect() {

        final String cKey = GuardState.cacheKey;
        final String cacheEntry = decode(encodedData[77], 105, encodedData[31]);

        DatabaseHandler db = GuardState.databaseHandler;
        // The cache update is skipped when there is no database handler or no cache key; the scan
        // itself still runs.
        if(db != null && cKey != null && cacheEntry != null) {
            db.update(cKey, cacheEntry, true);
        }

        List results = new ArrayList<>();

        boolean hasPath = anyPathExists();
        boolean hasPkg  = Utility.isAnyPackageInstalled(context, Arrays.asList(packageList));

        // Either check alone adds the single result; when both are true, one result is still
        // added.
        if (hasPath || hasPkg) {
            int offsetKey = encodedData[31] | 0xf8;
            results.add(ThreatInfo.parseFromJson(
                    decode(encodedData[31], offsetKey, offsetKey & 0x20)
            ));
        }

        return results;
    }

    /**
     * Null entries are skipped, and the first path that exists ends the loop.
     */
    private boolean anyPathExists() {
        if (pathList == null) return false;
        for (String p : pathList) {
            if (p != null && new File(p).exists()) {
                return true;
            }
        }
        return false;
    }

    static {
        // encodedData and seed are declared above this block, so they are set before decode runs
        // here. Placing the block above them would make decode read a null table. basePaths has
        // one entry and packageNames has seven.
        basePaths = new String[]{
                decode(encodedData[22], encodedData[21], encodedData[21] & 0x44)
        };

        packageNames = new String[]{
                decode(encodedData[32], encodedData[176], encodedData[54]),
                decode(encodedData[65], encodedData[122], encodedData[216]),
                decode(encodedData[219], encodedData[219] | 0xc9, encodedData[54]),
                decode(encodedData[77], seed & 0x3bc, encodedData[54]),
                decode(encodedData[54], encodedData[54] | 0x8f, encodedData[54]),
                decode(-encodedData[5], 226, encodedData[54]),
                decode(encodedData[219], 188, encodedData[54])
        };
    }

    // Decodes an obfuscated string from encodedData.
    private static String decode(int lengthKey,int offsetKey,int startKey){
        // The length is lengthKey + 14 and the first byte is 115 - startKey. pos is incremented
        // before each read, starting from offsetKey + 5, and each next byte subtracts
        // encodedData[pos] + 3.
        byte[] chars = new byte[lengthKey+14];
        int value=115-startKey,pos=offsetKey+4,j=0;
        for(;;){pos++;chars[j++]=(byte)value;if(j==chars.length)break;value=value-encodedData[pos]-3;}
        return new String(chars,0).intern();
    }
}
