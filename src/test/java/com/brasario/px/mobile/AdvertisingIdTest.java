/*
 * Checks that with the advertising-id library on the class path, an uploaded custom event carries
 * a non-empty device advertisingId and limitAdTracking false.
 */
package com.brasario.px.mobile;

import static com.brasario.px.mobile.TestSupport.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs with Play services' stand-in on the class path (see pom.xml). */
@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdTest {
    @Test
    public void theAdvertisingIdJoinsTheEventContext() throws Exception {
        // Not derived from the loopback base, so it makes its own app, and try-with-resources
        // closes the server after the test.
        Application app = TestSupport.freshApp();
        try (TestServer server = new TestServer()) {
            BrasarioPX client = TestSupport.ready(TestSupport.builder(app, server));
            client.custom("with-ad-id");
            client.flush();
            TestSupport.await(() -> server.event("CUSTOM") != null);
            Object id = at(server.event("CUSTOM"), "device", "advertisingId");
            assertTrue(id instanceof String && !((String) id).isEmpty());
            assertEquals(false, at(server.event("CUSTOM"), "device", "limitAdTracking"));
        }
    }
}
