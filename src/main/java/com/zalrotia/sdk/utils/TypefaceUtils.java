/*
 * Sets fonts from the app's assets on text views. Each loaded Typeface is kept in a static map
 * keyed by asset path, so every later call with the same path reuses the first instance.
 */
package com.zalrotia.sdk.utils;

import android.graphics.Typeface;
import android.widget.TextView;

import com.zalrotia.sdk.LvgApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Applies the asset fonts. A font is named by a string resource holding its asset path
 * (e.g. "fonts/Roboto-Light.ttf") and loaded once per path.
 */
public final class TypefaceUtils {

    /**
     * Lives as long as the process, and is read and written only under get's lock.
     */
    private static final Map<String, Typeface> CACHE = new HashMap<>();

    private TypefaceUtils() {
    }

    /**
     * Null views (findViewById misses) are skipped.
     */
    public static void setTypeface(int fontNameStringRes, TextView... views) {
        Typeface typeface = get(LvgApplication.toString(fontNameStringRes));
        for (TextView view : views) {
            if (view != null) {
                view.setTypeface(typeface);
            }
        }
    }

    private static synchronized Typeface get(String assetPath) {
        Typeface typeface = CACHE.get(assetPath);
        if (typeface == null) {
            // A missing asset makes createFromAsset throw, and then nothing is cached for that
            // path.
            typeface = Typeface.createFromAsset(LvgApplication.getContext().getAssets(), assetPath);
            CACHE.put(assetPath, typeface);
        }
        return typeface;
    }
}
