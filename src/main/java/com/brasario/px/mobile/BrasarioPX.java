/*
 * Builds and runs an analytics client that turns app activity and explicit calls into payloads and
 * hands them to integrations. Builder checks its options, assembles the collaborators and calls
 * the constructor. The constructor loads cached settings, starts an asynchronous settings load,
 * and registers activity lifecycle callbacks and an optional crash handler. Public tracking calls
 * check their input on the caller's thread, then submit work to the event executor, where
 * sendPayload stamps ids and context and posts a ClientEvent to the main thread for
 * notifyIntegrations. The shared settings field is replaced by each fetch; SettingsApplier builds
 * the integrations on the first apply and schedules later refreshes on a dedicated HandlerThread
 * under message code 123.
 */
package com.brasario.px.mobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brasario.px.mobile.integrations.BasePayload;
import com.brasario.px.mobile.integrations.CustomPayload;
import com.brasario.px.mobile.integrations.IdentifyPayload;
import com.brasario.px.mobile.integrations.InnerPayload;
import com.brasario.px.mobile.integrations.Logger;
import com.brasario.px.mobile.integrations.PayloadVisitor;
import com.brasario.px.mobile.integrations.ScreenPayload;
import com.brasario.px.mobile.editor.ScreenInfoOverlay;
import com.brasario.px.mobile.editor.ScreenInfoTouchListener;
import com.brasario.px.mobile.window.TouchDispatchCallback;
import com.brasario.px.mobile.utils.Preconditions;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.brasario.px.mobile.utils.Preconditions.checkNotNull;
import static com.brasario.px.mobile.utils.Preconditions.closeQuietly;
import static com.brasario.px.mobile.utils.Preconditions.copyPreferences;
import static com.brasario.px.mobile.utils.Preconditions.getInputStream;
import static com.brasario.px.mobile.utils.Preconditions.getPreferences;
import static com.brasario.px.mobile.utils.Preconditions.getResourceId;
import static com.brasario.px.mobile.utils.Preconditions.getStringResource;
import static com.brasario.px.mobile.utils.Preconditions.isClassAvailable;
import static com.brasario.px.mobile.utils.Preconditions.isNull;
import static com.brasario.px.mobile.utils.Preconditions.isNullOrEmpty;
import static com.brasario.px.mobile.utils.Preconditions.readString;

@SuppressWarnings("WeakerAccess")
public class BrasarioPX {
    /**
     * Stored in seconds (600) and converted to milliseconds by getExpiryTime when the "client"
     * section has no refreshInterval.
     */
    private static final long defaultRefreshInterval = TimeUnit.MINUTES.toSeconds(10);
    /**
     * Stored in seconds (60) and converted to milliseconds by getRetryInterval when the "client"
     * section has no refreshRetry.
     */
    private static final long defaultRetryInterval = TimeUnit.MINUTES.toSeconds(1);

    /**
     * Expiry is the stored "timestamp" in ms plus refreshInterval seconds converted to ms.
     * Example: timestamp 1,000,000 with no refreshInterval gives 1,000,000 + 600,000 = 1,600,000.
     * When timestamp reads as 0 the result lies in the distant past, so such settings count as
     * expired.
     */
    static long getExpiryTime(Settings settings) {
        return settings.getLong("timestamp", 0)
                + TimeUnit.SECONDS.toMillis(Settings.getSection(settings, "client").getLong("refreshInterval", defaultRefreshInterval));
    }

    /**
     * Example: refreshRetry 30 gives 30,000 ms; with no value the 60-second default gives 60,000
     * ms.
     */
    static long getRetryInterval(Settings settings) {
        return TimeUnit.SECONDS.toMillis(Settings.getSection(settings, "client").getLong("refreshRetry", defaultRetryInterval));
    }

