/*
 * Represents a custom event. The builder holds a required event name and optional event data, and
 * its build call hands both, with the shared fields, to the constructor. The constructor wraps
 * them in a CustomEventData inside EventProperties and sets that as the payload.
 */
package com.brasario.px.mobile.integrations;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brasario.px.mobile.EventProperties;
import com.brasario.px.mobile.utils.Preconditions;

import java.util.Date;
import java.util.Map;

public final class CustomPayload extends BasePayload {

    CustomPayload(
            @NonNull String messageId,
            @NonNull Date timestamp,
            @NonNull Map<String, Object> context,
            @Nullable String aptrinsicId,
            @NonNull String visitorId,
            @NonNull String sessionId,
            @NonNull String eventName,
            @Nullable Map<String, Object> eventData,
            boolean autoTracked) {
        super(BasePayload.EventType.CUSTOM, messageId, timestamp, context, aptrinsicId, visitorId, sessionId, autoTracked);
        // The data object is created only on first need, so a name alone, data alone or both
        // produce a payload; with neither, no payload key is set.
        EventProperties.CustomEventData customEventData = null;
        if (!Preconditions.isNullOrEmpty(eventName)) {
            customEventData = new EventProperties.CustomEventData();
            customEventData.setName(eventName);
        }

        if (!Preconditions.isNullOrEmpty(eventData)) {
            if (null == customEventData) {
                customEventData = new EventProperties.CustomEventData();
            }
            customEventData.setProperties(eventData);
        }

        if (null != customEventData) {
            EventProperties properties = new EventProperties();
            properties.setCustomEventData(customEventData);
            this.setPayload(properties);
        }
    }

    @Override
    public final String toString() {
        // Reads the name back out of the stored payload, and prints null when no payload was set.
        return "CustomPayload{" +
                "event=\"" +
                (null == getPayload() ? null : getPayload().getValueMap("customEventData" , EventProperties.CustomEventData.class).getString("name")) +
                "\"}";
    }

    public static final class CustomPayloadBuilder extends BasePayload.PayloadBuilder {
        private String eventName;
        /**
         * Public and optional; a null or empty map adds no properties to the event.
         */
        public Map<String, Object> eventData;

        public CustomPayloadBuilder(String eventName) {
            // The name is checked when the builder is created, so an empty name fails before any
            // event fields are gathered.
            this.eventName = Preconditions.assertNotNullOrEmpty(eventName, "event");
        }

        @Override
        public final BasePayload build(
                @NonNull String messageId,
                @NonNull Date timestamp,
                @NonNull Map context,
                String aptrinsicId,
                @NonNull String visitorId,
                @NonNull String sessionId,
                boolean autoTracked) {
            // Checked again at build time as a second guard on the stored name.
            Preconditions.assertNotNullOrEmpty(this.eventName, "event");
            return new CustomPayload(messageId,
                    timestamp,
                    context,
                    aptrinsicId,
                    visitorId,
                    sessionId,
                    this.eventName,
                    eventData,
                    autoTracked);
        }

        @Override
        public BasePayload.PayloadBuilder self() {
            return this;
        }
    }
}
