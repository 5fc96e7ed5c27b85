/*
 * Represents a screen view event. The builder requires ScreenEventData with a screen name, and the
 * constructor stores that data under the screenEventData entry of the event payload.
 */
package com.brasario.px.mobile.integrations;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brasario.px.mobile.EventProperties;
import com.brasario.px.mobile.ScreenEventData;
import com.brasario.px.mobile.utils.Preconditions;

import java.util.Date;
import java.util.Map;

public final class ScreenPayload extends BasePayload {

    ScreenPayload(
            @NonNull String messageId,
            @NonNull Date timestamp,
            @NonNull Map<String, Object> context,
            @Nullable String aptrinsicId,
            @NonNull String visitorId,
            @NonNull String sessionId,
            @NonNull ScreenEventData data,
            boolean autoTracked) {
        super(BasePayload.EventType.SCREEN, messageId, timestamp, context, aptrinsicId, visitorId, sessionId, autoTracked);
        EventProperties eventProperties = null;
        // Data that isNullOrEmpty rejects leaves eventProperties null, so setPayload clears the
        // payload key.
        if (!Preconditions.isNullOrEmpty(data)) {
            eventProperties = new EventProperties();
            eventProperties.put("screenEventData", data);
        }

        setPayload(eventProperties);
    }

    @Override
    public final String toString() {
        // Prints the stored ScreenEventData, or null when no payload was set.
        return "ScreenPayload{" +
                "payload=\"" +
                (null == getPayload() ? null : getPayload().getValueMap("screenEventData" , ScreenEventData.class)) +
                "\"}";
    }

    public static final class ScreenPayloadBuilder extends BasePayload.PayloadBuilder {
        /**
         * Public field set by callers; build reads it directly.
         */
        public ScreenEventData data;

        @Override
        public final BasePayload build(
                @NonNull String messageId,
                @NonNull Date timestamp,
                @NonNull Map context,
                @Nullable String aptrinsicId,
                @NonNull String visitorId,
                @NonNull String sessionId,
                boolean autoTracked) {
            // A missing data object and an empty screen name both throw NullPointerException, so
            // every ScreenPayload from this builder has a named screen.
            if (null == data || Preconditions.isNullOrEmpty(data.screenName())) {
                throw new NullPointerException("Name is required");
            }
            return new ScreenPayload(
                    messageId,
                    timestamp,
                    context,
                    aptrinsicId,
                    visitorId,
                    sessionId,
                    data,
                    autoTracked);
        }

        @Override
        public BasePayload.PayloadBuilder self() {
            return this;
        }
    }
}
