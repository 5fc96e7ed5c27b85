/*
 * Robolectric tests of the client's public API: Builder checks and options, the default singleton,
 * identify, screen and custom events, reset, enable and disable, shutdown and logging. Most tests
 * build a ready client against the base class's server, make calls, flush, wait for a number of
 * events or a batch, then read the uploaded JSON by path with at or inspect client fields
 * directly. An event arrives before each test's own calls, so the tests that read by index begin
 * at index 1.
 */
package com.brasario.px.mobile;

import static com.brasario.px.mobile.TestSupport.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.util.Log;

import com.brasario.px.mobile.integrations.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

/** The client's public calls, as an app makes them. */
@RunWith(RobolectricTestRunner.class)
public class BrasarioPXTest extends LoopbackTestBase {
    @Test
    public void builderOptionsReachTheClient() throws Exception {
        // The timeouts are stored in milliseconds, so 10 s becomes 10_000 and 3 s becomes 3_000;
        // the hour-long flush interval means any quick upload comes from the queue size, not the
        // timer.
        BrasarioPX client = new BrasarioPX.Builder(app, "product-1").tag("tag-1").proxy(server.url())
                .flushQueueSize(1).flushInterval(1, TimeUnit.HOURS).connectionTimeout(10, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS).logLevel(BrasarioPX.LogLevel.DEBUG).crypto(Crypto.none())
                .collectDeviceId(false).trackApplicationLifecycleEvents(false).recordScreenViews(false)
                .trackApplicationCrash(false).build();
        assertEquals("tag-1", client.tag);
        assertEquals(10_000, client.settingsClient.config.connectTimeout);
        assertEquals(3_000, client.settingsClient.config.readTimeout);
        assertEquals(BrasarioPX.LogLevel.DEBUG, client.getLogLevel());
        client.custom("one");
        // flushQueueSize 1: the first queued event uploads without a flush
        TestSupport.await(() -> server.event("CUSTOM") != null);
        // collectDeviceId(false) leaves the device block without an "id" key.
        assertFalse(((java.util.Map<?, ?>) server.event("CUSTOM").get("device")).containsKey("id"));
    }

    @Test
    public void connectionTimeoutIsClampedBetweenFiveAndThirtySeconds() throws Exception {
        BrasarioPX.Builder builder = TestSupport.builder(app, server);
        // 2 s is raised to the 5_000 ms floor.
        assertEquals(5_000, builder.connectionTimeout(2, TimeUnit.SECONDS).build().settingsClient.config.connectTimeout);
        // A second tag is needed because the first client still holds the default one, and a
        // repeated tag fails to build.
        builder = TestSupport.builder(app, server).tag("second");
        // 60 s is lowered to the 30_000 ms ceiling.
        assertEquals(30_000, builder.connectionTimeout(60, TimeUnit.SECONDS).build().settingsClient.config.connectTimeout);
    }

    @Test
    public void builderRefusesBadArguments() throws Exception {
        assertThrows(IllegalArgumentException.class, () -> new BrasarioPX.Builder(null, "p"));
        assertThrows(IllegalArgumentException.class, () -> new BrasarioPX.Builder(app, ""));
        BrasarioPX.Builder builder = new BrasarioPX.Builder(app, "p");
        assertThrows(IllegalArgumentException.class, () -> builder.tag(""));
        // Both 0 and 251 are refused for the queue size.
        assertThrows(IllegalArgumentException.class, () -> builder.flushQueueSize(0));
        assertThrows(IllegalArgumentException.class, () -> builder.flushQueueSize(251));
        assertThrows(IllegalArgumentException.class, () -> builder.flushInterval(0, TimeUnit.SECONDS));
        assertThrows(IllegalArgumentException.class, () -> builder.flushInterval(1, null));
        assertThrows(IllegalArgumentException.class, () -> builder.logLevel(null));
        assertThrows(IllegalArgumentException.class, () -> builder.crypto(null));
        TestSupport.builder(app, server).tag("taken").build();
        // A tag still held by a live client makes build throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> TestSupport.builder(app, server).tag("taken").build());
        shadowOf(app).denyPermissions(Manifest.permission.INTERNET);
        // Once INTERNET is denied, the constructor itself refuses.
        assertThrows(IllegalArgumentException.class, () -> new BrasarioPX.Builder(app, "p"));
    }

