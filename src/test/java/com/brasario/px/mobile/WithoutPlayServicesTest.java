/*
 * Builds a client without waiting on ready() and checks that the advertising-id latch is already
 * at zero right after build(). It then checks that an uploaded CUSTOM event's device map has no
 * advertisingId key and no limitAdTracking value. The test opens its own TestServer in
 * try-with-resources instead of extending LoopbackTestBase.
 */
package com.brasario.px.mobile;

import static com.brasario.px.mobile.TestSupport.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Without Play services the client neither waits for nor adds an advertising id. */
@RunWith(RobolectricTestRunner.class)
public class WithoutPlayServicesTest {
    @Test
    public void noAdvertisingIdAndNoWait() throws Exception {
        Application app = TestSupport.freshApp();
        try (TestServer server = new TestServer()) {
            BrasarioPX client = TestSupport.builder(app, server).build();
            // A zero count means any await on this latch returns at once, so nothing is held back
            // waiting for an id.
            assertEquals(0, client.advertisingIdLatch.getCount());
            client.custom("without-ad-id");
            client.flush();
            TestSupport.await(() -> server.event("CUSTOM") != null);
            assertFalse(((java.util.Map<?, ?>) at(server.event("CUSTOM"), "device")).containsKey("advertisingId"));
            assertNull(at(server.event("CUSTOM"), "device", "limitAdTracking"));
        }
    }
}
