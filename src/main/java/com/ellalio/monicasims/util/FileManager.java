package com.ellalio.monicasims.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Keeps objects as Gson JSON in SharedPreferences, one preference file per prefName.
 */
public class FileManager {
    private static final Gson gson = new Gson();

    /**
     * typeOfValue may be null, in which case the value's own class is written.
     */
    public static void saveObjectPref(Context ctx, String prefName, String key, Object value, Type typeOfValue) {
        String json = typeOfValue != null ? gson.toJson(value, typeOfValue) : gson.toJson(value);
        getPrefs(ctx, prefName).edit().putString(key, json).apply();
    }

    /**
     * Returns the stored object, or fallback when nothing is stored under key.
     */
    public static Object readObjectPref(Context ctx, String prefName, String key, Class<?> type, Object fallback) {
        String json = getPrefs(ctx, prefName).getString(key, null);
        if (json == null) {
            return fallback;
        }
        return gson.fromJson(json, type);
    }

    public static void removeObjectPref(Context ctx, String prefName, String key) {
        getPrefs(ctx, prefName).edit().remove(key).apply();
    }

    private static SharedPreferences getPrefs(Context ctx, String prefName) {
        return ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }
}
