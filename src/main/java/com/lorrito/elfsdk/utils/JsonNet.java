package com.lorrito.elfsdk.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

/**
 * JSON of the SDK: only @Expose fields of its models; numbers in untyped values stay Long when
 * whole (ids such as log_id).
 */
public class JsonNet {
    private static final Gson gson = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .create();

    public static String Serialize(Object obj) {
        return gson.toJson(obj);
    }

    /** Null for empty text (a missing cache file). */
    public static <T> T Deserialize(String json, Class<T> type) {
        if (json == null || json.isEmpty()) return null;
        return gson.fromJson(json, type);
    }

    public static <T> T deepCopy(T src, Class<T> type) {
        return Deserialize(Serialize(src), type);
    }
}
