package com.brasario.px.mobile.integrations;

import com.brasario.px.mobile.BrasarioPX;
import com.brasario.px.mobile.PropertyMap;

/**
 * Receives notifications when events are processed.
 */
public abstract class PayloadVisitor<T> {
    /**
     * All callbacks default to no-ops so subclasses override only the events they handle.
     */
    public void onEvent(String brasarioId) {}

    public void onPayload(PropertyMap settings) {}

    public void reset() {}

    public void onIdentify(IdentifyPayload identify) {}

    public void onInner(InnerPayload payload) {}

    public void onScreen(ScreenPayload screen) {}

    public void onCustom(CustomPayload custom) {}

    public void onComplete() {}
    /**
     * Creates a visitor from a settings map and the BrasarioPX instance; getKey identifies the
     * visitor.
     */
    public interface Factory {
        PayloadVisitor<?> create(PropertyMap settings, BrasarioPX client);
        String getKey();
    }
}
