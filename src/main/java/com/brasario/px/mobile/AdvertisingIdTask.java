/*
 * Runs on an AsyncTask background thread. It looks up the Play services advertising id client by
 * reflection and writes the id and the limit-ad-tracking flag into the device section of the
 * shared ContextInfo. Whoever created the latch can wait on it, because it is counted down in
 * every outcome.
 */
package com.brasario.px.mobile;

import android.content.Context;
import android.os.AsyncTask;

import com.brasario.px.mobile.integrations.Logger;

import java.util.concurrent.CountDownLatch;

/**
 * Reads the advertising id through Play services, which may be absent at compile time, so it is
 * reached by reflection. The latch is released once, whatever happens.
 */
final class AdvertisingIdTask extends AsyncTask<Context, Void, Void> {
    private final ContextInfo contextInfo;
    private final CountDownLatch latch;
    private final Logger logger;

    AdvertisingIdTask(ContextInfo contextInfo, CountDownLatch latch, Logger logger) {
        this.contextInfo = contextInfo;
        this.latch = latch;
        this.logger = logger;
    }

    @Override
    protected Void doInBackground(Context... contexts) {
        try {
            // Only contexts[0] is used, so the task must be executed with one context. Any failure
            // here, such as the class being absent, is logged by the catch below.
            Object info = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
                    .getMethod("getAdvertisingIdInfo", Context.class).invoke(null, contexts[0]);
            Object id = info.getClass().getMethod("getId").invoke(info);
            Object limited = info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info);
            // getValueMap returns the stored PropertyMap itself, so these puts land inside
            // contextInfo. Without a device section it returns null and the put fails into the
            // catch.
            PropertyMap device = contextInfo.getValueMap("device", PropertyMap.class);
            device.put("advertisingId", id);
            device.put("limitAdTracking", limited);
        } catch (Throwable e) {
            logger.error(e, "Unable to collect advertising ID.");
        } finally {
            latch.countDown();
        }
        return null;
    }
}
