/*
 * Parses a base64 packet into a dotted-style header string, a timestamp and a trailing byte
 * payload. The constructor does all decoding, and any failure becomes a VGException.
 */
package com.caldefen.android;

import com.caldefen.android.vguard.VGException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public final class SignedPacket {
    /**
     * Read from the packet, it sets how many bytes after the 16-byte prefix are skipped before the
     * payload begins.
     */
    private final int payloadLength;
    private final long timestamp;
    public final byte[] payload;
    public final String header;

    private static final byte[] encodedTable = {120, -62, 103, -66, 6, -14, 22, 7, -79, 84, -4, -65, 73, 2, 24, -14, -34, -21, -4, 5, 18, -9, 20, -53, -21, 40, 14, 0, 15, -17, 22, -8, -12, 18, 6, -5, 11, 4, -47, -21, 24, -3, -2, 14, 12, -84, 73, 2, 24, -10, -38, -21, 3, 5, 13, -3};

    public SignedPacket(byte[] data) throws VGException {
        try {
            // The last two bytes of the input are dropped before base64 decoding.
            byte[] trimmed = Arrays.copyOfRange(data, 0, data.length-2);
            byte[] decoded = CryptoUtil.base64Decode(trimmed);
            ByteBuffer buffer = ByteBuffer.wrap(decoded);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // Four unsigned bytes, each masked to the range 0 to 255, are joined by a decoded
            // separator.
            this.header = (buffer.get()&0x000000FF) + decode(encodedTable[27], encodedTable[27] | 28, encodedTable[27]) + (buffer.get()&0x000000FF) + decode(encodedTable[27], encodedTable[27] | 28, encodedTable[27]) + (buffer.get()&0x000000FF) + decode(encodedTable[27], encodedTable[27] | 28, encodedTable[27]) + (buffer.get()&0x000000FF);
            // A little-endian long and int follow, so the fixed prefix is 4 plus 8 plus 4, or 16
            // bytes.
            this.timestamp = buffer.getLong();
            this.payloadLength = buffer.getInt();
            // The payload is everything after offset 16 plus payloadLength: 100 decoded bytes with
            // payloadLength 20 give bytes 36 to 99, which is 64 bytes.
            this.payload = new byte[decoded.length-16-this.payloadLength];
            System.arraycopy(decoded, 16+this.payloadLength, this.payload, 0, this.payload.length);
        } catch (Throwable ex) {
            throw new VGException(decode(encodedTable[37], 48, encodedTable[37]));
        }
    }

    // Decodes an obfuscated string from the byte table
    private static String decode(int value, int index, int length) {
        byte[] table = encodedTable;
        // Output length is length plus 1, characters start at value plus 46, and reading begins at
        // table index plus 4, each step adding the entry minus 5.
        byte[] out = new byte[1 + length];
        int size = out.length;
        int pos = 0;
        int current = value + 46;
        int position = index + 4;
        do {
            out[pos] = (byte) current;
            if (++pos == size) {
                return new String(out, 0).intern();
            }
            current = current + table[position] - 5;
            position++;
        } while (true);
    }
}