    @Test
    public void withBuildsTheDefaultClientOnceFromTheProductIdResource() throws Exception {
        // fresh cached settings point the default client at the test server, so it reaches no other
        com.brasario.px.mobile.utils.Preconditions.getPreferences(app, "example-product").edit().putString("settings",
                "{\"timestamp\":" + System.currentTimeMillis() + ",\"connection\":{\"proxyOverride\":\"" + server.url() + "\"}}").commit();
        BrasarioPX client = BrasarioPX.with(app);
        // The product id comes from the app's resources, not from an argument.
        assertEquals("example-product", client.productId);
        TestSupport.await(() -> client.settingsClient.config.baseUrl.equals(server.url()));
        // Repeated calls return the same instance.
        assertSame(client, BrasarioPX.with(app));
        assertThrows(IllegalStateException.class, () -> BrasarioPX.setSingletonInstance(client));
        // The default client refuses shutdown.
        assertThrows(UnsupportedOperationException.class, client::shutdown);
    }

    @Test
    public void identifySendsTheUserAndAccount() throws Exception {
        BrasarioPX client = TestSupport.ready(TestSupport.builder(app, server));
        client.identify(new User("user-1"), new Account("acc-1"));
        client.flush();
        TestSupport.await(() -> server.event("IDENTIFY") != null);
        PropertyMap identify = server.event("IDENTIFY");
        assertEquals("user-1", at(identify, "payload", "user", "identifyId"));
        assertEquals("acc-1", at(identify, "payload", "account", "id"));
        // Every identify event carries the "mobile" channel.
        assertEquals("mobile", identify.getString("channel"));
    }

    @Test
    public void identifyRefusesAnEmptyIdOrAnAccountWithoutId() throws Exception {
        // Not waited to be ready, since argument checks throw before any network work.
        BrasarioPX client = TestSupport.builder(app, server).build();
        assertThrows(IllegalArgumentException.class, () -> client.identify(""));
        assertThrows(IllegalArgumentException.class, () -> client.identify(new User("u"), new Account("")));
    }

    @Test
    public void aNewIdentifyIdStartsANewVisitorAndSessionButTheSameIdDoesNot() throws Exception {
        BrasarioPX client = TestSupport.ready(TestSupport.builder(app, server));
        client.identify("a");
        client.custom("after-a");
        client.identify("a");
        client.custom("again-a");
        client.identify(new User("b"));
        client.custom("after-b");
        client.flush();
        // The wait for nine events covers the six calls plus events the client sends by itself.
        TestSupport.await(() -> server.events().size() >= 9);
        PropertyMap afterA = custom("after-a");
        PropertyMap againA = custom("again-a");
        PropertyMap afterB = custom("after-b");
        assertEquals(afterA.get("visitorId"), againA.get("visitorId"));
        assertEquals(afterA.get("sessionId"), againA.get("sessionId"));
        // A different identify id gives a new visitor and a new session, while repeating "a" keeps
        // both.
        assertNotEquals(afterA.get("visitorId"), afterB.get("visitorId"));
        assertNotEquals(afterA.get("sessionId"), afterB.get("sessionId"));
    }

    /**
     * Finds an uploaded custom event by name; a missing one fails with that name in the message.
     */
    private PropertyMap custom(String name) throws Exception {
        for (PropertyMap event : server.events()) {
            if (name.equals(at(event, "payload", "customEventData", "name"))) {
                return event;
            }
        }
        throw new AssertionError("no event " + name);
    }

    @Test
    public void screenSendsItsNameAndProperties() throws Exception {
        BrasarioPX client = TestSupport.ready(TestSupport.builder(app, server));
        client.screen("Plain");
        client.screen("Home", Collections.singletonMap("tab", "a"));
        client.screen(new ScreenEventData("Data").putScreenClass("com.example.Data"));
        client.flush();
        TestSupport.await(() -> server.events().size() >= 4);
        // Index 1 is the first screen call; the three forms of screen land in call order.
        assertEquals("Plain", at(server.events().get(1), "payload", "screenEventData", "screenName"));
        assertEquals("a", at(server.events().get(2), "payload", "screenEventData", "properties", "tab"));
        assertEquals("com.example.Data", at(server.events().get(3), "payload", "screenEventData", "screenClass"));
        assertThrows(IllegalArgumentException.class, () -> client.screen(""));
    }

