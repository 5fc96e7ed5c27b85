package com.brasario.px.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import com.brasario.px.mobile.BrasarioPX;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.weltabex.nativesupport.WeltabexNativeSupportModule;
import com.weltabex.nativesupport.WeltabexNativeSupportPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * Runs the example app under Robolectric, the Android host here: the app builds the client
 * against the events server, its activity sends events, and a React Native host opens a URL
 * through the native module.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device's part: the permissions the manifest asks for are granted at install.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);

        // The app's part: build the client against the configured server and make it the default.
        String server = System.getProperty("example.server",
                System.getenv().getOrDefault("EXAMPLE_SERVER", "http://127.0.0.1:8080"));
        BrasarioPX client = new BrasarioPX.Builder(app, app.getString(R.string.brasario_px_product_id))
                .proxy(server)
                .logLevel(BrasarioPX.LogLevel.VERBOSE)
                .build();
        BrasarioPX.setSingletonInstance(client);
        System.out.println("example: client built for " + server);

        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        awaitUpload("Plan Chosen");
        controller.get().sendFollowUp();
        awaitUpload("Report Opened");

        // The launcher's part: a browser is installed, as on a phone.
        installBrowser(app, "org.example.browser");
        ReactApplicationContext reactContext = new ReactApplicationContext(app);
        WeltabexNativeSupportModule module = (WeltabexNativeSupportModule)
                new WeltabexNativeSupportPackage().createNativeModules(reactContext).get(0);
        module.openInBrowser("https://example.org/help", printingPromise());
        System.out.println("example: started " + shadowOf(app).getNextStartedActivity());
    }

    /** Waits, at most 30 s, until an upload has emptied the queue after the event was queued. */
    private static void awaitUpload(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!uploaded(event)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no upload reached the server; is it started?");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("example: the server accepted the upload with " + event);
    }

    private static boolean uploaded(String event) {
        boolean queued = false;
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("BrasarioPX-integration")) {
            queued |= log.msg.startsWith("Enqueued") && log.msg.contains('"' + event + '"');
            if (queued && log.msg.startsWith("Uploaded") && log.msg.endsWith(" 0 remain in the queue.")) {
                return true;
            }
        }
        return false;
    }

    private static void installBrowser(Application app, String packageName) throws Exception {
        ComponentName browser = new ComponentName(packageName, packageName + ".BrowserActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        ActivityInfo activity = app.getPackageManager().getActivityInfo(browser, 0);
        activity.processName = packageName; // as Android gives an app that names no process
        shadowOf(app.getPackageManager()).addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    private static Promise printingPromise() {
        return (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[] {Promise.class},
                (proxy, method, args) -> {
                    System.out.println("example: openInBrowser promise " + method.getName() + " " + Arrays.toString(args));
                    return null;
                });
    }
}
