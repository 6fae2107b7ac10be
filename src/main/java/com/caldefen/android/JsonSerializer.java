package com.caldefen.android;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.LongSerializationPolicy;
import com.google.gson.internal.Excluder;

import java.util.ArrayList;
import java.util.HashMap;

public final class JsonSerializer {

    private static final Gson gson = new Gson(Excluder.DEFAULT, FieldNamingPolicy.IDENTITY, new HashMap(),
            false, false, false, true, true, false, false,
            LongSerializationPolicy.DEFAULT, null, 2, 2,
            new ArrayList<>(), new ArrayList<>(), new ArrayList<>());

    /**
     * Serialize an object to JSON.
     *
     * @param obj the object to serialize
     * @return JSON string
     */
    public static String toJson(Object obj) {
        return gson.toJson(obj);
    }
}
