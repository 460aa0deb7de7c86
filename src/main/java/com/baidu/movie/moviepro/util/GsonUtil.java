package com.baidu.movie.moviepro.util;

import com.google.gson.Gson;

/**
 * JSON to and from objects through one shared Gson.
 */
public class GsonUtil {

    private static final Gson GSON = new Gson();

    /**
     * Throws JsonSyntaxException when json does not fit the class.
     */
    public static <T> T fromJson(String json, Class<T> cls) {
        return GSON.fromJson(json, cls);
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}
