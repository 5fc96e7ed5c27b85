package com.brasario.px.mobile;

/**
 * Tells the screen-info overlay whether it may react to touches.
 */
public interface ScreenEventToggle {
    boolean isEnabled();
}
