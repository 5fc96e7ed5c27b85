/*
 * Process-wide singleton holding the visitor, identify, brasario and session ids, backed by
 * SharedPreferences opened with the name passed to getOrCreate. The constructor restores stored
 * ids. getSessionId replaces the session id after inactivity longer than the timeout, and persists
 * the id and timestamp while persistence is enabled. updateSettings applies the "session" settings
 * section to the timeout and persistence. The listener hears about session changes here and
 * identity changes from upload replies.
 */
package com.brasario.px.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import com.brasario.px.mobile.utils.Preconditions;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

class SessionManager {
    /**
     * In seconds: 30 minutes is 1800, which gives a default sessionTimeoutMillis of 1800000.
     */
    private static final long SESSION_TIMEOUT = TimeUnit.MINUTES.toSeconds(30L);

    public static final SessionFactory FACTORY = new SessionFactory() {
        @Override
        public final SessionManager create(Context context, String productId) {
            return SessionManager.getOrCreate(context, productId);
        }
    };
    /**
     * volatile so the double-checked creation in getOrCreate publishes a fully built instance;
     * later calls ignore their context and name.
     */
    private static volatile SessionManager instance;
    final SharedPreferences preferences;
    private final Clock clock;
    String sessionId;
    private boolean persistenceEnabled = true;
    private long sessionTimestamp;
    private long sessionTimeoutMillis = TimeUnit.SECONDS.toMillis(SESSION_TIMEOUT);
    SessionListener listener;
    String visitorId;
    String identifyId;
    String brasarioId;

    private SessionManager(SharedPreferences preferences, Clock clock) {
        this.preferences = preferences;
        this.clock = clock;
        // 0 marks the timestamp as not yet loaded, so getSessionId reads the persisted values the
        // first time.
        this.sessionTimestamp = 0L;
        this.visitorId = this.preferences.getString("px-visitor-id", null);
        this.identifyId = this.preferences.getString("px-identify-id", null);
        this.brasarioId = this.preferences.getString("px-brasario-id", null);
    }

    static SessionManager getInstance() {
        return instance;
    }

    static SessionManager getOrCreate(Context context, String name) {
        if (instance == null) {
            synchronized (SessionManager.class) {
                if (instance == null) {
                    instance = new SessionManager(Preconditions.getPreferences(context, name), new Clock());
                }
            }
        }

        return instance;
    }

    final void updateSettings(Settings settings) {
        if (settings != null) {
            long previousTimeout = this.sessionTimeoutMillis;
            boolean previousPersistence = this.persistenceEnabled;
            PropertyMap sessionObj = Settings.getSection(settings, "session");
            long sessionTimeout = previousTimeout;
            if (sessionObj.containsKey("timeout")) {
                // Example: a timeout of 600 becomes 600000 ms, and a timeout of 0 turns off expiry
                // because getSessionId only checks positive timeouts.
                sessionTimeout = TimeUnit.SECONDS
                        .toMillis(sessionObj.getLong("timeout", SESSION_TIMEOUT));
            }
            // A missing persistence flag keeps the current setting.
            boolean persistence = sessionObj.getBoolean("persistence", previousPersistence);
            if (sessionTimeout != this.sessionTimeoutMillis || persistence != this.persistenceEnabled) {
                this.sessionTimeoutMillis = sessionTimeout;
                this.persistenceEnabled = persistence;
            }
        }
    }

    // Returns the current session id, starting a new session after the timeout and notifying the listener.
    public final String getSessionId() {
        String previousSessionId = this.sessionId;
        long timestamp = System.currentTimeMillis();
        if (this.persistenceEnabled && this.sessionId == null && this.sessionTimestamp == 0L) {
            this.sessionId = this.preferences.getString("px-session-id", null);
            this.sessionTimestamp = this.preferences.getLong("px-session-timestamp", 0L);
        }

        // Example: with a 30-minute timeout and a last call 31 minutes ago, the id is cleared and
        // a new one is generated below.
        if (this.sessionTimeoutMillis > 0L && timestamp - this.sessionTimestamp > this.sessionTimeoutMillis) {
            this.sessionId = null;
        }

        SharedPreferences.Editor editor = null;
        if (this.persistenceEnabled) {
            editor = this.preferences.edit();
        }

        boolean changed = false;
        if (this.sessionId == null) {
            changed = true;
            this.sessionId = UUID.randomUUID().toString();
            if (this.persistenceEnabled && editor != null) {
                editor.putString("px-session-id", this.sessionId);
            }
        }

        // Refreshed on every call, so the timeout measures time since the last call rather than
        // since the session started.
        this.sessionTimestamp = timestamp;
        if (changed && this.listener != null) {
            // The listener runs before the editor is applied; previousSessionId is null on the
            // first session.
            this.listener.onSessionChanged(this.sessionId, previousSessionId);
        }

        if (this.persistenceEnabled && editor != null) {
            editor.putLong("px-session-timestamp", this.sessionTimestamp);
            editor.apply();
        }

        return this.sessionId;
    }

    final String getVisitorId() {

        // Created once and persisted under px-visitor-id, which the constructor restores, so the
        // id stays the same across restarts.
        if (this.visitorId == null) {
            synchronized (this) {
                if (this.visitorId == null) {
                    this.visitorId = UUID.randomUUID().toString();
                    this.preferences.edit().putString("px-visitor-id", this.visitorId).apply();
                }
            }
        }

        return this.visitorId;
    }

    interface SessionFactory {
        SessionManager create(Context context, String productId);
    }

    /**
     * Both callbacks do nothing by default, so subclasses override only what they need.
     */
    public static class SessionListener {
        public void onSessionChanged(String newSessionId, String previousSessionId) { }

        public void onIdentityChanged(String newIdentityId, String previousIdentityId) { }
    }

    static final class Clock { }
}
