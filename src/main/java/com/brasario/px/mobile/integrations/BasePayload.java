/*
 * Builds the common part of every tracked event as a property map. The constructor writes the
 * channel, type, ids, formatted timestamp and context. Subclasses then add their own data under
 * the "payload" key through setPayload. Each subclass pairs with a PayloadBuilder whose build
 * method receives the shared fields as arguments and returns the finished payload. The self method
 * gives subclass builders a fluent return type.
 */
package com.brasario.px.mobile.integrations;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brasario.px.mobile.EventProperties;
import com.brasario.px.mobile.PropertyMap;
import com.brasario.px.mobile.utils.DateFormatter;
import com.brasario.px.mobile.utils.Preconditions;

import java.util.Date;
import java.util.Map;

public abstract class BasePayload extends PropertyMap {

    /**
     * The generic B lets markAutoTracked return the concrete builder type through self, so calls
     * can chain on subclass builders.
     */
    public abstract static class PayloadBuilder<P extends BasePayload, B extends PayloadBuilder> {
        public boolean autoTracked = false;

        PayloadBuilder() {
        }

        public abstract B self();

        @NonNull
        public final B markAutoTracked() {
            this.autoTracked = true;
            return self();
        }

        public String messageId;
        public Date timestamp;
        public Map<String, Object> context;
        public String aptrinsicId;
        public String visitorId;
        public String sessionId;

        /**
         * The custom, identify and screen builders check their own required data here and throw
         * before constructing when it is missing.
         */
        public abstract P build(
                @NonNull String messageId,
                @NonNull Date timestamp,
                @NonNull Map<String, Object> context,
                @Nullable String brasarioId,
                @NonNull String visitorId,
                @NonNull String sessionId,
                boolean autoTracked);
    }

    BasePayload(
            @NonNull EventType type,
            @NonNull String messageId,
            @NonNull Date timestamp,
            @NonNull Map<String, Object> context,
            @Nullable String aptrinsicId,
            @NonNull String visitorId,
            @NonNull String sessionId,
            boolean autoTracked) {
        this.put("channel", Channel.mobile);
        this.put("type", type);
        this.put("messageId", messageId);
        // The Date is stored as the string produced by DateFormatter, not as a Date object.
        this.put("eventTimestamp", DateFormatter.format(timestamp));
        this.put("context", context);
        // A null or empty aptrinsicId leaves the key out entirely rather than storing an empty
        // value.
        if(!Preconditions.isNullOrEmpty(aptrinsicId)) {
            this.put("aptrinsicId", aptrinsicId);
        }
        this.put("visitorId", visitorId);
        this.put("sessionId", sessionId);

        // The flag is written only when true, so an absent key means the event was not
        // auto-tracked.
        if(autoTracked)
            this.put("autoTracked" , true);
    }

    protected BasePayload(Map<String, Object> inner) {
        super(inner);
    }

    /**
     * Routes through PropertyMap.putValue but returns BasePayload, so the putValue override below
     * keeps chaining typed to this class.
     */
    private BasePayload setValue(String key, Object value) {
        super.putValue(key, value);
        return this;
    }

    @NonNull
    public final BasePayload.EventType getType() {
        return getEnum(EventType.class, "type");
    }

    protected final BasePayload setPayload(EventProperties properties) {
        // Passing null clears any earlier payload instead of storing a null value under the key.
        if(null == properties) {
            this.remove("payload");
        } else {
            setValue("payload" , properties);
        }

        return this;
    }

    public final EventProperties getPayload() {
        return getValueMap("payload" , EventProperties.class);
    }

    @Override
    public PropertyMap putValue(String key, Object value) {
        return setValue(key , value);
    }

    public enum EventType {
        IDENTIFY, SCREEN, CLICK, CUSTOM,

        // Lifecycle events
        SESSION_INITIALIZED, APP_INSTALLED, APP_OPENED, APP_BACKGROUNDED, APP_UPDATED, APP_UNINSTALLED, APP_CRASHED
    }

    public enum Channel {
        browser, mobile, server
    }
}
