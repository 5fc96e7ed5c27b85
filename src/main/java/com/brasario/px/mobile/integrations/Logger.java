/*
 * Wraps Android Log with a tag and a minimum level, writing a formatted message only when the
 * logger's level allows it; subLog derives child loggers that share the level.
 */
package com.brasario.px.mobile.integrations;

import android.util.Log;

import com.brasario.px.mobile.BrasarioPX;

public final class Logger {
    public final BrasarioPX.LogLevel logLevel;
    private final String tag;

    public Logger(String tag, BrasarioPX.LogLevel logLevel) {
        this.tag = tag;
        this.logLevel = logLevel;
    }

    public static Logger with(BrasarioPX.LogLevel logLevel) {
        return new Logger("BrasarioPX", logLevel);
    }

    /**
     * The child logger keeps the parent's level and only extends the tag, e.g. "Net" gives
     * "BrasarioPX-Net".
     */
    public final Logger subLog(String tag) {
        return new Logger("BrasarioPX-" + tag, logLevel);
    }

    /**
     * String.format runs only after the level check, so disabled calls skip the formatting cost.
     */
    public final void info(String fmt, Object... objects) {
        if(isEnabled(BrasarioPX.LogLevel.INFO))
            Log.i(tag, String.format(fmt, objects));
    }

    public final void verbose(String fmt, Object... objects) {
        if(isEnabled(BrasarioPX.LogLevel.VERBOSE))
            Log.v(tag, String.format(fmt, objects));
    }

    public final void debug(String fmt, Object... objects) {
        if(isEnabled(BrasarioPX.LogLevel.DEBUG))
            Log.d(tag, String.format(fmt, objects));
    }

    /**
     * Errors use the INFO threshold and pass the throwable to Log.e so its stack trace is logged
     * with the message.
     */
    public final void error(Throwable e, String fmt, Object... objects) {
        if(isEnabled(BrasarioPX.LogLevel.INFO))
            Log.e(tag, String.format(fmt, objects), e);
    }

    /**
     * A message passes when the logger's level ordinal is at or above the requested level's
     * ordinal, so the enum's declaration order decides which levels include which.
     */
    private boolean isEnabled(BrasarioPX.LogLevel logLevel) {
        return this.logLevel.ordinal() >= logLevel.ordinal();
    }
}
