/*
 * Creates the native module through its React package, as an app's package list would, on a
 * ReactApplicationContext over the Robolectric application. A dynamic proxy stands in for Promise
 * and records each call as "method firstArgument". The browser test registers an activity with an
 * https VIEW filter in the shadow package manager; the other registers none.
 */
package com.weltabex.nativesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** The React Native module, as a React Native app loads it. */
@RunWith(RobolectricTestRunner.class)
public class WeltabexNativeSupportTest {
    private Application app;
    private ReactApplicationContext reactContext;
    /**
     * JUnit creates a new instance for each test, so this list starts empty every time.
     */
    private final List<String> promised = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        reactContext = new ReactApplicationContext(app);
    }

    private WeltabexNativeSupportModule module() {
        List<NativeModule> modules = new WeltabexNativeSupportPackage().createNativeModules(reactContext);
        assertEquals(1, modules.size());
        return (WeltabexNativeSupportModule) modules.get(0);
    }

    private Promise promise() {
        // resolve and reject return void, so the handler records the call and returns null either
        // way. For resolve the first argument is the value; for reject it is the code.
        return (Promise) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Promise.class},
                (proxy, method, args) -> promised.add(method.getName() + " " + args[0]) ? null : null);
    }

    @Test
    public void thePackageGivesOneModuleByNameAndNoViewManagers() {
        assertEquals("WeltabexNativeSupport", module().getName());
        assertTrue(new WeltabexNativeSupportPackage().createViewManagers(reactContext).isEmpty());
    }

    @Test
    public void openInBrowserStartsTheBrowserAndResolvesWithItsPackage() throws Exception {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        // The activity is added, its ActivityInfo read back, given a process name with a suffix
        // and written again. The resolved value must still be the plain package name, not the
        // process name.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        ActivityInfo info = app.getPackageManager().getActivityInfo(browser, 0);
        info.processName = "org.example.browser:web";
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        // The started intent must match this filter: ACTION_VIEW, the default category and the
        // https scheme.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);

        module().openInBrowser("https://example.org/docs", promise());
        assertEquals(List.of("resolve org.example.browser"), promised);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("org.example.browser", started.getPackage());
        assertEquals("https://example.org/docs", started.getDataString());
        // The module starts the activity from a non-activity context, which needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void openInBrowserRejectsWhenNoBrowserIsFound() {
        // With no matching activity, the promise gets exactly one reject and no activity is
        // started.
        module().openInBrowser("https://example.org/docs", promise());
        assertEquals(1, promised.size());
        assertTrue(promised.get(0).startsWith("reject "));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