    @Test
    public void customSendsItsNameAndProperties() throws Exception {
        BrasarioPX client = TestSupport.ready(TestSupport.builder(app, server));
        client.custom("plain");
        client.custom("with", Collections.singletonMap("k", 1));
        client.flush();
        TestSupport.await(() -> server.events().size() >= 3);
        assertEquals("plain", at(server.events().get(1), "payload", "customEventData", "name"));
        // A custom event with no properties has no properties entry, which at reports as null.
        assertNull(at(server.events().get(1), "payload", "customEventData", "properties"));
        assertEquals(1, at(server.events().get(2), "payload", "customEventData", "properties", "k"));
        assertThrows(IllegalArgumentException.class, () -> client.custom(""));
    }

    @Test
    public void resetStartsANewVisitorAndClearsIdsAndStoredValues() throws Exception {
        BrasarioPX client = TestSupport.ready(TestSupport.builder(app, server));
        client.identify("a");
        client.setEnable(true);
        // identify applies asynchronously, so the test waits for the id before reading the
        // visitor.
        TestSupport.await(() -> client.sessionManager.identifyId != null);
        String visitor = client.sessionManager.getVisitorId();
        // Set by hand so the test can check that reset clears it.
        client.sessionManager.brasarioId = "gid";
        client.reset();
        assertNotEquals(visitor, client.sessionManager.getVisitorId());
        assertNull(client.sessionManager.identifyId);
        assertNull(client.sessionManager.brasarioId);
        // The "enabled" value written by setEnable is removed by reset.
        assertFalse(client.sessionManager.preferences.contains("enabled"));
    }

    @Test
    public void disabledClientDropsEvents() throws Exception {
        BrasarioPX client = TestSupport.ready(TestSupport.builder(app, server));
        client.setEnable(false);
        assertFalse(client.enabled());
        client.custom("dropped");
        Thread.sleep(500); // the event task checks the flag when it runs
        client.setEnable(true);
        client.custom("kept");
        client.flush();
        TestSupport.await(() -> !server.batches.isEmpty());
        // Only the event sent after enabling again is uploaded; the one sent while disabled is
        // dropped.
        assertTrue(server.batches.get(0).contains("kept"));
        assertFalse(server.batches.get(0).contains("dropped"));
    }

    @Test
    public void shutdownFreesTheTagAndRefusesLaterCalls() throws Exception {
        BrasarioPX client = TestSupport.builder(app, server).build();
        client.shutdown();
        // Shutdown stops the settings thread within a second.
        client.settingsThread.join(1_000);
        assertFalse(client.settingsThread.isAlive());
        assertThrows(IllegalStateException.class, () -> client.custom("late"));
        assertThrows(IllegalStateException.class, client::flush);
        // Shutdown frees the tag, so a new client with the same settings builds without error.
        TestSupport.builder(app, server).build();
    }

    @Test
    public void loggerFollowsTheLevel() throws Exception {
        BrasarioPX client = TestSupport.builder(app, server).logLevel(BrasarioPX.LogLevel.INFO).build();
        assertEquals(BrasarioPX.LogLevel.INFO, client.getLogLevel());
        Logger logger = client.logger("unit");
        ShadowLog.clear();
        logger.info("shown %s", 1);
        logger.debug("hidden");
        client.getLogger().verbose("hidden");
        // At INFO only the info line is logged; debug and verbose are dropped, for both the named
        // and the default logger.
        assertEquals(1, ShadowLog.getLogs().stream().filter(l -> l.tag.startsWith("BrasarioPX")).count());
        // A named logger writes under the tag "BrasarioPX-" plus its name.
        assertEquals("BrasarioPX-unit", ShadowLog.getLogsForTag("BrasarioPX-unit").get(0).tag);
        assertEquals(Log.INFO, ShadowLog.getLogsForTag("BrasarioPX-unit").get(0).type);
    }
}
