/*
 * Each constant or factory wraps one occurrence as a named command whose run method calls at most
 * one PayloadVisitor callback, with the captured payload or id. The caller hands run a visitor and
 * the current Settings, but only SETTINGS_UPDATED reads the settings. FLUSH, RESET and
 * SETTINGS_UPDATED carry no data, so they are shared single instances, while payload events are
 * built per call. The activity lifecycle events run nothing.
 */
package com.brasario.px.mobile;

import android.app.Activity;
import android.os.Bundle;

import com.brasario.px.mobile.integrations.CustomPayload;
import com.brasario.px.mobile.integrations.IdentifyPayload;
import com.brasario.px.mobile.integrations.InnerPayload;
import com.brasario.px.mobile.integrations.PayloadVisitor;
import com.brasario.px.mobile.integrations.ScreenPayload;

/**
 * One thing that happened in the client, handed to each integration on the main thread.
 */
abstract class ClientEvent {
    private final String name;

    /**
     * The constructor is private, so every event is an anonymous subclass declared in this class.
     */
    private ClientEvent(String name) {
        this.name = name;
    }

    abstract void run(PayloadVisitor<?> visitor, Settings settings);

    @Override
    public String toString() {
        // This is the name given at construction; run does not depend on it.
        return name;
    }

    static final ClientEvent FLUSH = new ClientEvent("Flush") {
        @Override
        void run(PayloadVisitor<?> visitor, Settings settings) {
            visitor.onComplete();
        }
    };

    static final ClientEvent RESET = new ClientEvent("Reset") {
        @Override
        void run(PayloadVisitor<?> visitor, Settings settings) {
            visitor.reset();
        }
    };

    static final ClientEvent SETTINGS_UPDATED = new ClientEvent("SettingsUpdated") {
        @Override
        void run(PayloadVisitor<?> visitor, Settings settings) {
            visitor.onPayload(settings);
        }
    };

    /**
     * The payload reference is captured, not copied, so visitors see it as it is when run
     * executes.
     */
    static ClientEvent identify(final IdentifyPayload payload) {
        return new ClientEvent("Identify") {
            @Override
            void run(PayloadVisitor<?> visitor, Settings settings) {
                visitor.onIdentify(payload);
            }
        };
    }

    static ClientEvent screen(final ScreenPayload payload) {
        return new ClientEvent("Screen") {
            @Override
            void run(PayloadVisitor<?> visitor, Settings settings) {
                visitor.onScreen(payload);
            }
        };
    }

    static ClientEvent custom(final CustomPayload payload) {
        return new ClientEvent("Custom") {
            @Override
            void run(PayloadVisitor<?> visitor, Settings settings) {
                visitor.onCustom(payload);
            }
        };
    }

    static ClientEvent appEvent(final InnerPayload payload) {
        return new ClientEvent("AppEvent") {
            @Override
            void run(PayloadVisitor<?> visitor, Settings settings) {
                visitor.onInner(payload);
            }
        };
    }

    /**
     * A new session clears the per-session state of the integrations.
     */
    static ClientEvent sessionChanged(String sessionId) {
        // sessionId is not used: every session change resets the visitors the same way RESET does.
        return new ClientEvent("SessionChanged") {
            @Override
            void run(PayloadVisitor<?> visitor, Settings settings) {
                visitor.reset();
            }
        };
    }

    static ClientEvent identityChanged(final String brasarioId) {
        return new ClientEvent("IdentityChanged") {
            @Override
            void run(PayloadVisitor<?> visitor, Settings settings) {
                visitor.onEvent(brasarioId);
            }
        };
    }

    /**
     * The visitors have no activity callbacks, so activity events reach none of them.
     */
    private static ClientEvent activityEvent(String name) {
        // run is empty, so the visitor is never touched; only the name tells these events apart.
        return new ClientEvent(name) {
            @Override
            void run(PayloadVisitor<?> visitor, Settings settings) {
            }
        };
    }

    static ClientEvent activityCreated(Activity activity, Bundle bundle) {
        // activity and bundle are accepted but not kept; only the event name differs among these
        // factories.
        return activityEvent("ActivityCreated");
    }

    static ClientEvent activityStarted(Activity activity) {
        return activityEvent("ActivityStarted");
    }

    static ClientEvent activityResumed(Activity activity) {
        return activityEvent("ActivityResumed");
    }

    static ClientEvent activityPaused(Activity activity) {
        return activityEvent("ActivityPaused");
    }

    static ClientEvent activityStopped(Activity activity) {
        return activityEvent("ActivityStopped");
    }

    static ClientEvent activitySaveInstanceState(Activity activity, Bundle bundle) {
        return activityEvent("ActivitySaveInstanceState");
    }

    static ClientEvent activityDestroyed(Activity activity) {
        return activityEvent("ActivityDestroyed");
    }
}
