package com.caldefen.android;

import android.util.Base64;

import com.caldefen.android.vguard.VGException;

import java.security.SecureRandom;

public class CryptoUtil {

    private CryptoUtil() {
    }

    public static byte[] base64Decode(byte[] data) {
        byte[] decoded = new byte[0];
        try {
            decoded = android.util.Base64.decode(data, Base64.DEFAULT);
        }
        catch(Exception ignored) {
        }
        return decoded;
    }

    public static String base64Encode(byte[] in) {
        String encoded = "";
        try {
            byte enc[]=android.util.Base64.encode(in, Base64.DEFAULT);
            encoded = new String(enc).trim().intern();
        } catch (Exception e) {}

        return encoded;
    }

    public static byte[] encrypt(byte[] data, byte[] key) throws VGException {
        byte[] res = new byte[0];
        if ((data != null) && (key != null)) {
            byte[] iv = new byte[16];
            try {
                res = AesCipher.encrypt(data, key, iv);
            } catch (Exception e) {
                if (e instanceof VGException) throw (VGException) e;
                else
                    throw new VGException(decodeString(headerBytes[5]-1,headerBytes[5]-1,headerBytes[5]-1).intern(), e.getCause());
            }
        }
        return res;
    }

    private static byte[] generateIv() {
        byte[] iv = new byte[16];
        try {
            DeviceFingerprint.warmUp();
            new SecureRandom().nextBytes(iv);
        } catch (Exception ignored) {}
        return iv;

    }

    public static byte[] decrypt(byte[] data, byte[] key) throws VGException {
        try {
            byte iv[] = new byte[16];
            byte cipherText[] = new byte[data.length - 16];
            System.arraycopy(data, 0, iv, 0, 16);
            System.arraycopy(data, 16, cipherText, 0, cipherText.length);
            return AesCipher.decrypt(cipherText, key, iv);
        } catch (Exception e) {
            if (e instanceof VGException) throw (VGException) e;
            else
                throw new VGException(decodeString(headerBytes[5]-1,headerBytes[5]-1,headerBytes[5]-1).intern(), e.getCause());
        }
    }

    public static byte[] encryptWithRandomIv(byte[] data, byte[] key) throws VGException {
        try {
            byte[] iv = generateIv();
            byte[] encryptedData = AesCipher.encrypt(data, key, iv);
            byte result[] = new byte[encryptedData.length + 16];
            System.arraycopy(iv, 0, result, 0, 16);
            System.arraycopy(encryptedData, 0, result, 16, encryptedData.length);
            return result;
        } catch (Exception e) {
            if (e instanceof VGException) throw (VGException) e;
            else
                throw new VGException(decodeString(headerBytes[5]-1,headerBytes[5],headerBytes[5]-1).intern(), e.getCause());
        }
    }

    private static final byte[] headerBytes =new byte[]{104,-72,81,37,3,1,-2,-4,3,1,-2,-3};

    // Decodes an obfuscated error code from the header table.
    private static String decodeString(int seed, int strideA, int strideB) {
        int stride = strideA * 4 + 4;
        int start = strideB * 2 + 50;
        int length = 5 - seed * 2;

        byte[] result = new byte[length];
        int index = 0;

        int last;
        for(last = length - 1; true; ++stride) {
            result[index] = (byte)start;
            if (index == last) {
                break;
            }

            start = start - headerBytes[stride] + 1;
            ++index;
        }

        return new String(result, 0);
    }
}
