/*
 * Parses a received packet. The raw bytes, minus their last two, are Base64-decoded and read as a
 * little-endian header: four unsigned bytes joined into tag, a type byte, an 8-byte timestamp, a
 * key and a 4-byte offset. The 16-byte iv and the body are both copied from a point equal to the
 * header size plus that offset. decryptPayload later decrypts body with a caller-supplied secret
 * and parses the result as JSON.
 */
package com.caldefen.android;

import com.caldefen.android.vguard.VGException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;

public final class EncryptedPacket {
    private static final byte[] table = {
            45, 100, 4, 111, -9, 0, 13, -14, 15, -58,
            -26, -13, 7, -7, -4, 18, -14, -69, 68, -3,
            19, -15, -43, -26, 13, -60, -26, 4, -57, -26,
            -6, 20, -63, -26, -17, 13, 1, -10, 6, -1,
            -52, -26, 22, -2, 7, -13, 19, 1, -3, -13
    };
    public byte[] body;
    private JSONObject json;
    public byte[] key;
    /**
     * Always 16 bytes, filled from the start of the same region that is copied into body.
     */
    private final byte[] iv = new byte[16];
    private int dataOffset;
    public String tag;
    public byte type;
    private long timestamp;

    public EncryptedPacket(byte[] raw) throws VGException {
        // The last two raw bytes are dropped before decoding. A raw array shorter than 2 bytes
        // makes copyOfRange throw IllegalArgumentException.
        byte[] decoded = CryptoUtil.base64Decode(Arrays.copyOfRange(raw, 0, raw.length - 2));
        try {
            ByteBuffer buffer = ByteBuffer.wrap(decoded);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // The first attempt assumes a 32-byte key. The header is then 4 tag bytes + 1 type + 8
            // timestamp + 32 key + 4 offset = 49 bytes.
            this.key = new byte[32];
            StringBuilder sb = new StringBuilder();
            int first = buffer.get() & 0xff;
            byte[] chars = table;
            sb.append(first);
            // The same separator text goes between the four numbers, so tag reads as four decimal
            // values from 0 to 255.
            sb.append(decodeString(chars[8], chars[5], chars[6]));
            sb.append(buffer.get() & 0xff);
            sb.append(decodeString(chars[8], chars[5], chars[6]));
            sb.append(buffer.get() & 0xff);
            sb.append(decodeString(chars[8], chars[5], chars[6]));
            sb.append(buffer.get() & 0xff);
            this.tag = sb.toString();
            this.type = buffer.get();
            this.timestamp = buffer.getLong();
            buffer.get(this.key);
            int offset = buffer.getInt();
            this.dataOffset = offset;
            // System.arraycopy throws ArrayIndexOutOfBoundsException when offset + 49 + 16 runs
            // past the end of the data or is negative, which sends control to the 48-byte layout.
            // Data too short for the header fields throws BufferUnderflowException instead, and
            // that exception is not caught here.
            System.arraycopy(decoded, offset + 49, this.iv, 0, 16);
            // body takes every byte from offset + 49 to the end, so it begins with the same 16
            // bytes as iv.
            this.body = new byte[decoded.length - (this.dataOffset + 49)];
            System.arraycopy(decoded, this.dataOffset + 49, this.body, 0, decoded.length - (this.dataOffset + 49));
        } catch (ArrayIndexOutOfBoundsException e) {
            // Retry with the longer 48-byte key layout.
            ByteBuffer buffer = ByteBuffer.wrap(decoded);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // The 48-byte key makes the header 65 bytes (49 + 16). A failure in this branch is not
            // caught and leaves the constructor.
            this.key = new byte[48];
            StringBuilder sb = new StringBuilder();
            int first = buffer.get() & 0xff;
            byte[] chars = table;
            sb.append(first);
            sb.append(decodeString(chars[8], chars[5], chars[6]));
            sb.append(buffer.get() & 0xff);
            sb.append(decodeString(chars[8], chars[5], chars[6]));
            sb.append(buffer.get() & 0xff);
            sb.append(decodeString(chars[8], chars[5], chars[6]));
            sb.append(buffer.get() & 0xff);
            this.tag = sb.toString();
            this.type = buffer.get();
            this.timestamp = buffer.getLong();
            buffer.get(this.key);
            int offset = buffer.getInt();
            this.dataOffset = offset;
            System.arraycopy(decoded, offset + 65, this.iv, 0, 16);
            this.body = new byte[decoded.length - (this.dataOffset + 65)];
            System.arraycopy(decoded, this.dataOffset + 65, this.body, 0, decoded.length - (this.dataOffset + 65));
        }
    }

    public final JSONObject decryptPayload(byte[] secret) {
        try {
            // The decrypted bytes are read as UTF-8 JSON and cached in json.
            this.json = new JSONObject(new String(CryptoUtil.decrypt(this.body, secret), StandardCharsets.UTF_8));
            return this.json;
        } catch (Exception ignored) {
            // On any decryption or parse failure, the previously cached json is returned. That
            // value is null if no earlier call succeeded.
            return this.json;
        }
    }

    // Rebuilds a string by walking the table and accumulating the stored deltas.
    private static String decodeString(int offsetKey, int charKey, int lengthKey) {
        // The first byte added is table[42 - offsetKey]. Each later character adds the next byte
        // with no extra constant, and the length is 14 minus lengthKey.
        int index = 42 - offsetKey;
        int value = 46 + charKey;
        byte[] data = table;
        int length = 14 - lengthKey;
        byte[] chars = new byte[length];
        int last = length - 1;
        int pos = 0;
        while (true) {
            chars[pos] = (byte) value;
            int next = pos + 1;
            if (pos == last) {
                return new String(chars, 0).intern();
            }
            value += data[index];
            index++;
            pos = next;
        }
    }
}
