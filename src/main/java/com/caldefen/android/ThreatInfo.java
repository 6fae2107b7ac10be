/*
 * Holds one detected threat as a name, a hash, a type and a category, all interned on
 * construction. The three-argument constructor fills the category with a decoded default, and the
 * four-argument one takes it from the caller. A static map, filled once by the static initializer
 * from decoded key and value pairs, backs resolveAlias. parseFromJson reads the three core fields
 * from an object in the shared GuardState.responseJson and builds a record through the
 * three-argument constructor. equals and hashCode use only the name, hash and type, and
 * toBasicThreatInfo picks a BasicThreatInfo constructor by whether a category is set.
 */
package com.caldefen.android;

import com.caldefen.android.internal.vguard.engine.BasicThreatInfo;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a single detected threat.
 */
public class ThreatInfo {
    public String appName;
    public String packageHash;
    public String threatType;

    /**
     * Read by resolveAlias and written only by this class's static initializer; a key with no
     * entry gives null.
     */
    private static final HashMap aliasMap = new HashMap<>();

    public ThreatInfo(String appName,
               String appHash,
               String threatType) {
        // intern on a null argument throws NullPointerException, so all three values must be
        // non-null.
        this.appName = appName.intern();
        this.packageHash = appHash.intern();
        this.threatType = threatType.intern();
        byte[] table = encodedTable ;
        this.threatCategory = decodeString(table[5], table[80], 135);
    }



    /**
     * Looks up the alias registered for the given key.
     *
     * @param varName the key
     * @return the alias, or {@code null} if none is registered
     */
    public static String resolveAlias(String varName) {
        return (String) aliasMap.get(varName);
    }

