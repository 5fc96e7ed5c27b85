/*
 * Runs as plain JUnit without Robolectric. Each test passes a payload builder through the shared
 * build helper and checks either the exception it throws or which keys the built payload holds.
 */
package com.brasario.px.mobile.integrations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.brasario.px.mobile.Account;
import com.brasario.px.mobile.EventProperties;
import com.brasario.px.mobile.ScreenEventData;

import org.junit.Test;

import java.util.Collections;
import java.util.Date;

/** What each payload builder refuses, and which parts leave no "payload". */
public class PayloadRulesTest {
    /**
     * Fixes the message id, an epoch Date(0), an empty map, visitor "v" and session "s"; only
     * aptrinsicId and autoTracked vary between tests.
     */
    private static BasePayload build(BasePayload.PayloadBuilder<?, ?> builder, String aptrinsicId, boolean autoTracked) {
        return builder.build("m", new Date(0), Collections.emptyMap(), aptrinsicId, "v", "s", autoTracked);
    }

    @Test
    public void customNeedsANameAndLeavesOutEmptyProperties() {
        // An empty name is refused when the builder is created, before build() is ever reached.
        assertThrows(IllegalArgumentException.class, () -> new CustomPayload.CustomPayloadBuilder(""));
        CustomPayload.CustomPayloadBuilder builder = new CustomPayload.CustomPayloadBuilder("named");
        builder.eventData = Collections.emptyMap();
        // An empty aptrinsicId and a false autoTracked are both left out of the payload instead of
        // written, as is an empty properties map.
        BasePayload payload = build(builder, "", false);
        EventProperties.CustomEventData data = payload.getPayload().getValueMap("customEventData", EventProperties.CustomEventData.class);
        assertEquals("named", data.getString("name"));
        assertFalse(data.containsKey("properties"));
        assertFalse(payload.containsKey("aptrinsicId"));
        assertFalse(payload.containsKey("autoTracked"));
        // Date(0) is written as an ISO-8601 UTC timestamp with milliseconds.
        assertEquals("1970-01-01T00:00:00.000Z", payload.getString("eventTimestamp"));
    }

    @Test
    public void identifyNeedsAUserOrAnAccount() {
        IdentifyPayload.IdentifyPayloadBuilder builder = new IdentifyPayload.IdentifyPayloadBuilder();
        // With neither user nor account set, build() throws NullPointerException; an account alone
        // is enough, and the user entry then stays null.
        assertThrows(NullPointerException.class, () -> build(builder, null, false));
        builder.account = new Account("a");
        BasePayload payload = build(builder, "g", false);
        assertNull(payload.getPayload().get("user"));
        assertEquals("g", payload.getString("aptrinsicId"));
    }

    @Test
    public void innerTakesAnEmptyPayloadAndSendsNone() {
        // An empty EventProperties set as the payload leaves no "payload" key at all, while the
        // type and a true autoTracked are still written.
        InnerPayload.InnerPayloadBuilder builder = new InnerPayload.InnerPayloadBuilder().setPayload(new EventProperties());
        builder.type = BasePayload.EventType.SESSION_INITIALIZED;
        BasePayload payload = build(builder, null, true);
        assertFalse(payload.containsKey("payload"));
        assertEquals(BasePayload.EventType.SESSION_INITIALIZED, payload.getType());
        assertTrue((Boolean) payload.get("autoTracked"));
    }

    @Test
    public void screenNeedsANamedScreen() {
        ScreenPayload.ScreenPayloadBuilder builder = new ScreenPayload.ScreenPayloadBuilder();
        assertThrows(NullPointerException.class, () -> build(builder, null, false));
        // A screen with an empty name is refused with the same NullPointerException as a missing
        // screen.
        builder.data = new ScreenEventData("");
        assertThrows(NullPointerException.class, () -> build(builder, null, false));
        builder.data = new ScreenEventData("Home");
        assertEquals("Home", build(builder, null, false).getPayload()
                .getValueMap("screenEventData", ScreenEventData.class).screenName());
    }
}
