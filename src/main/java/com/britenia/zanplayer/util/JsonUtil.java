/*
 * Thin static wrappers around one shared Gson instance; the Type overloads handle generic types,
 * such as lists, that a Class cannot express.
 */
package com.britenia.zanplayer.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class JsonUtil {
    private static final Gson GSON = new Gson();

    public static <T> T fromJson(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public static <T> T fromJson(String json, Type type) {
        return GSON.fromJson(json, type);
    }

    public static String toJson(Object src, Type type) {
        return GSON.toJson(src, type);
    }
}
