/*
 * Builds the screen part of a SCREEN event through chained putX calls, under the keys screenName,
 * screenClass, intentAction, intentData and properties.
 */
package com.brasario.px.mobile;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a SCREEN event tells of the screen: its name, class, intent and properties.
 */
public class ScreenEventData extends PropertyMap {
    public ScreenEventData(String screenName) {
        put("screenName", screenName);
    }

    /**
     * This constructor lets getValueMap and createInstance view an existing map as screen data.
     */
    ScreenEventData(Map<String, Object> properties) {
        super(properties);
    }

    public String screenName() {
        return getString("screenName");
    }

    public String screenClass() {
        return getString("screenClass");
    }

    public ScreenEventData putScreenClass(String screenClass) {
        put("screenClass", screenClass);
        return this;
    }

    public ScreenEventData putIntentAction(String action) {
        put("intentAction", action);
        return this;
    }

    public ScreenEventData putIntentData(String data) {
        put("intentData", data);
        return this;
    }

    public ScreenEventData putProperties(Map<String, Object> properties) {
        if (properties != null) {
            // Stores an unmodifiable snapshot, so later changes to the caller's map do not show. A
            // null argument leaves any earlier properties in place.
            put("properties", Collections.unmodifiableMap(new LinkedHashMap<>(properties)));
        }
        return this;
    }
}
