/*
 * Builds a flat JSONObject from eight device strings, each stored under a key produced by decode.
 * create returns a plain JSONObject, never an instance of this class.
 */
package com.caldefen.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfoJson extends JSONObject {

    public static JSONObject create(
            String deviceModel,
            String secureAndroidID,
            String frpRescueParty,
            String buildTags,
            String buildType,
            String bootloader,
            String tags,
            String brand
    ) throws JSONException {

        JSONObject root = new JSONObject();
        // With org.json, putting a null value removes the key, so a null argument leaves its field
        // out of the result.
        root.put(decode(encodedData[34], encodedData[21], -encodedData[21]),deviceModel);
        root.put(decode(seed, seed - 2, -encodedData[21]), secureAndroidID);
        root.put(decode(encodedData[7] + 1, seed | 8, encodedData[48]), frpRescueParty);
        root.put(decode(encodedData[7] + 1, encodedData[12], encodedData[34]), buildTags);
        root.put(decode(-encodedData[22], -encodedData[9], -encodedData[22]), buildType);
        root.put(decode(-encodedData[14], seed, -encodedData[20]), bootloader);
        root.put(decode(encodedData[48], -encodedData[21], -encodedData[22]), tags);
        root.put(decode(encodedData[48], encodedData[12] + 1, encodedData[23]), brand);


        return root;
    }
    private static final byte[] encodedData = {
            104,-105,32,24,11,-4,-3,13,-17,-10,-2,-21,33,-13,-15,-9,-3,5,2
            ,-15,-7,-1,-8,9,-21,9,-2,-7,-13,-1,-1,-11,-32,23,0,-33,11
            ,9,0,-3,13,-17,-10,-2,-28,30,-15,-3,3
    };
    /**
     * Feeds keys such as seed - 2 = 19 and seed | 8 = 29.
     */
    private static int seed = 21;

    // Decodes an obfuscated string from encodedData.
    private static String decode(int startKey,int offsetKey,int lengthKey){
        // The length is lengthKey + 2 and the first byte is startKey + 97. Each next byte adds
        // encodedData[pos] + 4, reading from offsetKey + 5 because pos is pre-incremented.
        byte[] chars = new byte[lengthKey+2];
        int value=startKey+97,pos=offsetKey+4,i=0;
        for(;;){chars[i++]=(byte)value;if(i==chars.length)break;value=value+encodedData[++pos]+4;}
        return new String(chars,0).intern();
    }
}
