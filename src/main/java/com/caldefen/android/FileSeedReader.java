/*
 * Turns a 32-bit integer read from a file, whose path is decoded at runtime, into a fraction; the
 * value is 0 whenever the file cannot be read.
 */
package com.caldefen.android;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileSeedReader {
    private static final byte[] encodedData = {120, -62, 103, -66, 17, -13, 10, -11, 2, 36, -37, -6, -53, -1, -17, 71, -70, 3, 17, -13, 10, -11, 2};

    private FileSeedReader() {
    }

    // Reads an int from the decoded file path, or 0 if it cannot be read
    private static int readSeed() {
        int code = -encodedData[13];
        File file = new File(decodeString(code, code, code | 6).intern());
        // readInt takes the first four bytes big-endian. A missing file, or one shorter than four
        // bytes, throws an IOException subclass and yields 0, and try-with-resources closes the
        // stream either way.
        try (DataInputStream dataInputStream = new DataInputStream(new FileInputStream(file))) {
            return dataInputStream.readInt();
        } catch (IOException e) {
            return 0;
        }
    }

    public static double seedRatio(double first, double second) {
        // Dividing by Integer.MAX_VALUE maps a seed of 1073741824 to about 0.5, 0 to 0.0 and
        // Integer.MAX_VALUE to 1.0.
        return (Math.abs(readSeed()) / 2.147483647E9d) + 0.0d;
    }

    // Decodes a string from the encoded table
    private static String decodeString(int charSeed, int lengthSeed, int keyOffset) {
        byte[] table = encodedData;
        int scaled = lengthSeed * 3;
        // The first byte is 114 - 67*charSeed and the length is 3*lengthSeed + 9, so lengthSeed 2
        // gives 15 bytes. Position advances before each read, so the first entry subtracted is
        // table[keyOffset + 5].
        int current = 114 - (charSeed * 67);
        int position = keyOffset + 4;
        int length = scaled + 9;
        byte[] out = new byte[length];
        int count = 0;
        while (true) {
            position++;
            out[count] = (byte) current;
            int next = count + 1;
            if (count == length - 1) {
                return new String(out, 0);
            }
            current -= table[position];
            count = next;
        }
    }
}
