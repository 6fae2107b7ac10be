/*
 * Puts six event fields into an inner JSONObject and nests that object under one decoded key of an
 * EventJson container, which create returns.
 */
package com.caldefen.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventJson extends JSONObject {

    /**
     * Private, so instances come only from create.
     */
    private EventJson() {}

    public static EventJson create(String deviceID, String deviceModel, String deviceOS, String eventCode, int scanCount) throws JSONException {

        JSONObject root = new JSONObject();
        root.put(decode(seed & 5, -encodedData[31], encodedData[18]),deviceID);
        root.put(decode(encodedData[18], encodedData[18] | 0x1b, -encodedData[13]), deviceModel);
        root.put(decode(-encodedData[13], encodedData[18], encodedData[18]), deviceOS);
        root.put(decode(seed & 5, -encodedData[40], -encodedData[40] + 4), eventCode);
        // Stamps the event with the epoch milliseconds at the moment create runs, not at the time
        // the event happened.
        root.put(decode(-encodedData[46], encodedData[15], -encodedData[50]), System.currentTimeMillis());
        root.put(decode(-encodedData[34], seed & 0x5f, encodedData[10]), scanCount);

        EventJson container = new EventJson();
        container.put(decode(-encodedData[8], -encodedData[43], encodedData[18]),root);

        return container;

    }
    private static final byte[] encodedData = {
            16,-2,93,37,-26,-11,18,-33,-9,-18,2,-30,-6,-14,-18,38
            ,-36,-29,0,-26,-11,6,-24,-23,-9,-14,4,-24,-22,37,-38,-15
            ,-26,-11,-7,-8,-5,-9,-30,0,-17,-10,-12,-28,2,-5,-13,6
            ,-32,-15,-3,-25,-12,8,-23,-14
    };
    /**
     * Keys derived from it: seed & 5 = 1 and seed & 0x5f = 19.
     */
    private static int seed = 179;

    // Decodes an obfuscated string from encodedData.
    private static String decode(int lengthKey,int offsetKey,int startKey){
        // The length is lengthKey + 2 and the first byte is startKey + 97. pos is
        // post-incremented, so the first entry read is offsetKey + 4, and each next byte subtracts
        // data[pos] + 11.
        int value=startKey+97,pos=offsetKey+4;
        byte[] chars=new byte[lengthKey+2],data=encodedData;
        int i=0;
        for(;;){chars[i++]=(byte)value;if(i==chars.length)break;value=value-data[pos++]-11;}
        return new String(chars,0).intern();
    }
}
