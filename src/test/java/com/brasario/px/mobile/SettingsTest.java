/*
 * Tests remote settings end to end against the loopback TestServer. Each test sets the server's
 * settings body or status before building a client, then checks one of four things: the config
 * request, the cached copy in preferences, refresh timing on Robolectric's main looper, or how one
 * settings section changes uploads and sessions. Clients built with distinct tags keep separate
 * cached settings, so one test can build several clients. Where a request or session change
 * finishes outside the test thread, TestSupport.await polls for it instead of asserting at once.
 */
package com.brasario.px.mobile;

import static com.brasario.px.mobile.TestSupport.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import com.brasario.px.mobile.utils.Preconditions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/** Remote settings: loading, caching, refreshing, and the sections the client applies. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends LoopbackTestBase {
    /**
     * Writes a settings document straight into the tag's preferences under "settings", the same
     * entry the first test finds after a fetch, so a client later built with that tag starts from
     * it; commit writes synchronously, so the entry exists before build() reads it.
     */
    private void cache(String tag, String json) {
        Preconditions.getPreferences(app, tag).edit().putString("settings", json).commit();
    }

    /**
     * The path and apiKey come from the builder's product id, and the cached copy gains a
     * "timestamp" field, which the next test relies on for expiry.
     */
    @Test
    public void firstLoadFetchesWithTheApiKeyAndCachesUnderTheTag() throws Exception {
        server.settings = "{\"marker\":\"fetched\"}";
        BrasarioPX client = TestSupport.ready(TestSupport.builder(app, server).tag("t1"));
        assertEquals("/rte/v1/mobile/config?apiKey=product-1", server.settingsQueries.get(0));
        assertEquals("fetched", client.settings.getString("marker"));
        String cached = Preconditions.getPreferences(app, "t1").getString("settings", "");
        assertTrue(cached.contains("\"marker\":\"fetched\"") && cached.contains("\"timestamp\""));
    }

    @Test
    public void firstLoadKeepsAFreshCacheRefetchesAnExpiredOneAndKeepsItWhenTheFetchFails() throws Exception {
        // A timestamp of now counts as fresh, so the client uses the cache and sends no GET at
        // all.
        cache("fresh", "{\"marker\":\"cached\",\"timestamp\":" + System.currentTimeMillis() + "}");
        assertEquals("cached", TestSupport.ready(TestSupport.builder(app, server).tag("fresh")).settings.getString("marker"));
        assertTrue(server.settingsQueries.isEmpty());

        // A zero timestamp is long expired, so one fetch is made; its 500 leaves the cached marker
        // in use rather than clearing it.
        server.settingsStatus = 500;
        cache("failing", "{\"marker\":\"cached\",\"timestamp\":0}");
        assertEquals("cached", TestSupport.ready(TestSupport.builder(app, server).tag("failing")).settings.getString("marker"));
        assertEquals(1, server.settingsQueries.size());

        // The same expired cache with a successful fetch is replaced by the fetched document.
        server.settingsStatus = 200;
        server.settings = "{\"marker\":\"fetched\"}";
        cache("expired", "{\"marker\":\"cached\",\"timestamp\":0}");
        assertEquals("fetched", TestSupport.ready(TestSupport.builder(app, server).tag("expired")).settings.getString("marker"));
    }

    /**
     * Worked numbers: with no client section, expiry is timestamp + 600,000 ms (1,000,000 gives
     * 1,600,000) and retry is 60,000 ms; with refreshInterval 5 (an int) and refreshRetry 2.0 (a
     * double), both are read as seconds, giving 1,000,000 + 5,000 = 1,005,000 and 2,000.
     */
    @Test
    public void expiryAndRetryComeFromTheClientSection() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("timestamp", 1_000_000L);
        Settings settings = new Settings(map);
        assertEquals(1_600_000L, BrasarioPX.getExpiryTime(settings));
        assertEquals(60_000L, BrasarioPX.getRetryInterval(settings));
        Map<String, Object> client = new LinkedHashMap<>();
        client.put("refreshInterval", 5);
        client.put("refreshRetry", 2.0);
        map.put("client", client);
        assertEquals(1_005_000L, BrasarioPX.getExpiryTime(settings));
        assertEquals(2_000L, BrasarioPX.getRetryInterval(settings));
    }

    /**
     * Settings carry a 100 s refresh interval and a 5 s retry, so 101 s on the main looper
     * triggers the second fetch, which fails with 500. A further 6 s passes the retry interval and
     * triggers the third.
     */
    @Test
    public void settingsAreRefreshedAfterTheIntervalAndRetriedAfterAFailure() throws Exception {
        server.settings = "{\"client\":{\"refreshInterval\":100,\"refreshRetry\":5}}";
        TestSupport.ready(TestSupport.builder(app, server));
        server.settingsStatus = 500;
        // idleFor moves the paused main looper's clock forward and runs the tasks that come due,
        // so no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(101));
        TestSupport.await(() -> server.settingsQueries.size() == 2);
        server.settingsStatus = 200;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        TestSupport.await(() -> server.settingsQueries.size() == 3);
    }

    /**
     * A second server receives the uploads because the fetched connection.proxyOverride, given
     * with a trailing slash, replaces the builder's proxy for batches; the first server still
     * served the settings, yet records no batch.
     */
    @Test
    public void proxyOverrideMovesTheUploads() throws Exception {
        try (TestServer other = new TestServer()) {
            server.settings = "{\"connection\":{\"proxyOverride\":\"" + other.url() + "/\"}}";
            BrasarioPX client = TestSupport.ready(TestSupport.builder(app, server));
            client.custom("moved");
            client.flush();
            TestSupport.await(() -> other.event("CUSTOM") != null);
            assertTrue(server.batches.isEmpty());
        }
    }

    /**
     * Two clients, one with tracking disabled and one with only automatic app and screen events
     * disabled; the activity set up in between would produce those automatic events if they were
     * on. Only SESSION_INITIALIZED and the kept CUSTOM may reach the server, and nothing named
     * "dropped".
     */
    @Test
    public void trackingSwitchesTurnCallsAndAutomaticEventsOff() throws Exception {
        server.settings = "{\"tracking\":{\"enabled\":false}}";
        BrasarioPX off = TestSupport.ready(TestSupport.builder(app, server).tag("off"));
        off.identify(""); // returns before the argument check
        off.custom("dropped");

        server.settings = "{\"tracking\":{\"autoTrack\":{\"app\":false,\"screen\":false}}}";
        BrasarioPX noAuto = TestSupport.ready(TestSupport.builder(app, server).tag("no-auto"));
        assertFalse(noAuto.settings.tracking().autoTrack().isScreenTrackingEnabled());
        org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup();
        off.flush();
        noAuto.custom("kept");
        noAuto.flush();
        TestSupport.await(() -> server.batches.size() == 1);
        // The sleep and idle give a late batch, such as one from the disabled client's flush, time
        // to arrive before the count is checked a second time.
        Thread.sleep(300);
        TestSupport.idle();
        assertEquals(1, server.batches.size());
        for (PropertyMap event : server.events()) {
            assertTrue(event.getString("type"), event.getString("type").matches("SESSION_INITIALIZED|CUSTOM"));
            assertNotEquals("dropped", at(event, "payload", "customEventData", "name"));
        }
    }

    /**
     * A one-second session timeout and a 1,100 ms sleep split the work into two sessions, and both
     * are flushed together. The expected order is: session start, "first", second session start,
     * "second". The second start's payload.oldSession names the first session, while the first
     * start has none.
     */
    @Test
    public void aSessionEndsAfterTheTimeoutAndTheNextOneNamesTheOld() throws Exception {
        server.settings = "{\"session\":{\"timeout\":1}}";
        BrasarioPX client = TestSupport.ready(TestSupport.builder(app, server));
        client.custom("first");
        // The session id is set off the test thread once the first event is handled, so it is
        // polled for rather than read at once.
        TestSupport.await(() -> client.sessionManager.sessionId != null);
        String first = client.sessionManager.sessionId;
        Thread.sleep(1_100);
        client.custom("second");
        client.flush();
        TestSupport.await(() -> server.events().size() >= 4);
        PropertyMap second = server.events().get(2);
        assertEquals("SESSION_INITIALIZED", second.getString("type"));
        assertNull(at(server.events().get(0), "payload", "oldSession"));
        assertEquals(first, at(second, "payload", "oldSession"));
        assertNotEquals(first, second.getString("sessionId"));
    }

    /**
     * With default settings, the session id is written under "px-session-id"; with
     * session.persistence false, the id is still created in memory but never stored.
     */
    @Test
    public void sessionIdsAreStoredOnlyWhenPersistenceIsOn() throws Exception {
        BrasarioPX kept = TestSupport.ready(TestSupport.builder(app, server));
        kept.custom("a");
        SharedPreferences preferences = kept.sessionManager.preferences;
        TestSupport.await(() -> preferences.contains("px-session-id"));

        // freshApp clears the client registry and the SessionManager singleton, and the shared
        // preferences are emptied, so the second client starts with no stored id to inherit.
        app = TestSupport.freshApp();
        preferences.edit().clear().commit();
        server.settings = "{\"session\":{\"persistence\":false}}";
        BrasarioPX notKept = TestSupport.ready(TestSupport.builder(app, server));
        notKept.custom("b");
        TestSupport.await(() -> notKept.sessionManager.sessionId != null);
        assertFalse(notKept.sessionManager.preferences.contains("px-session-id"));
    }
}
