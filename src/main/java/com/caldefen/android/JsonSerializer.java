package com.caldefen.android;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class JsonSerializer {

    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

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
