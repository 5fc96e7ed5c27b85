/*
 * Robolectric tests that create activities and windows, drive the client against the loopback
 * server, and read the uploaded events by nested path with at. Most tests build a ready client
 * through TestSupport, start an activity or call the API, flush, and wait until the named event
 * reaches the server. The touch and toastAfter helpers build multi-pointer MotionEvents and replay
 * a two-finger hold through a window callback. Values stored under the "product-1" preferences
 * carry over from one client to the next, which is how the update and crash tests simulate a
 * second launch.
 */
package com.brasario.px.mobile;

import static com.brasario.px.mobile.TestSupport.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.brasario.px.mobile.editor.ScreenInfoOverlay;
import com.brasario.px.mobile.utils.Preconditions;
import com.brasario.px.mobile.window.TouchDispatchCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What the client does with the app's activities: lifecycle, screens, crashes, the overlay. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTest extends LoopbackTestBase {
    @Test
    public void theFirstActivitySendsInstalledOrUpdatedThenOpened() throws Exception {
        // On a first launch the expected order is APP_INSTALLED and then APP_OPENED, so waiting
        // for APP_OPENED also lets APP_INSTALLED be read.
        BrasarioPX first = TestSupport.ready(TestSupport.builder(app, server));
        Robolectric.buildActivity(Activity.class).setup();
        first.flush();
        TestSupport.await(() -> server.event("APP_OPENED") != null);
        assertEquals("1.0", at(server.event("APP_INSTALLED"), "payload", "version"));
        assertNull(server.event("APP_UPDATED"));
        // The first client is shut down before the second one is built from the same builder
        // settings.
        first.shutdown();

        // commit, not apply, so the older version "0.9" and build 0 are stored before the next
        // client reads them and reports an update.
        Preconditions.getPreferences(app, "product-1").edit().putString("version", "0.9").putInt("build", 0).commit();
        BrasarioPX next = TestSupport.ready(TestSupport.builder(app, server));
        Robolectric.buildActivity(Activity.class).setup();
        next.flush();
        TestSupport.await(() -> server.event("APP_UPDATED") != null);
        PropertyMap updated = server.event("APP_UPDATED");
        assertEquals("0.9", at(updated, "payload", "previousVersion"));
        // previousBuild comes back as the text "0" while build is the number 1, so the two are
        // compared with different types.
        assertEquals("0", at(updated, "payload", "previousBuild"));
        assertEquals(1, at(updated, "payload", "build"));
    }

    @Test
    public void aStartedActivitySendsAnAutomaticScreen() throws Exception {
        // Lifecycle events are off so the only activity-driven event to wait for is the screen.
        BrasarioPX client = TestSupport.ready(TestSupport.builder(app, server).trackApplicationLifecycleEvents(false));
        // The action, the data URI and the "ref" extra each appear in the screen payload checked
        // below.
        Intent intent = new Intent("com.example.OPEN", Uri.parse("https://example.org/item/7")).putExtra("ref", "mail");
        Activity activity = Robolectric.buildActivity(Activity.class, intent).setup().get();
        client.flush();
        TestSupport.await(() -> server.event("SCREEN") != null);
        PropertyMap screen = server.event("SCREEN");
        assertEquals(true, screen.get("autoTracked"));
        // The expected screen name is the activity's label as the package manager resolves it, not
        // a fixed string.
        String label = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0)
                .loadLabel(activity.getPackageManager()).toString();
        assertEquals(label, at(screen, "payload", "screenEventData", "screenName"));
        assertEquals(Activity.class.getName(), at(screen, "payload", "screenEventData", "screenClass"));
        assertEquals("com.example.OPEN", at(screen, "payload", "screenEventData", "intentAction"));
        assertEquals("https://example.org/item/7", at(screen, "payload", "screenEventData", "intentData"));
        assertEquals("mail", at(screen, "payload", "screenEventData", "properties", "ref"));
    }

    @Test
    public void anUncaughtExceptionIsStoredAndSentOnTheNextLaunch() throws Exception {
        // The previous handler throws, so the crash handler never reaches System.exit.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            throw new IllegalStateException("previous handler ran");
        });
        BrasarioPX crashed = TestSupport.ready(TestSupport.builder(app, server).trackApplicationCrash(true));
        // After the client is built, the default handler is the client's own, which still holds
        // the throwing lambda as the previous handler.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread worker = new Thread(() -> { }, "worker-1");
        // The handler is called directly with a thread that never ran; the previous handler's
        // exception escaping shows the crash handler passes the crash on to it.
        IllegalStateException previous = assertThrows(IllegalStateException.class,
                () -> handler.uncaughtException(worker, new ArithmeticException("divide by zero")));
        assertEquals("previous handler ran", previous.getMessage());
        // The report is already stored when the previous handler throws, so saving comes before
        // the hand-off.
        assertTrue(Preconditions.getPreferences(app, "product-1").contains("brasario_crash_report"));
        crashed.shutdown();

        // The next client uses the default builder options and still sends the stored crash on
        // start.
        BrasarioPX next = TestSupport.ready(TestSupport.builder(app, server));
        next.flush();
        TestSupport.await(() -> server.event("APP_CRASHED") != null);
        PropertyMap crash = server.event("APP_CRASHED");
        assertEquals(ArithmeticException.class.getName(), at(crash, "payload", "crashEventData", "name"));
        assertEquals("divide by zero", at(crash, "payload", "crashEventData", "reason"));
        // The thread name comes from the thread passed to the handler, not from the thread that
        // called it.
        assertEquals("worker-1", at(crash, "payload", "crashEventData", "threadName"));
        assertFalse(((List<?>) at(crash, "payload", "crashEventData", "callStack")).isEmpty());
        // After sending, the stored report key is gone, so the crash is not sent twice.
        assertFalse(Preconditions.getPreferences(app, "product-1").contains("brasario_crash_report"));
    }

    /**
     * The varargs hold x,y pairs: three pairs make three pointers with ids 0, 1 and 2.
     */
    private static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The newest pointer is the last one, and its index is packed into the action for pointer
        // down and up; e.g. three pairs with ACTION_POINTER_DOWN (5) give 5 | (2 << 8) = 517.
        int pointer = count - 1;
        int withIndex = action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP
                ? action | (pointer << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : action;
        // Precision 1 and zeros for times, meta, buttons, device, edges, source and flags keep the
        // event minimal.
        return MotionEvent.obtain(0, 0, withIndex, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Two fingers down, then the given events, then five seconds. */
    private static String toastAfter(Window.Callback window, MotionEvent... events) {
        // Clearing first means a null result shows that no toast appeared during this gesture.
        ShadowToast.reset();
        window.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        window.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 10, 10, 100, 100));
        for (MotionEvent event : events) {
            window.dispatchTouchEvent(event);
        }
        // Moving the main looper five seconds ahead lets any delayed hold callback run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        String toast = ShadowToast.getTextOfLatestToast();
        // Lifting the first finger after reading the toast ends the gesture, so the next call
        // starts clean.
        window.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
        return toast;
    }

    @Test
    public void twoFingersHeldStillShowTheCurrentScreenUnlessMovedJoinedOrLifted() throws Exception {
        // Automatic screens are off so the overlay knows only the manual "Checkout" screen.
        BrasarioPX client = TestSupport.ready(TestSupport.builder(app, server).recordScreenViews(false));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        client.screen(new ScreenEventData("Checkout").putScreenClass("com.example.Checkout"));
        // the overlay learns the screen on the event thread just after the payload is handed on
        Field overlay = BrasarioPX.class.getDeclaredField("screenOverlay");
        overlay.setAccessible(true);
        TestSupport.await(() -> ((ScreenInfoOverlay) overlay.get(client)).screenEvent != null);
        Window.Callback window = activity.getWindow().getCallback();
        // Starting the activity replaced its window callback with the client's wrapper, which
        // receives the touches below.
        assertTrue(window instanceof TouchDispatchCallback);

        assertEquals("Screen Name: Checkout\nScreen Class: com.example.Checkout", toastAfter(window));
        // The second finger moved 60 px on x, which cancels the hold.
        assertNull(toastAfter(window, touch(MotionEvent.ACTION_MOVE, 10, 10, 160, 100)));
        // A third finger joining cancels the hold.
        assertNull(toastAfter(window, touch(MotionEvent.ACTION_POINTER_DOWN, 10, 10, 100, 100, 50, 50)));
        // Lifting one finger cancels the hold.
        assertNull(toastAfter(window, touch(MotionEvent.ACTION_POINTER_UP, 10, 10, 100, 100)));
        client.setEnable(false);
        // With the client disabled, a still two-finger hold shows nothing.
        assertNull(toastAfter(window));

        // a finger that went down while the overlay was off counts as still; the other one moved
        window.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        client.setEnable(true);
        window.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 10, 10, 100, 100));
        window.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 10, 160, 100));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theTouchedViewIsFoundAfterManySiblings() {
        // 120 rows of 3 px stacked vertically; the touch aims at the centre of the last one.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < 120; i++) {
            rows.addView(new View(activity), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3));
        }
        activity.setContentView(rows);
        TestSupport.idle();
        View last = rows.getChildAt(119);
        Rect area = new Rect();
        // The test needs the last row on screen; getGlobalVisibleRect gives its window-relative
        // area.
        assertTrue(last.getGlobalVisibleRect(area));
        TouchDispatchCallback callback = new TouchDispatchCallback(activity);
        List<View> touched = new ArrayList<>();
        callback.touchListeners.add((view, event) -> touched.add(view));
        callback.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, area.centerX(), area.centerY()));
        // The first listener call must carry the last sibling, not an earlier row or the
        // container.
        assertSame(last, touched.get(0));
    }

    @Test
    public void theTouchCallbackTellsItsListenersAndForwardsToTheWindowsCallback() {
        // With no activity there is no callback to forward to: a touch returns false and a panel
        // view is null.
        assertFalse(new TouchDispatchCallback(null).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 1)));
        assertNull(new TouchDispatchCallback(null).onCreatePanelView(0));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> calls = new ArrayList<>();
        // The proxy records each forwarded method name and answers true for boolean methods, so
        // return values can be traced.
        activity.getWindow().setCallback((Window.Callback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Window.Callback.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                }));
        TouchDispatchCallback callback = new TouchDispatchCallback(activity);
        List<MotionEvent> heard = new ArrayList<>();
        // A listener that throws must not stop later listeners or the forwarding.
        callback.touchListeners.add((view, event) -> {
            throw new IllegalStateException("a failing listener");
        });
        callback.touchListeners.add((view, event) -> heard.add(event));
        MotionEvent down = touch(MotionEvent.ACTION_DOWN, 1, 1);
        assertTrue(callback.dispatchTouchEvent(down));
        assertTrue(callback.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertSame(down, heard.get(0));
        // Each event is forwarded exactly once and in order.
        assertEquals(List.of("dispatchTouchEvent", "dispatchKeyEvent"), calls);
    }
}
