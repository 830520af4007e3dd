/*
 * Stores recently opened claim ids per history type as one comma-joined string in private
 * preferences. The latest claim moves to the front, and at most twenty ids are kept.
 */
package com.zalrotia.sdk2.common;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Recently opened claims, newest first, kept per history type in the "LVG_HISTORY" preferences.
 */
public class LvgHistory {

    private static final int MAX_SIZE = 20;

    public enum Type { USER_CLAIM_HISTORY }

    /**
     * Moves the claim to the front of the history; a null claim id is not recorded.
     */
    public static void updateHistory(Application application, Integer claimId, Type type) {
        if (claimId == null) return;
        SharedPreferences prefs = application.getSharedPreferences("LVG_HISTORY", Context.MODE_PRIVATE);
        String stored = prefs.getString(type.name(), "");
        // TextUtils.split returns an empty array for the empty default, so the first call starts
        // from an empty list.
        List<String> ids = new ArrayList<>(Arrays.asList(TextUtils.split(stored, ",")));
        // Removing first makes a reopened claim move rather than repeat: "5,3,9" with claim 3
        // becomes "3,5,9". Only the first 20 ids are written back, so the oldest drops off.
        ids.remove(claimId.toString());
        ids.add(0, claimId.toString());
        prefs.edit().putString(type.name(), TextUtils.join(",", ids.subList(0, Math.min(MAX_SIZE, ids.size())))).apply();
    }
}
