/*
 * Wraps the settings JSON as a PropertyMap and exposes its sections through typed views built with
 * getSection. Each view wraps the nested map in place. A missing section yields a detached empty
 * map, so its getters return their defaults. Store caches the parsed document for one tag and
 * reads it from preferences again until a read succeeds.
 */
package com.brasario.px.mobile;

import android.app.Application;
import android.content.SharedPreferences;

import com.brasario.px.mobile.utils.Preconditions;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The remote settings document:
 * {"client":{"refreshInterval":s,"refreshRetry":s},"connection":{"proxyOverride":url},
 * "session":{"timeout":s,"persistence":bool},"flush":{"batchSize":n,"interval":s,"sessionMaxAutoFlush":n},
 * "tracking":{"enabled":bool,"autoTrack":{"enabled":bool,"app":bool,"screen":bool}}}
 */
class Settings extends PropertyMap {
    Settings(Map<String, Object> map) {
        super(map);
    }

    /**
     * A fresh download, stamped with the time it arrived, which getExpiryTime reads.
     */
    static Settings fromMap(Map<String, Object> map) {
        // The given map is copied first, so adding the timestamp does not change the caller's map.
        Settings settings = new Settings(new LinkedHashMap<>(map));
        settings.put("timestamp", System.currentTimeMillis());
        return settings;
    }

    /**
     * The named section, or an empty one when it is absent.
     */
    @SuppressWarnings("unchecked")
    static PropertyMap getSection(Map<String, Object> map, String name) {
        Object section = map.get(name);
        return section instanceof Map ? new PropertyMap((Map<String, Object>) section) : new PropertyMap();
    }

    Tracking tracking() {
        return new Tracking(getSection(this, "tracking"));
    }

    static final class Tracking extends PropertyMap {
        Tracking(Map<String, Object> map) {
            super(map);
        }

        boolean isEnabled() {
            // Tracking is on unless the document says otherwise, including when the section is
            // missing.
            return getBoolean("enabled", true);
        }

        AutoTrack autoTrack() {
            return new AutoTrack(getSection(this, "autoTrack"));
        }
    }

    static final class AutoTrack extends PropertyMap {
        AutoTrack(Map<String, Object> map) {
            super(map);
        }

        boolean isEnabled() {
            return getBoolean("enabled", true);
        }

        boolean isScreenTrackingEnabled() {
            // Both flags default to true. For example, {"enabled":false,"screen":true} gives
            // false, and an empty autoTrack section gives true.
            return isEnabled() && getBoolean("screen", true);
        }
    }

    /**
     * The settings last downloaded for a client tag, in memory and in its preferences.
     */
    static final class Store {
        Settings value;
        final PayloadSerializer serializer;
        final SharedPreferences preferences;
        /**
         * The preference key under which the settings JSON is stored.
         */
        final String key = "settings";

        Store(Application application, PayloadSerializer serializer, String tag) {
            this.serializer = serializer;
            this.preferences = Preconditions.getPreferences(application, tag);
        }

        Settings get() {
            // Preferences are read only while nothing is cached. A parse failure returns null
            // without caching, so the next call tries again.
            if (value == null) {
                String json = preferences.getString(key, null);
                if (json != null) {
                    try {
                        value = new Settings(serializer.fromJson(json));
                    } catch (IOException e) {
                        return null;
                    }
                }
            }
            return value;
        }
    }
}
