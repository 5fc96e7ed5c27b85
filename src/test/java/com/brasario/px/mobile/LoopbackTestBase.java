package com.brasario.px.mobile;

import android.app.Application;

import org.junit.After;
import org.junit.Before;

/** A fresh app and a loopback events server for each test. */
abstract class LoopbackTestBase {
    TestServer server;
    Application app;

    @Before
    public void setUpAppAndServer() throws Exception {
        app = TestSupport.freshApp();
        server = new TestServer();
    }

    @After
    public void closeServer() {
        server.close();
    }
}
