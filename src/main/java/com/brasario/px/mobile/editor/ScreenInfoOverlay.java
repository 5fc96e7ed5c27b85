/*
 * Groups what the two-finger screen info gesture shares: the hold delay, the latest screen event,
 * an "editor" sub-logger and the enabling toggle.
 */
package com.brasario.px.mobile.editor;

import com.brasario.px.mobile.ScreenEventData;
import com.brasario.px.mobile.ScreenEventToggle;
import com.brasario.px.mobile.integrations.Logger;

import java.util.concurrent.TimeUnit;

public final class ScreenInfoOverlay {
    /**
     * The delay is 5000 ms, and two fingers must stay down this long before the info toast is
     * shown.
     */
    static final long holdDelayMillis = TimeUnit.SECONDS.toMillis(5);
    public ScreenEventData screenEvent;
    final Logger log;
    ScreenEventToggle toggle;

    public ScreenInfoOverlay(Logger log, ScreenEventToggle toggle) {
        this.log = log.subLog("editor");
        this.toggle = toggle;
    }
}
