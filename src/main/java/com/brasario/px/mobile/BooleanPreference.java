/*
 * Wraps one boolean key in SharedPreferences and serves it as the screen-event toggle.
 */
package com.brasario.px.mobile;

import android.content.SharedPreferences;

/**
 * A stored flag that is true until it is set otherwise.
 */
final class BooleanPreference implements ScreenEventToggle {
    private final SharedPreferences preferences;
    private final String key;

    BooleanPreference(SharedPreferences preferences, String key) {
        this.preferences = preferences;
        this.key = key;
    }

    boolean get() {
        // A key that was never written reads as true.
        return preferences.getBoolean(key, true);
    }

    void set(boolean value) {
        // apply makes the value readable at once and writes it to disk in the background.
        preferences.edit().putBoolean(key, value).apply();
    }

    @Override
    public boolean isEnabled() {
        return get();
    }
}
