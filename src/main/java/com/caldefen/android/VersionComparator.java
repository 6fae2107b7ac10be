package com.caldefen.android;

public final class VersionComparator {

    private static final byte[] versionTable =new byte[]{76,-27,114,81,0};

 
    public static int compareVersions(String a, String b) {
        String[] partsA = a.split(decodeString(versionTable[4]-1,versionTable[4],versionTable[4]).intern());
        String[] partsB = b.split(decodeString(versionTable[4]-1,versionTable[4],versionTable[4]).intern());

        int minLength = Math.min(partsA.length, partsB.length);
        
        for (int i = 0; i < minLength; i++) {
            int comparison = compareParts(partsA[i], partsB[i]);
            if (comparison != 0) {
                return comparison;
            }
        }
        
        return Integer.compare(partsA.length, partsB.length);
    }
    
    private static int compareParts(String partA, String partB) {
        try {
            int intA = Integer.parseInt(partA);
            int intB = Integer.parseInt(partB);
            return Integer.compare(intA, intB);
        } catch (NumberFormatException e) {
            return partA.compareTo(partB);
        }
    }

    // Decodes the version separator pattern from the version table.
    private static String decodeString(int seed, int strideA, int strideB) {
        int i = 2 - strideB * 2;
        char[] result = new char[i];
        int stride = seed + 4;
        int start = 92 - strideA * 2;
        int index = 0;
        while(true) {
            result[index] = (char) start;
            if (++index == i) {
                return new String(result);
            }
            start = start + versionTable[++stride] - 46;
        }
    }
}
