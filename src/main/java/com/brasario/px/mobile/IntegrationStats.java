/*
 * Owns a background HandlerThread whose handler folds each posted run into a count and a running
 * total per integration, so the map is written only on that one thread.
 */
package com.brasario.px.mobile;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts, on its own thread, how often each integration ran and how many ms it took in all.
 */
final class IntegrationStats {
    final HandlerThread handlerThread;
    final Handler handler;
    final Map<String, long[]> runs = new HashMap<>();

    IntegrationStats() {
        handlerThread = new HandlerThread("BrasarioPX-Stats", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            @SuppressWarnings("unchecked")
            public void handleMessage(Message msg) {
                // Only message code 2 is handled; any other code fails loudly on the stats thread.
                if (msg.what != 2) {
                    throw new AssertionError("Unknown stats message: " + msg.what);
                }
                // obj must be a Pair of integration name and duration. For example, runs of 5 and
                // 7 ms for one name leave {2, 12}.
                Pair<String, Long> run = (Pair<String, Long>) msg.obj;
                long[] countAndTotal = runs.get(run.first);
                if (countAndTotal == null) {
                    countAndTotal = new long[2];
                    runs.put(run.first, countAndTotal);
                }
                countAndTotal[0]++;
                countAndTotal[1] += run.second;
            }
        };
    }
}
