/*
 * Stores the phone, token and user id as strings in one private preferences file named by
 * Constant; each getter returns an empty string when nothing is stored.
 */
package com.welrator.yixing.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.welrator.yixing.constant.Constant;

/**
 * The logged-in user's phone, token and id.
 */
public class SharedUtils {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(Constant.SHARE_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static void setPhone(Context context, String phone) {
        // apply writes to disk in the background, but the in-memory value changes at once, so a
        // read right after sees it.
        prefs(context).edit().putString("phone", phone).apply();
    }

    public static String getPhone(Context context) {
        return prefs(context).getString("phone", "");
    }

    public static void setToken(Context context, String token) {
        prefs(context).edit().putString("token", token).apply();
    }

    public static String getToken(Context context) {
        return prefs(context).getString("token", "");
    }

    public static void setUserId(Context context, String userId) {
        prefs(context).edit().putString("userId", userId).apply();
    }

    public static String getUserId(Context context) {
        return prefs(context).getString("userId", "");
    }

    public static void clearData(Context context) {
        // Removes every key in the file, not only these three.
        prefs(context).edit().clear().apply();
    }
}
