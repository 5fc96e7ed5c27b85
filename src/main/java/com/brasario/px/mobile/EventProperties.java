/*
 * Fluent builder of event attributes over PropertyMap. Every setter goes through setValue into
 * PropertyMap.putValue. Account, user and custom data are copied into unmodifiable
 * insertion-ordered maps, so later edits to the source objects do not change the stored value.
 * Overriding putValue keeps callers of the base type on the same path.
 */
package com.brasario.px.mobile;

import com.brasario.px.mobile.utils.Preconditions;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class EventProperties extends PropertyMap {

    public EventProperties() { }

    EventProperties(Map<String, Object> properties) { super(properties); }

    /**
     * The build number is stored as a string, so 42 becomes "42".
     */
    public final EventProperties setPreviousBuild(int version) {
        return this.setValue("previousBuild", String.valueOf(version));
    }

    public final EventProperties setAccount(Account account) {
        Preconditions.checkNotNull(account, "account");
        // The copy is shallow: nested values inside the account are shared, not cloned.
        return this.setValue("account", Collections.unmodifiableMap(new LinkedHashMap<>(account)));
    }

    public final EventProperties setUser(User user) {
        Preconditions.checkNotNull(user, "user");
        return this.setValue("user", Collections.unmodifiableMap(new LinkedHashMap<>(user)));
    }

    public final EventProperties setCustomEventData(CustomEventData customEventData) {
        Preconditions.checkNotNull(customEventData, "customEventData");
        return this.setValue("customEventData", Collections.unmodifiableMap(new LinkedHashMap<>(customEventData)));
    }

    public final EventProperties setPreviousVersion(String version) {
        return this.setValue("previousVersion", version);
    }

    /**
     * Calls super.putValue rather than putValue, because the override below delegates here and the
     * pair would otherwise recurse without end.
     */
    public final EventProperties setValue(String key, Object value) {
        super.putValue(key, value);
        return this;
    }

    @Override
    public PropertyMap putValue(String key, Object value) {
        return this.setValue(key, value);
    }

    /**
     * Nested custom data holds a name plus a read-only copy of caller properties, with the same
     * setValue and putValue pairing as the outer class.
     */
    public static class CustomEventData extends PropertyMap {
        public CustomEventData() {

        }

        CustomEventData(Map<String, Object> properties) {
            super(properties);
        }

        private CustomEventData setValue(String key, Object value) {
            super.putValue(key, value);
            return this;
        }

        public final CustomEventData setName(String name) {
            return this.setValue("name", name);
        }

        public final CustomEventData setProperties(Map<String, Object> properties) {
            Preconditions.checkNotNull(properties, "properties");
            // The copy keeps the caller's iteration order and cannot be modified through the
            // stored value.
            return this.setValue("properties", Collections.unmodifiableMap(new LinkedHashMap<String,Object>(properties)));
        }

        @Override
        public PropertyMap putValue(String key, Object value) {
            return this.setValue(key, value);
        }
    }
}
