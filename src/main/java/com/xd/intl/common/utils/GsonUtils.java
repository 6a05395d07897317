/*
 * Converts objects to and from JSON with one shared Gson instance; parse failures are logged and
 * turned into null.
 */
package com.xd.intl.common.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class GsonUtils {
    private static final Gson GSON = new Gson();

    public static String obj2Json(Object obj) {
        // A null object gives the text "null", which is Gson's default.
        return GSON.toJson(obj);
    }

    /** null for an empty or unreadable text */
    public static <T> T json2Obj(String json, Class<T> clazz) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return GSON.fromJson(json, clazz);
        } catch (JsonParseException e) {
            TDSLogger.e("json2Obj error: " + e.getMessage());
            return null;
        }
    }
}
