/*
 * Watches touches for two fingers held still and then shows a toast with the current screen's name
 * and class, taken from the overlay's screenEvent. When the second finger goes down, the listener
 * posts message 2 to a main-looper handler with a five-second delay. A third finger, any lift, or
 * a finger moving past the touch slop removes that message, so the toast appears only if the hold
 * lasts the whole delay. The handler queue, the per-pointer down positions and the cancelled flag
 * form the gesture state that these touch events update. Every call returns false, so the listener
 * never consumes the event.
 */
package com.brasario.px.mobile.editor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.brasario.px.mobile.ScreenEventData;

import java.lang.ref.WeakReference;

public final class ScreenInfoTouchListener implements View.OnTouchListener {
    /**
     * The scaled touch slop, in pixels, from the activity's ViewConfiguration; a finger that moves
     * farther than this from where it went down cancels the gesture.
     */
    private final int touchSlop;
    final Activity activity;
    /**
     * The handler reads the toast's context through this weak reference when message 2 fires.
     */
    private WeakReference<Activity> activityRef;
    private Handler handler;
    /**
     * Once this is set, handleMove skips its distance checks; it is reset when a first finger goes
     * down on an empty map, or when the gesture ends with ACTION_UP or ACTION_CANCEL.
     */
    private boolean cancelled;
    /**
     * Holds the down position of each finger in the current gesture, keyed by pointer id; lifted
     * fingers stay here until the whole gesture ends.
     */
    private SparseArray<PointF> pointers;
    final ScreenInfoOverlay overlay;

    public ScreenInfoTouchListener(ScreenInfoOverlay overlay, Activity activity) {
        this.overlay = overlay;
        this.activity = activity;
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        cancelled = false;
        pointers = new SparseArray<>();
        activityRef = new WeakReference<>(activity);
        // The handler uses the main looper, so the delayed message runs on the UI thread, where
        // the Toast is made.
        handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public final boolean handleMessage(Message message) {
                switch (message.what) {
                    // Message 2 is the only one handled; the second finger's down posts it and
                    // every cancel path removes it.
                    case 2:
                        // Two fingers were held long enough: show the current screen's info
                        Activity activity = activityRef.get();

                        // The toggle is checked again when the message fires, so a toggle that is
                        // off at that moment shows no toast.
                        if (overlay.toggle.isEnabled()) {
                            overlay.log.debug("Event Triggered");

                            ScreenEventData event = overlay.screenEvent;
                            String screenName = null;
                            String screenClass = null;

                            // A null screenEvent leaves both values null, and the toast shows them
                            // as "undefined", the same as empty strings.
                            if (event != null) {
                                screenName = event.screenName();
                                screenClass = event.screenClass();
                            }

                            Toast.makeText(activity, "Screen Name: " + (TextUtils.isEmpty(screenName) ? "undefined" : screenName) + "\n" + "Screen Class: " + (TextUtils.isEmpty(screenClass) ? "undefined" : screenClass), Toast.LENGTH_LONG).show();
                            return false;
                        }

                        return false;
                }

                return false;
            }
        });
    }

    /**
     * Compares each current pointer with its recorded down point by straight-line distance. For
     * example, a finger that goes down at (100,100) and moves to (106,108) has travelled 10 px,
     * which cancels the gesture when the slop is 8.
     */
    private void handleMove(MotionEvent event) {
        if (!cancelled) {
            int pointerCount = event.getPointerCount();

            int i = 0;
            while (i < pointerCount) {
                int pointerId = event.getPointerId(i);
                PointF current = new PointF(event.getX(i), event.getY(i));
                // A finger whose down was not tracked counts as not moved.
                PointF down = pointers.get(pointerId, current);
                double distance = Math.sqrt(Math.pow(down.x - current.x, 2.0D) + Math.pow(down.y - current.y, 2.0D));
                // The comparison is strict, so a move of exactly touchSlop pixels still counts as
                // holding still.
                if (distance > touchSlop) {
                    overlay.log.debug("Action - up: Canceling event - moved");
                    cancelled = true;
                    handler.removeMessages(2);
                }

                ++i;
            }

        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public final boolean onTouch(View view, MotionEvent event) {
        // While the toggle is off, no pointer state is recorded or cleared.
        if (!overlay.toggle.isEnabled()) {
            return false;
        } else {

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:

                    int actionIndex = event.getActionIndex();
                    int pointerId = event.getPointerId(actionIndex);

                    // An empty map means this down starts a new gesture, so an earlier cancel is
                    // forgotten.
                    int size = pointers.size();
                    if (size == 0) {
                        cancelled = false;
                    }

                    pointers.put(pointerId, new PointF(event.getX(actionIndex), event.getY(actionIndex)));

                    // The pointer count includes the finger that just went down: the second down
                    // posts the delayed message and a third down removes it.
                    size = event.getPointerCount();
                    if (size == 2) {
                        handler.sendEmptyMessageDelayed(2, ScreenInfoOverlay.holdDelayMillis);
                        return false;
                    }

                    if (size > 2) {
                        handler.removeMessages(2);
                        return false;
                    }

                    return false;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_POINTER_UP:
                    // The map still holds fingers already lifted, so with three fingers down,
                    // lifting one gives a size of 3 and marks the gesture cancelled.
                    if (pointers.size() != 2) {
                        overlay.log.debug("Action - up: Canceling event - touches count not fit");
                        cancelled = true;
                    }

                    // Tracked pointers are cleared only when the last finger lifts or the gesture
                    // is cancelled.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                        pointers.clear();
                        cancelled = false;
                    }

                    // Any finger lifting removes the pending message, so both fingers must stay
                    // down for the full delay.
                    handler.removeMessages(2);
                    return false;
                case MotionEvent.ACTION_MOVE:
                    handleMove(event);
                    return false;
                default:
                    return false;
            }

        }
    }
}
