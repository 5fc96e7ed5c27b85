package com.brasario.px.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BrasarioPXTest {
    private TestServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.freshApp();
        server = new TestServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private BrasarioPX client() {
        return new BrasarioPX.Builder(app, "product-1").proxy(server.url())
                .flushQueueSize(250).flushInterval(1, TimeUnit.HOURS).build();
    }

    @Test
    public void identifyScreenAndCustomReachTheServerOnFlush() throws Exception {
        BrasarioPX client = client();
        client.identify(new User("user-1"), new Account("acc-1"));
        client.screen("Home", Collections.singletonMap("tab", "a"));
        client.custom("clicked", Collections.singletonMap("button", "ok"));
        client.flush();
        TestSupport.await(() -> String.join("", server.batches).contains("\"clicked\""));
        String all = String.join("\n", server.batches);
        System.out.println(all);
        assertTrue(all.contains("\"IDENTIFY\""));
        assertTrue(all.contains("\"Home\""));
        assertEquals("/rte/v1/mobile/config?apiKey=product-1", server.settingsQueries.get(0));
    }
}
