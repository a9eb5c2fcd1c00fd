/*
 * Stand-in for Google Analytics v3's MapBuilder, which no registry serves: builds the parameter
 * map of an event hit for the EasyTracker stand-in.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

    private final Map<String, String> mHit = new HashMap<>();

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder builder = new MapBuilder();
        builder.mHit.put("category", category);
        builder.mHit.put("action", action);
        builder.mHit.put("label", label);
        builder.mHit.put("value", value == null ? null : value.toString());
        return builder;
    }

    public Map<String, String> build() {
        return new HashMap<>(mHit);
    }
}
