/*
 * Extends the base threat record with a label and three sets of entries, each copied from the
 * caller's list into its own HashSet, so later edits to those lists do not reach the record. A
 * package-level copy constructor clones a rule and stamps a package name as its category. toString
 * appends the label and the three set sizes to the base text, with separators that decodeString
 * rebuilds from encodedTable3.
 */
package com.caldefen.android;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Extension of {@link ThreatInfo} that also holds a label and three sets of entries.
 */
public final class DetailedThreatInfo extends ThreatInfo {
    private String label;

    public DetailedThreatInfo(String appName,
                          String appHash,
                          String threatType,
                          String label,
                          List malwareSet,
                          List riskSet,
                          List signatureSet) {
        super(appName, appHash, threatType);
        this.label = label;
        // Sizing the set to the list avoids rehashing, and duplicate list entries collapse, so a
        // list of 3 with one repeat leaves a set of size 2, and toString reports that smaller
        // count. A null list throws here.
        this.malwareSet = new HashSet(malwareSet.size());
        this.malwareSet.addAll(malwareSet);
        this.riskSet = new HashSet(riskSet.size());
        this.riskSet.addAll(riskSet);
        this.signatureSet = new HashSet(signatureSet.size());
        this.signatureSet.addAll(signatureSet);
    }

    /**
     * A copy of the rule that reports packageName as its threatCategory, so the rule itself stays
     * as loaded.
     */
    DetailedThreatInfo(DetailedThreatInfo rule, String packageName) {
        // Each set goes through a fresh ArrayList and then a fresh HashSet, so the copy and the
        // rule never share set objects. The three-argument super call sets a default category,
        // which the next line overwrites.
        this(rule.appName, rule.packageHash, rule.threatType, rule.label,
                new ArrayList(rule.malwareSet), new ArrayList(rule.riskSet), new ArrayList(rule.signatureSet));
        this.threatCategory = packageName;
    }
    /**
     * Not final: toString passes size + 2 and size | 35 to decodeString, so changing this value
     * changes the separator text.
     */
    private static int size = 12;
    @Override
    public final String toString() {
        String text = super.toString();
        byte[] table = encodedTable3;
        int lastShortening = table[53] - 1;
        return (text
                + decodeString(size +2, 106, -table[3])
                + this.label
                + decodeString(table[53], 106, size |35)
                + this.malwareSet.size()
                + decodeString(table[53], 106, -table[27])
                + this.riskSet.size()
                + decodeString(lastShortening, lastShortening | 0x6a, 82)
                + this.signatureSet.size()).intern();
    }

    public HashSet malwareSet;

    public HashSet riskSet;

    public HashSet signatureSet;
    private static final byte[] encodedTable3 ={13, -15, -96, -55, 49, 43, -7, -11, -19, -1, -15, 12, -22, -8, -75, 75, -20, -9,
            -5, -3, 6, -24, 6, -6, -64, -33, -4, -26, 9, -64, -33, 68, 23, -10, -12, -16, 6, -59, -33, 49, 43, -7, -11,
            -19, -1, -15, 12, -22, -8, -75, 73, -22, -5, 1, -17, -1, -9, 7, -64, -33, 49, 43, -7, -11, -19, -1, -15, 12,
            -22, -8, -75, 76, -21, 6, -3, -20, -13, -5, 7, -64, -33, -3, -26, 9, -64, -33, 13, 3, -20, -11, 12
    };

    // Builds (23 - shortening) characters, each derived from the previous one and the next table entry.
    private static String decodeString(int shortening, int start, int offset) {
        // The length must be at least 1 (shortening up to 22), and index must stay inside
        // encodedTable3 for the length - 1 steps it advances. Each sum is cast to byte, so only
        // its low 8 bits survive, e.g. 300 becomes 44.
        int length = 23 - shortening;
        int value = 115 - start;
        byte[] table = encodedTable3;
        int index = 86 - offset;
        byte[] bytes = new byte[length];
        int last = length - 1;
        int pos = 0;
        while (true) {
            bytes[pos] = (byte) value;
            if (pos == last) {
                return new String(bytes, 0).intern();
            }
            pos++;
            value = value + table[index] + 7;
            index++;
        }
    }

}
