/*
 * Process-wide map from a string key to a banner View; the Hashtable synchronizes each call and
 * throws NullPointerException on a null key or view, and put replaces any view already stored
 * under that key.
 */
package com.elmelia.ads.mediation;

import android.view.View;

import java.util.Hashtable;
import java.util.Map;

/**
 * Static cache of banner views, each stored under a unique key.
 */
public class LVDOBannerPartnerHelper {

    private static Map<String, View> cache = new Hashtable<String, View>();

    public LVDOBannerPartnerHelper() {}

    public static void put(String key, View view) {
        cache.put(key, view);
    }

    public static View remove(String key) {
        return cache.remove(key);
    }

    public static View get(String key) {
        return cache.get(key);
    }

    /**
     * Counts stored views, not distinct partners.
     */
    static int getNumPartners() {
        return cache.size();
    }

    public static void clear() {
        cache.clear();
    }
}
