/*
 * Parses JSON text holding two arrays under decoded keys and copies their elements as strings into
 * the public keys and values lists. toString prints both lists between decoded text and a closing
 * brace instead of the JSON content.
 */
package com.caldefen.android;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ListResponseJson extends JSONObject {


    /**
     * Raw lists that stay null on an instance made with the no-arg constructor; toString then
     * prints them as null.
     */
    public List keys;
    public List values;

    public ListResponseJson() {}

    /**
     * Throws JSONException when the text is not a JSON object.
     */
    private ListResponseJson(String jsonString) throws JSONException {
        super(jsonString);
    }

    public static ListResponseJson parse(String jsonString) throws JSONException {

        ListResponseJson root = new ListResponseJson(jsonString);

        // getJSONArray throws JSONException when the key is missing or its value is not an array,
        // so both arrays are required.
        JSONArray keysArray = root.getJSONArray(decode(
                75, encodedData[18] - 1, encodedData[10]
        ).intern());
        JSONArray valuesArray = root.getJSONArray(decode(
                54, encodedData[18] - 1, encodedData[18] - 1
        ).intern());

        List<String> keys = new ArrayList<String>();
        List<String> values = new ArrayList<String>();

        int kLen = keysArray.length();
        for (int i = 0; i < kLen; i++) {
            Object ko = keysArray.get(i);
            // Each element becomes its toString form; a JSON null element arrives as
            // JSONObject.NULL and is stored as the text null.
            keys.add(ko.toString());
        }

        int vLen = valuesArray.length();
        for (int i = 0; i < vLen; i++) {
            Object vo = valuesArray.get(i);
            values.add(vo.toString());
        }

        root.keys = keys;
        root.values = values;

        return root;
    }
    @Override
    public final String toString() {
        return decode(
                encodedData[21] - 1, encodedData[21] - 1, -encodedData[11]
        )
                .intern() + keys + decode(
                encodedData[18] - 1, encodedData[40], encodedData[40] | 0x10
        )
                .intern() + values + "}";
    }
    private static final byte[] encodedData = {
            120,-105,43,-90,45,-7,-4,-10,-7,-13,8,-50,46,-26,-3,6
            ,-1,-16,1,-6,-39,24,5,-4,2,-9,-20,-4,6,-20
            ,2,-8,5,-4,-60,-17,61,5,-16,-3,3,-4,-8,5
            ,-4,-60,-20,-4,6,-20,2,-8,5,-4,5,-16,-3,3
            ,-4,-8,5,-4
    };

    // Decodes an obfuscated string from encodedData.
    private static String decode(int startKey,int lengthKey,int offsetKey){
        // The length is lengthKey + 9 and the first byte is startKey + 44. pos starts at 53 -
        // offsetKey and is pre-incremented, and each step adds encodedData[pos] + 5. The result is
        // not interned here, so callers intern it.
        byte[] chars = new byte[lengthKey+9];
        int value=startKey+44,pos=53-offsetKey,i=0;
        for(;;){chars[i++]=(byte)value;if(i==chars.length)break;value=value+encodedData[++pos]+5;}
        return new String(chars,0);
    }

}