    /**
     * Everything is handed to this handler with post(Runnable), which runs the runnable and never
     * reaches handleMessage; a message sent with a what code ends in the AssertionError.
     */
    static final Handler mainThreadHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            throw new AssertionError("Unknown handler message received: " + msg.what);
        }
    };

    /**
     * Tags of every client built and not shut down. All access synchronizes on the list itself:
     * build adds a tag and shutdown removes it, so two live clients cannot share a tag.
     */
    static final List<String> clientTags = new ArrayList<>(1);

    static final DefaultProperties defaultProperties = new DefaultProperties();

    /**
     * Volatile so the unlocked fast-path read in with() sees a fully built instance published by
     * another thread.
     */
    @SuppressLint("StaticFieldLeak")
    static volatile BrasarioPX singletonInstance = null;

    /**
     * Specifies the verbosity of BrasarioPX's built-in logging.
     */
    public enum LogLevel {
        /**
         * No logging.
         */
        NONE,
        /**
         * Use this if you want to be notified when things actually "happen" with BrasarioPX.
         */
        INFO,
        /**
         * Includes debug messages.
         */
        DEBUG,
        /**
         * Kept only for compatibility; log() treats it like any other level except NONE.
         */
        @Deprecated
        BASIC,
        /**
         * Don't miss anything: log every event. Useful during app development.
         */
        VERBOSE;

        /**
         * True for every level except NONE.
         */
        public boolean log() {
            return this != NONE;
        }
    }

    /**
     * Fluent API for creating {@link BrasarioPX} instances.
     */
    public static class Builder {
        private final Context context;
        private String productId;
        private String tag;

        /**
         * Passed to ContextInfo.getContextInfo in build.
         */
        private boolean collectDeviceId = true;
        /**
         * Allowed range is 1 to 250, enforced by flushQueueSize.
         */
        private int flushQueueSize = 20;
        /**
         * Held in milliseconds whatever unit the caller used.
         */
        private long flushIntervalMillis = 30 * 1000; // 30s.
        private boolean trackLifecycle = true;
        private boolean trackCrash = true;
        private boolean recordScreenViews = true;
        /**
         * Null until logLevel() is called; build falls back to NONE.
         */
        private LogLevel logLevel;
        /**
         * Build falls back to Crypto.none() when this is still null.
         */
        private Crypto crypto;
        /**
         * Build falls back to SessionManager.FACTORY when this is null.
         */
        private SessionManager.SessionFactory sessionFactory;
        /**
         * When null, build creates a single-thread executor, so tracking tasks run one at a time
         * in submission order.
         */
        private ExecutorService executor;
        /**
         * Handed as-is, possibly null, to EndpointConfig.setBaseUrl; a non-empty "proxyOverride"
         * in the connection settings later replaces the base URL.
         */
        private String proxyUrl = null;
        /**
         * 15,000 ms by default; connectionTimeout keeps it between 5,000 and 30,000 ms.
         */
        private long connectTimeout = TimeUnit.SECONDS.toMillis(15);
        /**
         * 20,000 ms by default; readTimeout sets it without bounds.
         */
        private long readTimeout = TimeUnit.SECONDS.toMillis(20);

        /**
         * Start building a new {@link BrasarioPX} instance.
         *
         * @param context   A context.
         * @param productId For project-specific APIs, use your project Id.
         */
        public Builder(Context context, String productId) {
            // Checked first because the permission check below needs a usable context.
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }

            // The client downloads settings over HTTP, so building fails early without this
            // permission.
            if (!Preconditions.hasPermission(context, Manifest.permission.INTERNET)) {
                throw new IllegalArgumentException("INTERNET permission is required.");
            }
            this.context = context;
            // Build and the constructor cast the application context to Application, so it must
            // exist.
            if (this.context.getApplicationContext() == null) {
                throw new IllegalArgumentException("Application context must not be null.");
            }
            // The product id is also the default tag used in build.
            if (isNullOrEmpty(productId)) {
                throw new IllegalArgumentException("Product Id must not be null or empty.");
            }
            this.productId = productId;

        }

        /**
         * Set a tag for this client. This is purely cosmetic for differentiating instances in
         * debug logs. It defaults to your project id.
         *
         * @throws IllegalArgumentException if tag is null or an empty string.
         */
        public Builder tag(String tag) {
            // Rejects null and "" so the duplicate-tag check in build always compares real names.
            if (Preconditions.isNullOrEmpty(tag)) {
                throw new IllegalArgumentException("tag must not be null or empty.");
            }
            this.tag = tag;
            return this;
        }

        /**
         * Whether to collect the device id as part of the context.
         *
         * @param collect whether to collect the device id.
         * @see ContextInfo#getContextInfo(Context, boolean)
         */
        public Builder collectDeviceId(boolean collect) {
            this.collectDeviceId = collect;
            return this;
        }

        /**
         * Set the maximum number of messages in the queue before flushing.
         *
         * @param maxQueueSize the maximum number of messages in the queue.
         * @throws IllegalArgumentException if maxQueueSize is less than or equal to zero or greater than
         *                                  {@code 250}.
         */
        public Builder flushQueueSize(int maxQueueSize) {
            // Zero and negative sizes are both rejected here; the upper bound follows.
            if (maxQueueSize <= 0) {
                throw new IllegalArgumentException("flushQueueSize must be greater than or equal to zero.");
            }
            if (maxQueueSize > 250) {
                throw new IllegalArgumentException("flushQueueSize must be less than or equal to 250.");
            }
            this.flushQueueSize = maxQueueSize;
            return this;
        }

        /**
         * Set the maximum time to wait before flushing the message queue.
         *
         * @param flushInterval maximum time to wait before flushing, in the given time unit.
         * @throws IllegalArgumentException if flushInterval is less than or equal to zero.
         */
        public Builder flushInterval(long flushInterval, TimeUnit timeUnit) {
            if (timeUnit == null) {
                throw new IllegalArgumentException("timeUnit must not be null.");
            }
            if (flushInterval <= 0) {
                throw new IllegalArgumentException("flushInterval must be greater than zero.");
            }
            // Example: flushInterval(2, MINUTES) stores 120,000 ms.
            this.flushIntervalMillis = timeUnit.toMillis(flushInterval);
            return this;
        }

        /**
         * Whether to track application lifecycle events.
         */
        public Builder trackApplicationLifecycleEvents(boolean shouldTrack) {
            trackLifecycle = shouldTrack;
            return this;
        }

        /**
         * To track screen automatically when activity starts
         * otherwise to call {@link BrasarioPX#screen(ScreenEventData)} by user manually
         */
        @SuppressWarnings("unused")
        public Builder recordScreenViews(boolean shouldTrack) {
            recordScreenViews = shouldTrack;
            return this;
        }

        /**
         * Whether to listen for uncaught crashes and report them.
         */
        public Builder trackApplicationCrash(boolean trackApplicationCrash) {
            trackCrash = trackApplicationCrash;
            return this;
        }

        /**
         * Set the log-level for the {@link Logger}
         */
        public Builder logLevel(LogLevel logLevel) {
            if (logLevel == null) {
                throw new IllegalArgumentException("LogLevel must not be null.");
            }
            this.logLevel = logLevel;
            return this;
        }

        /**
         * Use a {@link Crypto} to encrypt/decrypt sensitive data on disk.
         */
        public Builder crypto(Crypto crypto) {
            if (crypto == null) {
                throw new IllegalArgumentException("Crypto must not be null.");
            }
            this.crypto = crypto;
            return this;
        }

        /**
         * Use Proxy URL for supported backend to receive events for particular project.
         */
        public Builder proxy(final String proxyUrl) {
            this.proxyUrl = proxyUrl;
            return this;
        }

        /**
         * Sets the connection timeout, clamped between 5 and 30 seconds.
         */
        @SuppressWarnings("unused")
        public Builder connectionTimeout(int value, @NonNull TimeUnit timeUnit) {
            // Example: 2 seconds becomes 5,000 ms, 45 seconds becomes 30,000 ms and 10 seconds
            // stays 10,000 ms.
            long connectionTimeout = timeUnit.toMillis(value);
            long minTimeOut = TimeUnit.SECONDS.toMillis(5);
            long maxTimeOut = TimeUnit.SECONDS.toMillis(30);
            if (connectionTimeout < minTimeOut) {
                connectionTimeout = minTimeOut;
            } else if (connectionTimeout > maxTimeOut) {
                connectionTimeout = maxTimeOut;
            }
            this.connectTimeout = connectionTimeout;
            return this;
        }

        /**
         * Sets the read timeout.
         */
        @SuppressWarnings("unused")
        public Builder readTimeout(int value, @NonNull TimeUnit timeUnit) {
            // Unlike connectionTimeout there is no clamping; build narrows the value to int.
            this.readTimeout = timeUnit.toMillis(value);
            return this;
        }

        /**
         * Create a {@link BrasarioPX} client with the given arguments.
         */
        public BrasarioPX build() {
            // Falls back to the product id, so two clients for the same product need distinct tags
            // to coexist.
            if (isNullOrEmpty(tag)) {
                tag = productId;
            }

            // The check and the add run under one lock so two threads building with the same tag
            // cannot both pass.
            synchronized (clientTags) {
                if (clientTags.contains(tag)) {
                    throw new IllegalStateException("Duplicate brasarioPX client created with tag: " + tag
                            + ". If you want to use multiple BrasarioPX clients, use a different productId or "
                            + "set a tag via the builder during construction.");
                }
                clientTags.add(tag);
            }

            if (logLevel == null) {
                logLevel = LogLevel.NONE;
            }
            if (crypto == null) {
                crypto = Crypto.none();
            }

            if (sessionFactory == null) {
                sessionFactory = SessionManager.FACTORY;
            }

            // Becomes the client's fetchExecutor, which fetchSettings uses for the blocking config
            // download; shutdown only stops it when it is of this type.
            Preconditions.NetworkExecutor networkExecutor = new Preconditions.NetworkExecutor();
            EndpointConfig config = new EndpointConfig().setBaseUrl(proxyUrl);
            // The timeouts are in milliseconds and are narrowed to int for the connection
            // settings.
            config.connectTimeout = (int) connectTimeout;
            config.readTimeout = (int) readTimeout;
            IntegrationStats stats = new IntegrationStats();

            PayloadSerializer serializer = PayloadSerializer.INSTANCE;
            // Becomes settingsClient; fetchSettings reads its config and apiKey to build the
            // download URL.
            HttpTransport configTransport = new HttpTransport(productId, config);
            Application app = (Application) context.getApplicationContext();
            // Settings are cached per tag, so clients with different tags keep separate settings.
            Settings.Store settingsStore = new Settings.Store(app, serializer, tag);
            // The per-tag "enabled" flag is the user opt-out that sendPayload checks before every
            // payload and that enabled() and setEnable() read and write.
            BooleanPreference enabledPreference = new BooleanPreference(getPreferences(app, tag), "enabled");

            Logger logger = Logger.with(logLevel);
            ContextInfo contextInfo = ContextInfo.getContextInfo(app, collectDeviceId);
            // Starts at 1; sendPayload waits on it for up to 15 seconds so payloads carry the
            // advertising id when it arrives in time.
            CountDownLatch adIdLatch = new CountDownLatch(1);
            // The advertising-id lookup runs only when Google Play services' AdvertisingIdClient
            // is on the classpath; the task receives the latch together with the shared
            // contextInfo.
            if (isClassAvailable("com.google.android.gms.ads.identifier.AdvertisingIdClient")) {
                new AdvertisingIdTask(contextInfo, adIdLatch, logger).execute(app);
            } else {
                logger.debug("Not collecting advertising ID because com.google.android.gms.ads.identifier.AdvertisingIdClient"
                        + " was not found on the classpath.");
                // Released at once when there is no lookup, so sendPayload never waits.
                adIdLatch.countDown();
            }

            // Only PayloadDispatcher's factory is registered; the list is wrapped unmodifiable and
            // SettingsApplier nulls the field once the integrations exist.
            List<PayloadVisitor.Factory> payloadVisitorFactories = new ArrayList<PayloadVisitor.Factory>(1);
            payloadVisitorFactories.add(PayloadDispatcher.FACTORY);
            // Prepare executor service for Android App
            ExecutorService eventExecutor = executor;
            if (eventExecutor == null) {
                eventExecutor = Executors.newSingleThreadExecutor();
            }
            // For screen auto capture
            ScreenInfoOverlay screenInfoOverlay = new ScreenInfoOverlay(logger, enabledPreference);
            // Arguments are positional and must follow the constructor's order; the network
            // executor goes in as fetchExecutor and the ad-id latch as advertisingIdLatch.
            return new BrasarioPX(context, networkExecutor, stats, contextInfo,
                    logger, tag, Collections.unmodifiableList(payloadVisitorFactories), configTransport, serializer,
                    settingsStore, productId, flushQueueSize, flushIntervalMillis, eventExecutor, trackLifecycle,
                    trackCrash, recordScreenViews, adIdLatch, enabledPreference, crypto, sessionFactory, screenInfoOverlay);
        }
    }

    /**
     * Looks up the app's own package, which is always installed, so a missing package is treated
     * as impossible and raised as an AssertionError.
     */
    private static PackageInfo getPackageInfo(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            return packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError("Package not found: " + context.getPackageName());
        }
    }


    /**
     * Set the singleton instance for your application.
     *
     * @throws IllegalStateException if the default singleton instance has already been set or
     *                               used.
     */
    public static void setSingletonInstance(BrasarioPX client) {
        // Locks the class, as with() does, so an explicit set and the lazy creation cannot both
        // succeed; a call after with() has run throws.
        synchronized (BrasarioPX.class) {
            if (singletonInstance != null) {
                throw new IllegalStateException("Singleton instance already exists.");
            }

            singletonInstance = client;
        }
    }

    /**
     * Get or create the default {@link BrasarioPX} instance.
     * Once this is called, the singleton instance for the app is set and cannot be changed.
     */
    public static BrasarioPX with(Context context) {
        // Double-checked locking. The unlocked read is the fast path, and the second read under
        // the lock ensures only one instance is built. The product id is read from the
        // "brasario_px_product_id" string resource; if that lookup yields 0 or an empty string,
        // getStringResource is tried. Builder throws if both yield nothing.
        if (singletonInstance == null) {
            // Context is required only when an instance has to be built; once the singleton
            // exists, any context, even null, returns it.
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
            synchronized (BrasarioPX.class) {
                if (singletonInstance == null) {
                    int resourceId = getResourceId(context, "string", "brasario_px_product_id");
                    String brasarioProductId = resourceId != 0 ? context.getResources().getString(resourceId) : null;
                    if (TextUtils.isEmpty(brasarioProductId)) {
                        brasarioProductId = getStringResource(context, "brasario_px_product_id");
                    }
                    Builder builder = new Builder(context, brasarioProductId);
                    try {
                        String pkgName = context.getPackageName();
                        // Bitwise test of FLAG_DEBUGGABLE; debuggable builds log at INFO, other
                        // builds keep build's NONE default.
                        boolean isDebuggable = (context.getPackageManager()
                                .getApplicationInfo(pkgName, 0).flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                        if (isDebuggable) {
                            builder.logLevel(LogLevel.INFO);
                        }
                    } catch (PackageManager.NameNotFoundException ignored) {
                    }
                    singletonInstance = builder.build();
                }
            }
        }
        return singletonInstance;
    }

    /**
     * Application is used for all configurations required for BrasarioPX
     */
    final Application application;
    /**
     * Its handler receives per-integration timing messages and its handlerThread is stopped by
     * shutdown.
     */
    final IntegrationStats stats;
    final ContextInfo contextInfo;
    final String tag;
    final String productId;
    final Settings.Store settingsStore;
    /**
     * Integrations by key
     */
    Map<String, PayloadVisitor<?>> integrations;
    /**
     * Used to build integrations. It is made null after the integrations are initialised
     */
    List<PayloadVisitor.Factory> integrationFactories;
    /**
     * SettingsApplier adds each created integration here with false; concurrent because other
     * threads may update it.
     */
    final Map<String, Boolean> integrationReady = new ConcurrentHashMap<String, Boolean>();
    /**
     * All tracking work runs here; the caller's thread only checks its arguments.
     */
    private final ExecutorService eventExecutor;
    /**
     * fetchSettings blocks its calling thread while this executor performs the download.
     */
    final ExecutorService fetchExecutor;
    final HttpTransport settingsClient;
    final PayloadSerializer jsonSerializer;
    final int flushQueueSize;
    final long flushInterval;
    final Logger logger;
    final Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    final Crypto crypto;
    /**
     * Released once the advertising id has been collected
     */
    final CountDownLatch advertisingIdLatch;
    final BooleanPreference enabledPreference;
    /**
     * Holds the screen overlay; trackScreen stores the last screen sent into it and
     * attachTouchTracker skips the overlay listener when it is null.
     */
    private ScreenInfoOverlay screenOverlay;

    /**
     * Background looper where SettingsRefresher runs; scheduleNextUpdate and SettingsApplier post
     * to settingsHandler with what code 123, and shutdown quits the thread.
     */
    HandlerThread settingsThread;
    Handler settingsHandler;

    /**
     * Read on the caller, executor and main threads; code replaces the whole object rather than
     * changing it in place.
     */
    Settings settings;
    SessionManager sessionManager;

    /**
     * Volatile so a shutdown on one thread stops dispatchEvent and checkNotShutdown on other
     * threads.
     */
    volatile boolean isShutdown;

    /**
     * Context object must be created with {@link Application} or {@link Activity} objects.
     *
     * @param tag the client tag
     */
    BrasarioPX(final Context context, ExecutorService fetchExecutor, IntegrationStats stats, ContextInfo contextInfo,
                @NonNull Logger logger, String tag, @NonNull List<PayloadVisitor.Factory> payloadVisitorFactories,
                HttpTransport configTransport, PayloadSerializer serializer, Settings.Store store,
                String productId, int flushQueueSize, long flushInterval, ExecutorService eventExecutor,
                final boolean autoTrackLifecycle, boolean autoTrackCrash, final boolean recordScreenViews, CountDownLatch advertisingIdLatch,
                BooleanPreference enabledPreference, Crypto crypto, SessionManager.SessionFactory sessionFactory, ScreenInfoOverlay overlay) {
        // Prefers the application context; the cast of context itself only works when that context
        // is the Application.
        Application app = (Application) context.getApplicationContext();
        // Context can be application or activity any instanceof is valid
        if (app == null) {
            app = (Application) context;
        }
        this.application = app;
        this.fetchExecutor = fetchExecutor;
        this.stats = stats;
        this.contextInfo = contextInfo;
        this.logger = logger;
        this.tag = tag;
        this.settingsClient = configTransport;
        this.jsonSerializer = serializer;
        this.settingsStore = store;
        this.productId = productId;
        this.flushQueueSize = flushQueueSize;
        this.flushInterval = flushInterval;
        this.advertisingIdLatch = advertisingIdLatch;
        this.enabledPreference = enabledPreference;
        this.integrationFactories = payloadVisitorFactories;
        this.eventExecutor = eventExecutor;
        this.crypto = crypto;
        this.screenOverlay = overlay;

        // Runs before anything reads this tag's preferences so the migrated values are seen.
        migrateSharedPreferencesIfNeeded(app, tag);

        // Always true here, since the field has no initializer; an empty Settings keeps tracking
        // checks from hitting null before the first load finishes.
        if (settings == null) {
            settings = new Settings(new LinkedHashMap<String, Object>());
        }

        // On a new session it sends a SESSION_INITIALIZED payload, with the previous id under
        // "oldSession" when there was one, and then tells the integrations of the change.
        SessionManager.SessionListener sessionListener = new SessionManager.SessionListener() {
            @Override
            public void onSessionChanged(String sessionId, String oldSessionId) {
                EventProperties properties = new EventProperties();
                if (oldSessionId != null) {
                    properties.setValue("oldSession", oldSessionId);
                }
                InnerPayload.InnerPayloadBuilder payloadBuilder = new InnerPayload.InnerPayloadBuilder();
                payloadBuilder.type = BasePayload.EventType.SESSION_INITIALIZED;
                sendPayload(payloadBuilder.setPayload(properties));
                dispatchEvent(ClientEvent.sessionChanged(sessionId));
            }

            @Override
            public void onIdentityChanged(String identityId, String oldIdentityId) {
                // Keeps SessionListener's own handling and adds the integration notification.
                super.onIdentityChanged(identityId, oldIdentityId);
                dispatchEvent(ClientEvent.identityChanged(identityId));
            }
        };
        // One session manager per tag; the listener is attached right after creation.
        this.sessionManager = sessionFactory.create(app, tag);
        this.sessionManager.listener = sessionListener;

        // Cached settings reach the session manager at once, before the asynchronous load below
        // finishes.
        if (settingsStore != null) {
            Settings cached = settingsStore.get();
            this.sessionManager.updateSettings(cached);
        }

        // Started here so settingsHandler exists before SettingsApplier schedules the first
        // refresh.
        settingsThread = new HandlerThread("settings-update");
        settingsThread.start();
        settingsHandler = new Handler(settingsThread.getLooper());


        // First load off the caller's thread: no cache means fetch; expired cache means fetch and
        // keep the cache if the fetch fails; fresh cache is used as is. Example: with expiry
        // 1,600,000 and now 1,700,000 it fetches. With the default single-thread executor,
        // tracking tasks submitted after construction run after this task and see the loaded
        // settings.
        eventExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Settings cached = settingsStore.get();
                Settings data = cached;
                if (isNull(cached)) {
                    data = fetchSettings();
                } else if (getExpiryTime(cached) <= System.currentTimeMillis()) {
                    data = fetchSettings();
                    if (isNull(data)) {
                        data = cached;
                    }
                }
                settings = data;
                // An empty Settings results when there was no cache and the fetch failed.
                if (isNull(settings)) {
                    settings = new Settings(new LinkedHashMap<String, Object>());
                }
                // dispatch to apply settings
                mainThreadHandler.post(new SettingsApplier(BrasarioPX.this, true));
            }
        });

        logger.debug("Created BrasarioPX client for project with tag:%s.", tag);

        // Only onActivityCreated, onActivityStarted and onActivityStopped add behavior; every
        // callback also forwards a ClientEvent to the integrations.
        lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            // Shared across all activities, so install, update and open detection runs only for
            // the first activity created after the client exists.
            private final AtomicBoolean createdFlag = new AtomicBoolean(false);

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {

                // getAndSet runs first, so the flag is spent even when lifecycle tracking is off.
                if (!createdFlag.getAndSet(true) && autoTrackLifecycle) {
                    PackageInfo packageInfo = getPackageInfo(application);
                    EventProperties props;
                    String version = packageInfo.versionName;
                    int build = packageInfo.versionCode;
                    SharedPreferences sharedPreferences = getPreferences(application, tag);
                    String previousVersion = sharedPreferences.getString("version", null);
                    // -1 means no build was ever saved, which is taken as a fresh install.
                    // Example: saved build 41 and current 42 send APP_UPDATED with the previous
                    // values, then APP_OPENED; an equal build sends only APP_OPENED.
                    int previousBuild = sharedPreferences.getInt("build", -1);
                    if (previousBuild == -1) {
                        // Install!
                        props = new EventProperties().setValue("version", version).setValue("build", build);
                        trackAppEvent(BasePayload.EventType.APP_INSTALLED, props);
                    } else if (build != previousBuild) {
                        // Update!
                        props = new EventProperties().setValue("version", version).setValue("build", build).setPreviousVersion(previousVersion).setPreviousBuild(previousBuild);
                        trackAppEvent(BasePayload.EventType.APP_UPDATED, props);
                    }
                    props = new EventProperties().setValue("version", version).setValue("build", build);
                    trackAppEvent(BasePayload.EventType.APP_OPENED, props);
                    // The version and build are saved after the events are queued; trackAppEvent
                    // only submits tasks, so the save does not wait for sending.
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("version", version);
                    editor.putInt("build", build);
                    editor.apply();
                }
                // Runs for every activity, whether or not the lifecycle events were tracked.
                dispatchEvent(ClientEvent.activityCreated(activity, bundle));
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                dispatchEvent(ClientEvent.activityDestroyed(activity));
            }

            @Override
            public void onActivityPaused(Activity activity) {
                dispatchEvent(ClientEvent.activityPaused(activity));
            }

            @Override
            public void onActivityResumed(Activity activity) {
                dispatchEvent(ClientEvent.activityResumed(activity));
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                dispatchEvent(ClientEvent.activitySaveInstanceState(activity, bundle));
            }

            @Override
            public void onActivityStarted(final Activity activity) {
                // Every start installs a fresh tracking callback on the window; onActivityStopped
                // undoes it.
                attachTouchTracker(activity);
                // Needs both the remote screen-tracking setting and the builder flag; trackScreen
                // rechecks the remote setting on the executor.
                if (settings.tracking().autoTrack().isScreenTrackingEnabled() && recordScreenViews) {
                    final PackageManager packageManager = activity.getPackageManager();
                    try {
                        ComponentName componentName = activity.getComponentName();
                        // The screen name is the activity's label from the manifest.
                        CharSequence activityName = packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA).loadLabel(packageManager);
                        Intent intent = activity.getIntent();
                        ScreenEventData eventData = new ScreenEventData(activityName.toString()).putScreenClass(activity.getClass().getName());
                        if (intent != null) {
                            eventData.putIntentAction(intent.getAction());
                            Uri dataUri = intent.getData();
                            if (dataUri != null) {
                                eventData.putIntentData(dataUri.toString());
                            }
                            Bundle extras = intent.getExtras();
                            if (extras != null && !extras.isEmpty()) {
                                PropertyMap properties = new PropertyMap();
                                Set<String> keys = extras.keySet();
                                // Extras are copied as raw values under their own keys.
                                for (String key : keys) {
                                    properties.put(key, extras.get(key));
                                }
                                eventData.putProperties(properties);
                            }
                        }
                        // Passing true marks the event as auto-tracked and lets trackScreen drop
                        // it if screen tracking is later turned off.
                        trackScreen(eventData, true);
                    } catch (final PackageManager.NameNotFoundException e) {
                        // Thrown on the main thread, so a missing activity entry ends the app.
                        throw new AssertionError("Activity Not Found: " + e.toString());
                    }
                }
                dispatchEvent(ClientEvent.activityStarted(activity));
            }

            @Override
            public void onActivityStopped(Activity activity) {
                dispatchEvent(ClientEvent.activityStopped(activity));

                // Decouple the touch tracker from the Activity to avoid leaking the Activity.
                Window window = activity.getWindow();
                if (window != null) {
                    Window.Callback callback = window.getCallback();
                    if (callback instanceof TouchDispatchCallback) {
                        TouchDispatchCallback trackingCallback = (TouchDispatchCallback) callback;
                        // The saved delegate goes back on the window before the tracking callback
                        // drops its listeners and delegate.
                        window.setCallback(trackingCallback.delegate);
                        trackingCallback.touchListeners.clear();
                        trackingCallback.delegate = null;
                    }
                }
            }
        };

        app.registerActivityLifecycleCallbacks(this.lifecycleCallbacks);


        // Chains to the previous default handler rather than replacing it outright.
        if (autoTrackCrash) {
            // Captured when installed, so only handlers set before this client are called.
            final Thread.UncaughtExceptionHandler defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    EventProperties properties = new EventProperties();
                    PropertyMap crashEventProperties = new PropertyMap();
                    if (ex != null) {
                        crashEventProperties.put("name", ex.getClass().getName());
                        crashEventProperties.put("reason", ex.getMessage());
                        ArrayList<String> callStack = new ArrayList<>();
                        for (StackTraceElement stackTraceElement : ex.getStackTrace()) {
                            callStack.add(stackTraceElement.toString());
                        }
                        crashEventProperties.put("callStack", callStack);
                    }
                    if (thread != null) {
                        crashEventProperties.put("threadName", thread.getName());
                    }
                    // The crash details are nested under "crashEventData".
                    properties.put("crashEventData", crashEventProperties);
                    InnerPayload.InnerPayloadBuilder payloadBuilder = new InnerPayload.InnerPayloadBuilder();
                    payloadBuilder.type = BasePayload.EventType.APP_CRASHED;
                    // Called directly on the crashing thread, not via the executor, so the
                    // APP_CRASHED branch of sendPayload can commit the report before the process
                    // ends; SettingsApplier sends it on the next launch.
                    sendPayload(payloadBuilder.setPayload(properties));
                    if (defaultExceptionHandler != null) {
                        defaultExceptionHandler.uncaughtException(thread, ex);
                    }
                    // Exits even when the previous handler returns, so the process never continues
                    // after a crash.
                    System.exit(1);
                }
            });
        }
        // A client built from an Activity misses that activity's created and resumed callbacks, so
        // they are replayed here; onActivityStarted is not replayed, so no automatic screen event
        // is sent for it.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            lifecycleCallbacks.onActivityCreated(activity, null);
            attachTouchTracker(activity);
            lifecycleCallbacks.onActivityResumed(activity);
        }
    }

    /**
     * The listener array holds one entry, which is null when there is no overlay and is then
     * skipped.
     */
    private void attachTouchTracker(Activity activity) {
        View.OnTouchListener[] listeners = {
                screenOverlay == null ? null : new ScreenInfoTouchListener(screenOverlay, activity), // Drawing overlay tracker integration
        };
        // The tracking callback keeps a delegate that onActivityStopped later restores to the
        // window.
        TouchDispatchCallback touchDispatchCallback = new TouchDispatchCallback(activity);
        for (View.OnTouchListener listener : listeners) {
            if (listener != null) {
                touchDispatchCallback.touchListeners.add(listener);
            }
        }
        // Activities without a window keep their callback.
        if (activity != null && activity.getWindow() != null) {
            activity.getWindow().setCallback(touchDispatchCallback);
        }
    }

    /**
     * One-time copy from the shared "brasario-px-android" preferences into this tag's
     * preferences. The "namespaceSharedPreferences" flag is cleared afterwards, so later runs skip
     * the copy.
     */
    private void migrateSharedPreferencesIfNeeded(Application application, String tag) {
        SharedPreferences prefs = getPreferences(application, tag);
        BooleanPreference needsMigration = new BooleanPreference(prefs, "namespaceSharedPreferences");
        // When the flag is set, the old shared file is copied into this tag's preferences and the
        // flag is then cleared.
        if (needsMigration.get()) {
            SharedPreferences defaultPrefs = application.getSharedPreferences("brasario-px-android", Context.MODE_PRIVATE);
            copyPreferences(defaultPrefs, prefs);
            needsMigration.set(false);
        }
    }

    /**
     * Checks run on the caller's thread and throw there; the task repeats the enabled check
     * because settings may change before it runs, and its errors are only logged.
     */
    private void trackCustom(@NonNull final String event, @Nullable final Map<String, Object> properties) {
        if (!settings.tracking().isEnabled()) {
            return;
        }
        checkNotShutdown();

        if (isNullOrEmpty(event)) {
            throw new IllegalArgumentException("event must not be null or empty.");
        }
        eventExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!settings.tracking().isEnabled()) {
                        return;
                    }
                    CustomPayload.CustomPayloadBuilder builder = new CustomPayload.CustomPayloadBuilder(event);
                    if (properties != null) {
                        checkNotNull(properties, "properties");
                        // Snapshot in insertion order, so later changes to the caller's map do not
                        // reach the payload.
                        builder.eventData = Collections.unmodifiableMap(new LinkedHashMap<>(properties));
                    }
                    sendPayload(builder);
                } catch (Throwable e) {
                    logger.error(e, "MAJOR ERROR!!! - custom");
                }
            }
        });
    }

    /**
     * Blocks the calling thread until the download finishes. On success the result is stored in
     * memory and saved as JSON under the store key; network, HTTP and parse failures arrive as
     * ExecutionException and yield null.
     */
    final Settings fetchSettings() {
        try {
            Settings downloaded = fetchExecutor.submit(new Callable<Settings>() {
                @Override
                public Settings call() throws Exception {
                    logger.subLog("network").verbose("downloadSettings starts");

                    Settings data = null;
                    HttpTransport.DownloadConnection response = null;
                    try {
                        EndpointConfig config = settingsClient.config;
                        // URL is base URL + "/rte/v1/mobile/config?apiKey=" + apiKey; any status
                        // other than 200 becomes an IOException and therefore a null result.
                        HttpURLConnection connection = config.openConnection(config.baseUrl + "/rte/v1/mobile/config?apiKey=" + settingsClient.apiKey);
                        int responseCode = connection.getResponseCode();
                        if (responseCode != 200) {
                            connection.disconnect();
                            throw new IOException("HTTP " + responseCode + ": " + connection.getResponseMessage());
                        }
                        response = new HttpTransport.DownloadConnection(connection, getInputStream(connection));
                        String json = readString(response.input);
                        Map<String, Object> rawMap = jsonSerializer.fromJson(json);
                        logger.subLog("network").verbose("settings arrived: %s", rawMap);
                        data = Settings.fromMap(rawMap);
                    } finally {
                        // Runs on success and failure; response is still null when the request
                        // failed before the stream was opened.
                        closeQuietly(response);
                    }
                    return data;
                }
            }).get();
            // Reached only when the download succeeded, so a failure leaves the cached settings as
            // they were.
            settingsStore.value = downloaded;
            String serialised = settingsStore.serializer.toJson(downloaded);
            settingsStore.preferences.edit().putString(settingsStore.key, serialised).apply();
            return downloaded;
        } catch (final InterruptedException e) {
            logger.error(e, "Thread interrupted while fetching settings.");
        } catch (final ExecutionException e) {
            logger.error(e, "Unable to fetch settings. Retrying in %s sec.", defaultRetryInterval);
        }
        return null;
    }

    /**
     * Name checks throw on the caller's thread; auto-tracked screens are dropped inside the task
     * if screen tracking is off by the time it runs.
     */
    final void trackScreen(@Nullable final ScreenEventData eventData, final boolean autoTrack) {
        if (!settings.tracking().isEnabled()) {
            return;
        }
        checkNotShutdown();
        if (isNull(eventData) || isNullOrEmpty(eventData.screenName())) {
            throw new IllegalArgumentException("Name must be provided.");
        }
        eventExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!settings.tracking().isEnabled()) {
                        return;
                    }
                    if (autoTrack) {
                        if (!settings.tracking().autoTrack().isScreenTrackingEnabled()) {
                            return;
                        }
                    }
                    ScreenPayload.ScreenPayloadBuilder builder = new ScreenPayload.ScreenPayloadBuilder();
                    checkNotNull(eventData, "ScreenEventData");
                    builder.data = eventData;
                    if (autoTrack) {
                        builder.markAutoTracked();
                    }
                    sendPayload(builder);
                    // Stores the screen just sent on the overlay used by the touch listener.
                    screenOverlay.screenEvent = eventData;
                } catch (Throwable e) {
                    logger.error(e, "MAJOR ERROR!!! - screen");
                }
            }
        });
    }

    /**
     * Silently drops events after shutdown rather than throwing. The hop through the event
     * executor keeps these events in order behind earlier tracking tasks before they reach the
     * main thread.
     */
    final void dispatchEvent(final ClientEvent event) {
        if (isShutdown) {
            return;
        }
        eventExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyIntegrations(event);
                        }
                    });
                } catch (Throwable e) {
                    logger.error(e, "MAJOR ERROR!!! - runOnMainThread");
                }
            }
        });
    }

    /**
     * Runs on the event executor, or on the crashing thread for APP_CRASHED. Nothing happens when
     * the user opted out or tracking is off remotely. Once the latch is released the wait returns
     * at once, so only early payloads can be delayed up to 15 seconds.
     */
    final void sendPayload(BasePayload.PayloadBuilder<?, ?> builder) {
        // no opt out & enabled
        if (enabledPreference.get() && settings.tracking().isEnabled()) {
            boolean onNextEventTriggerIdentifying = false;
            // ensure advertising id is collected
            try {
                advertisingIdLatch.await(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                logger.error(e, "Thread interrupted while waiting for advertising ID.");
            }
            // A count still at 1 means the wait timed out or was interrupted.
            if (advertisingIdLatch.getCount() == 1) {
                logger.debug("Advertising ID may not be collected because the API did not respond within 15 seconds.");
            }

            // The shared contextInfo is copied into a LinkedHashMap and wrapped unmodifiable, so
            // this payload keeps the values it saw even if contextInfo changes later.
            ContextInfo contextCopy = new ContextInfo(contextInfo);
            LinkedHashMap<String, Object> contextMap = new LinkedHashMap<String, Object>(contextCopy);
            ContextInfo context = new ContextInfo(Collections.unmodifiableMap(contextMap));
            checkNotNull(context, "context");
            builder.context = Collections.unmodifiableMap(new LinkedHashMap<String, Object>(context));
            // A visitor id is required; the brasario id is optional and goes into aptrinsicId only
            // when present.
            builder.visitorId = checkNotNull(sessionManager.getVisitorId(), "visitorIdId");
            String brasarioId = sessionManager.brasarioId;
            if (!isNullOrEmpty(brasarioId)) {
                builder.aptrinsicId = checkNotNull(brasarioId, "brasarioId");
            }
            builder.sessionId = checkNotNull(sessionManager.getSessionId(), "sessionId");
            // Either id is enough; a payload with neither fails here, which the calling task logs.
            if (isNullOrEmpty(builder.aptrinsicId) && isNullOrEmpty(builder.visitorId)) {
                throw new NullPointerException("either brasarioId or visitorId is required");
            }
            if (isNullOrEmpty(builder.sessionId)) {
                throw new NullPointerException("sessionId is required");
            }
            // Preset message ids and timestamps are kept; otherwise a random UUID and the current
            // time are used.
            if (isNullOrEmpty(builder.messageId)) {
                builder.messageId = UUID.randomUUID().toString();
            }
            if (builder.timestamp == null) {
                builder.timestamp = new Date();
            }
            if (isNull(builder.context)) {
                builder.context = Collections.emptyMap();
            }

            BasePayload payload = builder.build(builder.messageId, builder.timestamp, builder.context,
                    builder.aptrinsicId, builder.visitorId, builder.sessionId, builder.autoTracked);
            // the context is flattened into the payload itself
            ContextInfo payloadContext = payload.getValueMap("context", ContextInfo.class);
            payload.remove("context");
            payload.putAll(payloadContext);
            logger.verbose("Created payload %s.", payload);

            // Checked again because settings can be replaced while the payload is built.
            if (settings.tracking().isEnabled()) {
                logger.verbose("Running payload %s.", payload);

                ClientEvent event = null;
                switch (payload.getType()) {
                    case IDENTIFY: {
                        IdentifyPayload identifyPayload = (IdentifyPayload) payload;
                        event = ClientEvent.identify(identifyPayload);
                        // A new identify id resets the session: the session id is cleared, a new
                        // random visitor id is saved and a new session starts after dispatch.
                        // Example: stored "u1" and identify "u2" reset; identify "u1" again
                        // changes nothing. This payload was already built with the old ids.
                        User user = identifyPayload.getPayload() == null ? null : identifyPayload.getPayload().getValueMap("user", User.class);
                        String identityId = user.identifyId();
                        if (!identityId.equals(sessionManager.identifyId)) {
                            sessionManager.identifyId = identityId;
                            sessionManager.sessionId = null;
                            SharedPreferences.Editor editor = sessionManager.preferences.edit();
                            editor.remove("px-session-id").remove("px-session-timestamp").remove("px-identify-id").remove("px-visitor-id");
                            sessionManager.visitorId = UUID.randomUUID().toString();
                            editor.putString("px-visitor-id", sessionManager.visitorId);
                            editor.putString("px-identify-id", sessionManager.identifyId);
                            editor.apply();
                            onNextEventTriggerIdentifying = true;
                        }
                        break;
                    }
                    case SCREEN:
                        event = ClientEvent.screen((ScreenPayload) payload);
                        break;
                    case CUSTOM:
                        event = ClientEvent.custom((CustomPayload) payload);
                        break;
                    case SESSION_INITIALIZED:
                    case APP_INSTALLED:
                    case APP_UPDATED:
                    case APP_OPENED:
                    case APP_BACKGROUNDED:
                    case APP_UNINSTALLED:
                        event = ClientEvent.appEvent((InnerPayload) payload);
                        break;
                    // The crash payload is saved with commit, which writes synchronously, because
                    // the process exits right after; no event goes out now and SettingsApplier
                    // sends the saved report on the next launch.
                    case APP_CRASHED: {
                        String jsonPayload = jsonSerializer.toJson(payload);
                        SharedPreferences sharedPreferences = getPreferences(application, tag);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("brasario_crash_report", jsonPayload);
                        editor.commit();
                        break;
                    }
                    // Reaching this throws, which the calling tasks catch and log.
                    default:
                        throw new AssertionError("unknown type " + payload.getType());
                }

                // The main-thread hop keeps notifyIntegrations on the same queue as
                // SettingsApplier, which builds the integrations map.
                if (event != null) {
                    mainThreadHandler.post(new IntegrationDispatchTask(this, event));
                }
                // starts a new session for the newly identified user
                if (onNextEventTriggerIdentifying) {
                    sessionManager.getSessionId();
                }
            }
        }
    }

    /**
     * Needs auto-tracking on and the "app" flag, which counts as on when absent; null properties
     * are sent as an empty set.
     */
    final void trackAppEvent(final BasePayload.EventType type, final EventProperties properties) {
        Settings.AutoTrack autoTrack = settings.tracking().autoTrack();
        if (!(autoTrack.isEnabled() && autoTrack.getBoolean("app", true))) {
            return;
        }
        eventExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!settings.tracking().isEnabled()) {
                        return;
                    }
                    EventProperties eventProperties = properties;
                    if (eventProperties == null) {
                        eventProperties = new EventProperties();
                    }
                    InnerPayload.InnerPayloadBuilder payloadBuilder = new InnerPayload.InnerPayloadBuilder();
                    payloadBuilder.type = type;
                    sendPayload(payloadBuilder.setPayload(eventProperties));
                } catch (Throwable e) {
                    logger.error(e, "MAJOR ERROR!!! - appEvent");
                }
            }
        });
    }

    /**
     * All callers run this on the main thread, via mainThreadHandler, the same queue that runs
     * SettingsApplier. The time each integration takes is sent in ms to the stats handler
     * along with its key.
     */
    final void notifyIntegrations(ClientEvent event) {
        // Integrations run in creation order, each timed separately. Example: 2,500,000 ns is
        // reported as 2 ms, since the conversion truncates.
        for (Map.Entry<String, PayloadVisitor<?>> entry : integrations.entrySet()) {
            PayloadVisitor<?> payloadVisitor = entry.getValue();
            String integrationKey = entry.getKey();
            long startTime = System.nanoTime();
            event.run(payloadVisitor, settings);
            long endTime = System.nanoTime();
            long durationInNanos = endTime - startTime;
            long durationInMillis = TimeUnit.NANOSECONDS.toMillis(durationInNanos);
            stats.handler.sendMessage(stats.handler.obtainMessage(2,
                    new Pair<String, Long>(integrationKey, durationInMillis)));
            logger.debug("Ran %s on integration %s in %d ns.", event, integrationKey, durationInNanos);
        }
    }

    /**
     * Reads the persisted per-tag opt-out flag that sendPayload checks.
     */
    public boolean enabled() {
        return enabledPreference.get();
    }

    /**
     * Enable or disable tracking.
     */
    public void setEnable(boolean enable) {
        // Queued tasks read the flag when they send, so the change also affects events already
        // submitted.
        enabledPreference.set(enable);
    }

    /**
     * To call user identify and set user information to
     * As of now if user id changes the session ends and creates a new session
     */
    public void identify(@NonNull final User user, @Nullable final Account account) {
        // The account is optional, but one that is given must have an id; both are checked on the
        // caller's thread.
        if (!settings.tracking().isEnabled()) {
            return;
        }
        checkNotShutdown();
        if (isNull(user) || isNullOrEmpty(user.identifyId())) {
            throw new IllegalArgumentException("User identify Id must be provided.");
        }
        if (account != null && isNullOrEmpty(account.id())) {
            throw new IllegalArgumentException("Account Id must be provided when using account.");
        }
        eventExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!settings.tracking().isEnabled()) {
                        return;
                    }
                    IdentifyPayload.IdentifyPayloadBuilder builder = new IdentifyPayload.IdentifyPayloadBuilder();
                    checkNotNull(user, "user");
                    builder.user = user.unmodifiableCopy();
                    if (account != null) {
                        checkNotNull(account, "account");
                        builder.account = account.unmodifiableCopy();
                    }
                    sendPayload(builder);
                } catch (Throwable e) {
                    logger.error(e, "MAJOR ERROR!!! - identify");
                }
            }
        });
    }

    /**
     * Identifies the given user without an account.
     *
     * @param user the user to identify
     */
    public void identify(@NonNull final User user) {
        identify(user, null);
    }

    /**
     * Identifies a user by its identify id.
     */
    public void identify(@NonNull final String identifyId) {
        // An empty identify id is rejected by identify(User, Account).
        identify(new User(identifyId), null);
    }

    /**
     * Tracks a custom event with the given properties.
     */
    public void custom(@NonNull final String event, @Nullable final Map<String, Object> properties) {
        trackCustom(event, properties);
    }

    /**
     * Tracks a custom event without properties.
     */
    public void custom(@NonNull final String event) {
        trackCustom(event, null);
    }

    /**
     * Tracks a screen view with the given data.
     */
    public void screen(@NonNull final ScreenEventData eventData) {
        trackScreen(eventData, false);
    }

    /**
     * Takes the name of screen and pushes the data into trackScreen for predefined structure
     */
    public void screen(@NonNull final String screenName, @Nullable final Map<String, Object> properties) {
        ScreenEventData eventData = new ScreenEventData(screenName).putProperties(properties);
        trackScreen(eventData, false);
    }

    /**
     * Takes just the name of screen and pushes the data into trackScreen for predefined structure
     */
    public void screen(@NonNull final String screenName) {
        screen(screenName, null);
    }

    /**
     * This is to flush all data to server
     */
    public void flush() {
        // Unlike dispatchEvent, which drops silently, flush throws once the client is shut down.
        checkNotShutdown();
        dispatchEvent(ClientEvent.FLUSH);
    }

    /**
     * Clears the stored data and the session data from SessionManager, starting with a new visitor id.
     */
    public void reset() {
        // Clears every value under this tag, including the "enabled" opt-out flag, the saved
        // version and build, and any stored crash report. It then drops the session, brasario and
        // identify ids and issues a new random visitor id.
        SharedPreferences sharedPreferences = getPreferences(application, tag);
        // Clears this tag's preferences asynchronously with apply.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
        sessionManager.sessionId = null;
        sessionManager.brasarioId = null; // ensure brasario Id does not survive a reset
        sessionManager.identifyId = null; // ensure identify Id does not survive a reset
        // The session preferences are edited separately from the tag preferences cleared above.
        editor = sessionManager.preferences.edit();
        editor.remove("px-session-id").remove("px-session-timestamp").remove("px-brasario-id").remove("px-identify-id").remove("px-visitor-id");
        // The fresh visitor id is saved at once so later payloads still have an id after the
        // reset.
        sessionManager.visitorId = UUID.randomUUID().toString();
        editor.putString("px-visitor-id", sessionManager.visitorId);
        editor.apply();
        // Integrations hear of the reset only after the ids are replaced.
        dispatchEvent(ClientEvent.RESET);
    }

    /**
     * Shut down the BrasarioPX client and release any
     * internal resources.
     * <p>
     * It is an error to try to use the client after it has been shut down.
     */
    public void shutdown() {
        // The singleton can never be shut down; a second call on a closed client returns without
        // effect.
        if (this == singletonInstance) {
            throw new UnsupportedOperationException("Default singleton instance cannot be shutdown.");
        }
        if (isShutdown) {
            return;
        }

        this.application.unregisterActivityLifecycleCallbacks(this.lifecycleCallbacks);
        this.eventExecutor.shutdown();
        // Only the internal network executor built by Builder is shut down here.
        if (fetchExecutor instanceof Preconditions.NetworkExecutor) {
            fetchExecutor.shutdown();
        }
        this.stats.handlerThread.quit();
        this.settingsThread.quit();
        // Set after the executors and threads are stopped; dispatchEvent and checkNotShutdown test
        // it.
        isShutdown = true;
        // Frees the tag so a new client may use it.
        synchronized (clientTags) {
            clientTags.remove(tag);
        }
    }

    /**
     * Returns the Application used for this instance. Helper library developers need this
     * information to track lifecycle events.
     */
    public Application getApplication() {
        return application;
    }

    /**
     * Returns the Logger used for this instance. Helper library developers can use this to
     * provide integration funnel instrumentation including diagnostic logging.
     */
    public Logger getLogger() {
        return logger;
    }

    /**
     * Returns the LogLevel used for this instance.
     */
    public LogLevel getLogLevel() {
        return logger.logLevel;
    }

    /**
     * Returns a sub-logger with the given name.
     */
    public Logger logger(String name) {
        return logger.subLog(name);
    }

    /**
     * Called by the public tracking methods before they validate input or queue work.
     */
    private void checkNotShutdown() {
        if (isShutdown) {
            throw new IllegalStateException("Cannot enqueue messages after client is shutdown.");
        }
    }

    /**
     * Runs on the settings thread. A successful fetch replaces settings and posts SettingsApplier
     * without forceUpdate, which dispatches SETTINGS_UPDATED and schedules the next refresh; a
     * failure retries after refreshRetry, 60,000 ms by default.
     */
    final class SettingsRefresher implements Runnable {

        @Override
        public void run() {
            logger.subLog("scheduled").debug("Requesting settings");
            Settings data = fetchSettings();
            if (data != null) {
                settings = data;
                mainThreadHandler.post(new SettingsApplier(BrasarioPX.this, false));
            } else {
                logger.debug("failed to download new settings. schedule in milli: " + getRetryInterval(settings));
                scheduleNextUpdate(getRetryInterval(settings));
            }
        }
    }

    /**
     * Message code 123 marks the single pending refresh, shared with SettingsApplier. While a
     * refresher runs its message has already left the queue, so the retry it schedules is not
     * blocked. The Runnable attached to the message is what the handler runs.
     */
    private void scheduleNextUpdate(long triggerIn) {
        if (!settingsHandler.hasMessages(123)) {

            logger.info("Setting next update: %s ms.", triggerIn);
            Message message = Message.obtain(settingsHandler, new SettingsRefresher());
            message.what = 123;
            settingsHandler.sendMessageDelayed(message, triggerIn);
        } else {
            logger.info("Setting next update already exists. waiting");
        }

    }
}
