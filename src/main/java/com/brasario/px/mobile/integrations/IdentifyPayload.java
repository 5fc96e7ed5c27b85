/*
 * Represents an identify event carrying a user, an account, or both inside EventProperties.
 * Callers set the builder's public user and account fields. build rejects the case where both are
 * empty, and the constructor copies whichever are present into the payload.
 */
package com.brasario.px.mobile.integrations;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brasario.px.mobile.Account;
import com.brasario.px.mobile.EventProperties;
import com.brasario.px.mobile.User;
import com.brasario.px.mobile.utils.Preconditions;

import java.util.Date;
import java.util.Map;

public final class IdentifyPayload extends BasePayload {
    IdentifyPayload(
            @NonNull String messageId,
            @NonNull Date timestamp,
            @NonNull Map<String, Object> context,
            @Nullable String aptrinsicId,
            @NonNull String visitorId,
            @NonNull String sessionId,
            @Nullable User user,
            @Nullable Account account,
            boolean autoTracked) {
        super(
                BasePayload.EventType.IDENTIFY,
                messageId,
                timestamp,
                context,
                aptrinsicId,
                visitorId,
                sessionId,
                autoTracked);

        // Properties are created on first need, so either object alone is enough; if both are
        // null, setPayload receives null and no payload key remains.
        EventProperties properties = null;
        if(null != user) {
            properties = new EventProperties();
            properties.setUser(user);
        }

        if (null != account) {
            if (null == properties)
                properties = new EventProperties();
            properties.setAccount(account);
        }
        setPayload(properties);
    }

    @Override
    public final String toString() {
        // Shows only the aptrinsicId value, under the label gainsightId.
        return "IdentifyPayload{\"" +
                "gainsightId=\"" +
                getString("aptrinsicId") +
                "\"}";
    }


    public static final class IdentifyPayloadBuilder extends BasePayload.PayloadBuilder {
        public User user;
        public Account account;

        @Override
        public final BasePayload build(
                @NonNull String messageId,
                @NonNull Date timestamp,
                @NonNull Map context,
                String aptrinsicId,
                @NonNull String visitorId,
                @NonNull String sessionId,
                boolean autoTracked) {
            // Uses isNullOrEmpty, so an empty user or account counts as missing; build throws
            // NullPointerException only when both are missing.
            if (Preconditions.isNullOrEmpty(user) && Preconditions.isNullOrEmpty(account)) {
                throw new NullPointerException("either user or account are required");
            }

            return new IdentifyPayload(
                    messageId,
                    timestamp,
                    context,
                    aptrinsicId,
                    visitorId,
                    sessionId,
                    user,
                    account,
                    autoTracked
            );
        }

        @Override
        public BasePayload.PayloadBuilder self() {
            return this;
        }
    }
}
