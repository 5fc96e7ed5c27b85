/*
 * Wraps an activity window's existing callback, forwarding every Window.Callback method to it
 * unchanged and returning false or null when there is none. On each touch dispatch, it first
 * searches from the decor view for the leaf view under the raw touch point. It then passes the
 * event and that view, possibly null, to each registered listener, and only then forwards the
 * event. Listeners only see events after this object becomes the window's callback, because the
 * constructor merely reads the window's current callback.
 */
package com.brasario.px.mobile.window;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class TouchDispatchCallback implements Window.Callback {

    /**
     * Each touch event reaches these listeners, in list order, before it reaches the delegate.
     */
    public final List<View.OnTouchListener> touchListeners;
    /**
     * The window's callback at construction time; it stays null if the activity or its window was
     * null.
     */
    public Window.Callback delegate = null;

    /**
     * If the activity has been collected, listeners receive a null view.
     */
    private final WeakReference<Activity> activityRef;

    public TouchDispatchCallback(final Activity activity) {
        if (activity != null && activity.getWindow() != null) {
            delegate = activity.getWindow().getCallback();
        }

        activityRef = new WeakReference<>(activity);
        touchListeners = new ArrayList<>();
    }

    // Depth-limited search for the leaf view whose visible area contains the point
    private View findTouchedView(View view, int x, int y, int depth) {
        // dispatchTouchEvent passes a depth of 100; at zero the branch yields null, so views
        // nested more deeply are never found.
        if (depth <= 0) {
            return null;
        }
        // A ViewGroup itself never matches, even when it is empty; the search tries children in
        // index order and returns the first leaf that contains the point.
        if (view instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view;
            for (int i = 0; i < parent.getChildCount(); i++) {
                View foundView = findTouchedView(parent.getChildAt(i), x, y, depth - 1);
                if (foundView != null) {
                    return foundView;
                }
            }
        } else {
            Rect visibleRect = new Rect();
            // For a view with no visible area, the rect stays empty, and an empty rect contains no
            // point.
            view.getGlobalVisibleRect(visibleRect);
            // Rect.contains includes the left and top edges but excludes the right and bottom
            // edges.
            if (visibleRect.contains(x, y)) {
                return view;
            }
        }
        return null;
    }

    @Override
    public final boolean dispatchGenericMotionEvent(MotionEvent motionEvent) {
        return delegate != null && delegate.dispatchGenericMotionEvent(motionEvent);
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent keyEvent) {
        return delegate != null && delegate.dispatchKeyEvent(keyEvent);
    }

    @Override
    public final boolean dispatchKeyShortcutEvent(KeyEvent keyEvent) {
        return delegate != null && delegate.dispatchKeyShortcutEvent(keyEvent);
    }

    @Override
    public final boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return delegate != null && delegate.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        View touchedView = null;

        if (activityRef != null && activityRef.get() != null) {
            touchedView = findTouchedView(
                    activityRef.get().getWindow().getDecorView(),
                    (int) event.getRawX(),
                    (int) event.getRawY(), 100);
        }

        // Listener results are ignored, so no listener can consume the event, and a throw from one
        // listener is dropped without skipping the listeners after it.
        for (View.OnTouchListener listener : touchListeners) {
            try {
                listener.onTouch(touchedView, event);
            } catch (Throwable ignored) {
            }
        }

        // The delegate's result alone decides whether the touch counts as handled.
        return delegate != null && delegate.dispatchTouchEvent(event);
    }

    @Override
    public final boolean dispatchTrackballEvent(MotionEvent event) {
        return delegate != null && delegate.dispatchTrackballEvent(event);
    }

    @Override
    public final void onActionModeFinished(ActionMode mode) {
        if (delegate != null) {
            delegate.onActionModeFinished(mode);
        }
    }

    @Override
    public final void onActionModeStarted(ActionMode mode) {
        if (delegate != null) {
            delegate.onActionModeStarted(mode);
        }
    }

    @Override
    public final void onAttachedToWindow() {
        if (delegate != null) {
            delegate.onAttachedToWindow();
        }
    }

    @Override
    public final void onContentChanged() {
        if (delegate != null) {
            delegate.onContentChanged();
        }
    }

    @Override
    public final boolean onCreatePanelMenu(int featureId, Menu menu) {
        return delegate != null && delegate.onCreatePanelMenu(featureId, menu);
    }

    @Nullable
    @Override
    public final View onCreatePanelView(int featureId) {
        return delegate == null ? null : this.delegate.onCreatePanelView(featureId);
    }

    @Override
    public final void onDetachedFromWindow() {
        if (delegate != null) {
            delegate.onDetachedFromWindow();
        }
    }

    @Override
    public final boolean onMenuItemSelected(int featureId, MenuItem item) {
        return delegate != null && delegate.onMenuItemSelected(featureId, item);
    }

    @Override
    public final boolean onMenuOpened(int featureId, Menu menu) {
        return delegate != null && delegate.onMenuOpened(featureId, menu);
    }

    @Override
    public final void onPanelClosed(int featureId, Menu menu) {
        if (delegate != null) {
            delegate.onPanelClosed(featureId, menu);
        }
    }

    @Override
    public final boolean onPreparePanel(int featureId, View view, Menu menu) {
        return delegate != null && delegate.onPreparePanel(featureId, view, menu);
    }

    @Override
    public final boolean onSearchRequested() {
        return delegate != null && delegate.onSearchRequested();
    }

    @Override
    public final boolean onSearchRequested(SearchEvent searchEvent) {
        // Below API 23, this returns false without calling the delegate, because the SearchEvent
        // overload only exists from that level.
        return delegate != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && delegate.onSearchRequested(searchEvent);
    }

    @Override
    public final void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        if (delegate != null) {
            delegate.onWindowAttributesChanged(attrs);
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        if (delegate != null) {
            delegate.onWindowFocusChanged(hasFocus);
        }
    }

    @Nullable
    @Override
    public final ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return delegate == null ? null : this.delegate.onWindowStartingActionMode(callback);
    }

    @Nullable
    @Override
    public final ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        // Below API 23, this returns null without calling the delegate, for the same API-level
        // reason as the typed overload.
        return delegate == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? null : delegate.onWindowStartingActionMode(callback, type);
    }
}
