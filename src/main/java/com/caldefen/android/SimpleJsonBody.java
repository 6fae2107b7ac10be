/*
 * Serializes three public string fields into JSON object text under decoded keys.
 */
package com.caldefen.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class SimpleJsonBody {

    public String name;
    public String value;
    public String hash;

    public SimpleJsonBody() {}

    /**
     * A JSONException is printed and swallowed, so later keys can be missing from the output. Null
     * fields are left out because putting a null value removes the key.
     */
    public final String toJsonString() {

        JSONObject root = new JSONObject();

        try {
            root.put(decode(-encodedData[18], encodedData[4], encodedData[4] - 4).intern(), name);
            root.put(decode(-encodedData[18], -encodedData[18], -encodedData[18] | 0xc).intern(), value);
            root.put(decode(encodedData[18] + 1, encodedData[18] + 1, -encodedData[8]).intern(), hash);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return root.toString();
    }

    private static final byte[] encodedData = {30,-11,68,-104,4,14,-19,10
            ,-6,19,-10,8,-12,10,-6,19,-10,19,-1,2,-4
            ,-1,-7,14,-18,11,-4
            };

    // Decodes an obfuscated string from encodedData.
    private static String decode(int startKey,int lengthKey,int offsetKey){
        // The first byte is 101 - 2 * startKey and the length is lengthKey + 7. pos starts at 16 -
        // offsetKey and is pre-incremented, and each step adds data[pos] - 1. Callers intern the
        // result.
        int value=101-startKey*2,pos=16-offsetKey,i=0;
        byte[] chars=new byte[lengthKey+7],data=encodedData;
        for(;;){chars[i++]=(byte)value;if(i==chars.length)break;value=value+data[++pos]-1;}
        return new String(chars,0);
    }
}
