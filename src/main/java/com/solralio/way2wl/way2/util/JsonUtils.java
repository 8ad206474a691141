package com.solralio.way2wl.way2.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON conversion of the app's models; only fields marked with @Expose are read and written.
 */
public final class JsonUtils {
    private static final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    private JsonUtils() {
    }

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    /**
     * @throws com.google.gson.JsonSyntaxException when json is not valid JSON for classOfT.
     */
    public static <T> T fromJson(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }

    /**
     * Gives defaultValue when json is not valid JSON for classOfT or holds nothing.
     */
    public static <T> T fromJson(String json, Class<T> classOfT, T defaultValue) {
        try {
            T result = gson.fromJson(json, classOfT);
            // Gson gives null for an empty string or the literal null, and that also falls back to
            // defaultValue.
            return result == null ? defaultValue : result;
        } catch (JsonParseException e) {
            return defaultValue;
        }
    }

    /**
     * Reads a JSON array into a list that can be added to.
     *
     * @throws com.google.gson.JsonSyntaxException when json is not a valid array of classOfT.
     */
    public static <T> List<T> arrayFromJson(String json, Class<T> classOfT) {
        // The parameterized type makes each element an instance of classOfT; with a raw List type,
        // Gson would fill the list with maps.
        return gson.fromJson(json, TypeToken.getParameterized(ArrayList.class, classOfT).getType());
    }
}
