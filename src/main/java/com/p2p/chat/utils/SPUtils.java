/*
 * Stores string settings in the private SharedPreferences file chat_room_sdk; put and get cast the
 * value and the default to String, so any other type throws ClassCastException.
 */
package com.p2p.chat.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SPUtils {

    private static final String FILE_NAME = "chat_room_sdk";

    public static void put(Context context, String key, Object value) {
        // apply writes to disk later, but a get that follows sees the new value at once.
        getPreferences(context).edit().putString(key, (String) value).apply();
    }

    public static Object get(Context context, String key, Object defaultValue) {
        return getPreferences(context).getString(key, (String) defaultValue);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }
}
