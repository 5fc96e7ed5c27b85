/*
 * Static helpers used across the client: argument checks that throw on null or empty input,
 * per-tag private preferences plus a copy of every value between two preference files, manifest
 * and resource lookups, a probe for whether a class can be loaded, HTTP body reading that falls
 * back to the error stream, UTF-8 text reading, and a fixed two-thread pool with numbered threads.
 * The helpers keep no state; only each NamedThreadFactory instance holds a counter. Callers open
 * the streams and pass them in, and readString does not close them, so closeQuietly is the
 * matching cleanup.
 */
package com.brasario.px.mobile.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Argument checks and the small Android, stream and thread helpers the client shares.
 */
public final class Preconditions {
    /**
     * Never instantiated; every member is static.
     */
    private Preconditions() { }

    /**
     * Returns the value so a check can sit inside an assignment; for name "context" a null gives
     * the message "context == null".
     */
    public static <T> T checkNotNull(T value, String name) {
        if (value == null) {
            throw new NullPointerException(name + " == null");
        }
        return value;
    }

    public static boolean isNull(Object value) {
        return value == null;
    }

    /**
     * Only the length is tested, so a string of spaces counts as present.
     */
    public static boolean isNullOrEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNullOrEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * Null and empty both end in IllegalArgumentException, not NullPointerException; for name
     * "tag" the message reads "tag must not be null or empty."
     */
    public static String assertNotNullOrEmpty(String text, String name) {
        if (isNullOrEmpty(text)) {
            throw new IllegalArgumentException(name + " must not be null or empty.");
        }
        return text;
    }

    public static boolean hasPermission(Context context, String permission) {
        // Only PERMISSION_GRANTED yields true, so a denied permission returns false and never
        // throws.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The private preferences of one client tag. The shared "brasario-px-android" file is only
     * read by the one-time migration.
     */
    public static SharedPreferences getPreferences(Context context, String tag) {
        // Each tag gets its own file, e.g. tag "product-1" opens "brasario-px-android-product-1",
        // and MODE_PRIVATE keeps it to this app.
        return context.getSharedPreferences("brasario-px-android-" + tag, Context.MODE_PRIVATE);
    }

    /**
     * The unchecked warning comes from the Set cast below.
     */
    @SuppressWarnings("unchecked")
    public static void copyPreferences(SharedPreferences from, SharedPreferences to) {
        // One editor gathers every entry so all copied values land together on the single apply at
        // the end.
        SharedPreferences.Editor editor = to.edit();
        // Keys already in the target but absent from the source stay as they are; matching keys
        // are overwritten.
        for (Map.Entry<String, ?> entry : from.getAll().entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Set) {
                editor.putStringSet(key, (Set<String>) value);
            }
        }
        // apply updates the in-memory values at once and writes to disk in the background, so the
        // caller is not blocked.
        editor.apply();
    }

    public static int getResourceId(Context context, String type, String name) {
        // Yields 0 when no resource of that type and name exists in the app's package.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * The app's manifest meta-data of the given name, or null.
     */
    public static String getStringResource(Context context, String name) {
        // GET_META_DATA is needed; without it the returned metaData bundle is not filled in.
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // An app with no meta-data entries has a null bundle, which is reported as null rather
            // than failing.
            return info.metaData == null ? null : info.metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isClassAvailable(String className) {
        try {
            // Passing false loads the class without running its static initializers, so probing
            // causes no side effects.
            Class.forName(className, false, Preconditions.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /**
     * The response body, or the error body when the server answered with an error status.
     */
    public static InputStream getInputStream(HttpURLConnection connection) throws IOException {
        try {
            // HttpURLConnection throws an IOException here for an error status such as 404, which
            // is why the error stream is the fallback.
            return connection.getInputStream();
        } catch (IOException e) {
            // This can be null when the server sent no error body, so callers must handle a null
            // stream.
            return connection.getErrorStream();
        }
    }

    /**
     * Reads 4096 chars at a time until read returns -1; an empty stream gives "". The stream is
     * left open.
     */
    public static String readString(InputStream in) throws IOException {
        BufferedReader reader = buffer(in);
        StringBuilder builder = new StringBuilder();
        char[] chunk = new char[4096];
        for (int read; (read = reader.read(chunk)) != -1; ) {
            builder.append(chunk, 0, read);
        }
        return builder.toString();
    }

    public static BufferedReader buffer(InputStream in) {
        // The charset is fixed to UTF-8 so decoding does not depend on the device's default
        // charset.
        return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    /**
     * A null argument is ignored and a failing close is swallowed, so this can run in a finally
     * block without hiding an earlier exception.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Runs the settings downloads and the uploads. The client shuts it down in shutdown().
     */
    public static class NetworkExecutor extends ThreadPoolExecutor {
        public NetworkExecutor() {
            // Core and maximum are both 2, so the pool never grows and the zero keep-alive never
            // applies; the unbounded queue holds extra tasks instead of rejecting them while both
            // threads are busy.
            super(2, 2, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory());
        }
    }

    public static class NamedThreadFactory implements ThreadFactory {
        /**
         * Each factory counts on its own, so two executors both start at 1.
         */
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable runnable) {
            // incrementAndGet makes the first thread "BrasarioPX-1", then "BrasarioPX-2", and so
            // on.
            return new Thread(runnable, "BrasarioPX-" + count.incrementAndGet());
        }
    }
}
