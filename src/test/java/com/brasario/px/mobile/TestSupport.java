package com.brasario.px.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Clears the process-wide state the client keeps between Robolectric tests, and waits. */
final class TestSupport {
    private static final Thread.UncaughtExceptionHandler JVM_HANDLER = Thread.getDefaultUncaughtExceptionHandler();

    private TestSupport() { }

    static Application freshApp() throws Exception {
        synchronized (BrasarioPX.clientTags) {
            BrasarioPX.clientTags.clear();
        }
        BrasarioPX.singletonInstance = null;
        Thread.setDefaultUncaughtExceptionHandler(JVM_HANDLER);
        Field instance = SessionManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        return app;
    }

    /** A client that uploads to the server only when told to, and leaves crashes alone. */
    static BrasarioPX.Builder builder(Application app, TestServer server) {
        return new BrasarioPX.Builder(app, "product-1").proxy(server.url()).trackApplicationCrash(false)
                .flushQueueSize(250).flushInterval(1, TimeUnit.HOURS);
    }

    /** Builds the client and waits until its settings are applied and its integrations exist. */
    static BrasarioPX ready(BrasarioPX.Builder builder) throws Exception {
        BrasarioPX client = builder.build();
        await(() -> client.integrations != null);
        return client;
    }

    static PayloadDispatcher dispatcher(BrasarioPX client) {
        return (PayloadDispatcher) client.integrations.get("Brasario.px");
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            Thread.sleep(10);
        }
        idle();
    }

    /** The value at the path of keys through nested maps, or null. */
    static Object at(Object map, String... keys) {
        for (String key : keys) {
            map = map instanceof java.util.Map ? ((java.util.Map<?, ?>) map).get(key) : null;
        }
        return map;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
