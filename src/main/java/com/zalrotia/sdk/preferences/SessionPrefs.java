/*
 * Stores the session as JSON through the shared Gson of BaseModel, opening the preferences again
 * on each call.
 */
package com.zalrotia.sdk.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalrotia.sdk.LvgApplication;

import restmodule.models.BaseModel;
import restmodule.models.Session;

/**
 * The login session of the current user, kept as JSON in the "SESSION_PREFS" file.
 */
public class SessionPrefs {

    private static final String KEY_SESSION = "session";

    /** Null when nobody is logged in. */
    public static Session getSession() {
        String json = prefs().getString(KEY_SESSION, null);
        // A missing key gives null; otherwise the JSON is parsed back into a Session.
        return json == null ? null : BaseModel.getGson().fromJson(json, Session.class);
    }

    public static void setSession(Session session) {
        prefs().edit().putString(KEY_SESSION, BaseModel.getGson().toJson(session)).apply();
    }

    public static void clear() {
        // Removing the key makes getSession return null again.
        prefs().edit().remove(KEY_SESSION).apply();
    }

    private static SharedPreferences prefs() {
        return LvgApplication.getContext().getSharedPreferences("SESSION_PREFS", Context.MODE_PRIVATE);
    }
}