    /**
     * Builds a {@link ThreatInfo} from the entry stored under the given key in the cached response.
     *
     * @param aliasName the key of the entry
     * @return {@link ThreatInfo}, or {@code null} if there is no usable entry
     */
    public static ThreatInfo parseFromJson(String aliasName) {
        if (aliasName != null) {
            JSONObject responseJson = GuardState.responseJson;
            if (responseJson != null) {
                try {
                    // The key is used as given and not looked up in aliasMap. A missing key, a
                    // non-object value or a missing field raises JSONException, which becomes a
                    // null result.
                    JSONObject threatJson = responseJson.getJSONObject(aliasName);
                    byte[] table = encodedTable ;

                    String appName = threatJson.getString(decodeString(table[35], table[5], -table[37]));
                    String packageHash = threatJson.getString(decodeString(table[83], table[5], table[5] |0xAF));
                    String threatType = threatJson.getString(decodeString(table[83], table[5], table[5] |0x8F));
                    return new ThreatInfo(appName, packageHash, threatType);
                } catch (JSONException ignore) {
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ThreatInfo)) {
            return false;
        }
        ThreatInfo threatInfo = (ThreatInfo) obj;
        // The category is not compared, and instanceof accepts subclasses, so a DetailedThreatInfo
        // equals a plain ThreatInfo with the same name, hash and type whatever its label, sets or
        // category.
        return this == obj || appName.equals(threatInfo.appName)&&packageHash.equals(threatInfo.packageHash)&&threatType.equals(threatInfo.threatType);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals: name, hash and type.
        int result = appName.hashCode();
        // Adding the three hash codes keeps hashCode consistent with equals. The sum wraps on
        // overflow and ignores order, e.g. hash codes 5, 7 and 9 give 21 whichever field holds
        // which.
        result = packageHash.hashCode() + result;
        result = threatType.hashCode() + result;
        return result;
    }

    @Override
    public String toString() {
        byte[] table = encodedTable ;

        // The last separator depends on partOffset as well as the table, so changing that static
        // field changes this output.
        return (decodeString(table[166], table[140] +1, table[62])
                + appName
                + decodeString(table[166], table[166] |97, table[53])
                + packageHash
                + decodeString(table[166], table[166] |97, (table[166] |97) |16)
                + threatType
                + decodeString(table[14], table[14] |96, 166| partOffset)
                + threatCategory).intern();
    }

    /**
     * Converts to {@link BasicThreatInfo}
     *
     * @return {@link BasicThreatInfo}
     */
    public final BasicThreatInfo toBasicThreatInfo() {
        // The field is public and writable, so it can be null even though both constructors set
        // it; a null category selects the three-argument BasicThreatInfo.
        return (this.threatCategory == null
                ? new BasicThreatInfo(this.appName, this.packageHash, this.threatType)
                : new BasicThreatInfo(this.appName, this.packageHash, this.threatType, this.threatCategory));
    }

    public String threatCategory;

    public ThreatInfo(String appName,
               String appHash,
               String threatType,
               String threatClass) {
        this.appName = appName.intern();
        this.packageHash = appHash.intern();
        this.threatType = threatType.intern();
        this.threatCategory = threatClass.intern();
    }
    private static final byte[] encodedTable ={16, -2, 93, 37, 3, 0, 0, -20, -10, 13, 4, -19, 49, -41, 11, -18, 0, 57, 26, 12,
            -10, 13, 4, -19, 21, -4, -9, 11, -18, 0, -29, 7, -16, 17, -17, 9, 4, -14, 83, -84, 19, -12, -3, 11, -13, 9,
            -5, 7, -19, -8, -2, -5, 15, 69, -33, -35, -9, 4, -5, 5, -10, -1, 2, 17, -19, 11, -6, 1, 78, -52, -27, 0, 3,
            -7, -75, -20, -10, 13, 4, -19, 38, -19, -12, 8, 43, 26, 6, 0, 0, 2, 0, 0, -47, 0, 4, 3, 6, 2, -19, 11, -6,
            1, 78, -84, 19, -12, -3, 11, -13, 9, -5, 7, -35, 7, -6, 11, -4, 8, 69, -84, 19, -12, -3, 11, -13, 9, -5, 7,
            -75, -20, -10, 13, 4, -19, 43, -37, 8, -9, 53, 26, 31, -18, 5, 0, 0, 1, 0, 0, 12, -10, 13, 4, -19, 21, -10,
            -5, 8, -9, -29, 0, -5, 69, -27, -23, -8, -3, 10, -16, 13, 4, -10, -20, -11, -11, 22, -17, 13, 4, 0, 0, 12,
            -10, 13, 4, -19, 21, -15, 13, -12, 8, -20, -10, 13, 4, -19, -71, -17, -2, -8, 10, -6, 2, 23, -19, -12, 8,
            43, 26
    };

    // Builds (extra + 3) characters, each derived from the previous one and the next table entry.
    private static String decodeString(int extra, int start, int offset) {
        // The first value is 116 - start, and each later one subtracts table[index], with index
        // bumped from offset + 4 before use, so the first entry read is table[offset + 5]. extra
        // must be at least -2 so the length is 1 or more, and each value keeps only its low 8 bits
        // in the string.
        int value = 116 - start;
        int index = offset + 4;
        byte[] table = encodedTable;
        int length = extra + 3;
        byte[] bytes = new byte[length];
        int pos = 0;
        while (true) {
            int next = pos + 1;
            bytes[pos] = (byte) value;
            if (next == length) {
                return new String(bytes, 0).intern();
            }
            index++;
            value -= table[index];
            pos = next;
        }
    }
    /**
     * The static initializer below reads this field and encodedTable, and static initializers run
     * in textual order. Both must stay declared above it, or it would see a null table and a zero
     * offset.
     */
    private static int partOffset = 24;
    static {
        byte[] table = encodedTable;
        byte b =table[67];
        aliasMap.put(decodeString(b,b|66,140), decodeString(table[14], 34,partOffset |129));
        aliasMap.put(decodeString(table[67], 66,-table[37 + 2]), decodeString(partOffset, 34,table[84]));
        b =table[67];
        String key = decodeString(b,b|64,table[61]);
        int shortening = -table[15];
        aliasMap.put(key, decodeString(shortening, shortening | 0x21, 87));
        aliasMap.put(decodeString(table[67], 64, 172), decodeString(-table[37], 34, 107));
        b =table[67] ;
        aliasMap.put(decodeString(b,b|62,137), decodeString(table[0],40,partOffset +1));
        String lastKey = decodeString(table[67],partOffset|38, 81);
        byte extra = table[10];
        aliasMap.put(lastKey, decodeString(extra, extra | 0x23, 166));

    }
}
