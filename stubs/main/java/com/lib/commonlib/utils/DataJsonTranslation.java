package com.lib.commonlib.utils;

import com.google.gson.Gson;

/**
 * Stand-in for the voice library's JSON helper (com.lib.commonlib, outside code that no registry
 * serves): an object's fields as JSON, through Gson.
 */
public class DataJsonTranslation {
    private static final Gson GSON = new Gson();

    public static String objectToJson(Object object) {
        return GSON.toJson(object);
    }
}
