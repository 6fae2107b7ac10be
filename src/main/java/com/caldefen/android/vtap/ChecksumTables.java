package com.caldefen.android.vtap;

/**
 * Tables of the token serial/aPin check character: the 53 characters a serial may hold (the
 * check character is checksumChars[sum % 53]) and each character's weight by char code.
 */
public class ChecksumTables
{
    public static final char[] checksumChars = "abcdefghijkmnopqrstuvwxyz234679ACDEFGHJKLMNPQRTUVWXYZ".toCharArray();
    public static final int[] checksumWeights = new int[128];

    static
    {
        for (int i = 0; i < checksumChars.length; i++)
            checksumWeights[checksumChars[i]] = i;
    }
}
