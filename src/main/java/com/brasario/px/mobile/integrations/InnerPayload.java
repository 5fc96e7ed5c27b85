/*
 * Represents events whose type is chosen by the caller, with free-form properties copied into the
 * payload. InnerPayloadBuilder takes a snapshot of an EventProperties through setPayload. build
 * passes that snapshot, or an empty map, to the constructor, which adds the payload only when
 * properties are present.
 */
package com.brasario.px.mobile.integrations;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brasario.px.mobile.EventProperties;
import com.brasario.px.mobile.utils.Preconditions;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class InnerPayload extends BasePayload {
    InnerPayload(
            @NonNull BasePayload.EventType type,
            @NonNull String messageId,
            @NonNull Date timestamp,
            @NonNull Map<String, Object> context,
            @Nullable String aptrinsicId,
            @NonNull String visitorId,
            @NonNull String sessionId,
            @NonNull Map<String, Object> properties,
            boolean autoTracked) {
        super(type, messageId, timestamp, context, aptrinsicId, visitorId, sessionId, autoTracked);
        // An empty map leaves the payload key out, so such events carry only the common fields.
        if (!Preconditions.isNullOrEmpty(properties)) {
            EventProperties eventProperties = new EventProperties();
            eventProperties.putAll(properties);
            this.setPayload(eventProperties);
        }

    }

    /**
     * Wraps an existing map through BasePayload's map constructor instead of writing the common
     * fields.
     */
    InnerPayload(Map<String, Object> inner) {
        super(inner);
    }

    @Override
    public String toString() {
        return "InnerPayload{" +
                "type=\"" +
                this.getType() +
                "\"}";
    }

    public static final class InnerPayloadBuilder extends BasePayload.PayloadBuilder {
        /**
         * Public and not checked by build; the caller sets it before building.
         */
        public BasePayload.EventType type;
        private Map<String, Object> payloadMap;

        public InnerPayloadBuilder() {
        }

        @NonNull
        public final InnerPayloadBuilder setPayload(@NonNull EventProperties payload) {
            Preconditions.checkNotNull(payload, "payload");
            // Copying into a LinkedHashMap keeps insertion order and detaches the builder from
            // later changes to the caller's EventProperties, and the unmodifiable wrapper stops
            // edits to the snapshot.
            this.payloadMap = Collections.unmodifiableMap(new LinkedHashMap(payload));
            return this;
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
            Map payload = this.payloadMap;
            // Without a setPayload call the map is null, so an empty map is substituted to meet
            // the constructor's non-null parameter.
            if (Preconditions.isNullOrEmpty(this.payloadMap)) {
                payload = Collections.emptyMap();
            }

            // Sets the builder's own autoTracked field, while the constructor receives the
            // autoTracked argument passed to build.
            markAutoTracked();

            return new InnerPayload(
                    type,
                    messageId,
                    timestamp,
                    context,
                    aptrinsicId,
                    visitorId,
                    sessionId,
                    payload,
                    autoTracked
            );
        }

        @Override
        public BasePayload.PayloadBuilder self() {
            return this;
        }
    }
}
