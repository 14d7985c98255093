/*
 * java.util.logging.Logger subclass that sends records to the Android log under a tag built from
 * the logger name. Handlers are ignored, and level filtering uses its own field instead of the
 * parent's.
 */
package com.oplus.omes.pcc.ssdk.util;

import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class AndroidLogger extends Logger {
    public Level level;
    public final String tag;

    public final void addHandler(Handler handler) {
    }

    public final void info(String message) {
        this.log(Level.INFO, message);
    }

    /**
     * A record passes when its level is at or above the threshold and is not OFF. With the default
     * ALL, every level except OFF passes.
     */
    public final boolean isLoggable(Level level) {
        return level.intValue() >= this.level.intValue() && level.intValue() != Level.OFF.intValue();
    }

    public final void setLevel(Level level) {
        this.level = level;
    }

    public final void warning(String message) {
        this.log(Level.WARNING, message);
    }

    // Only INFO messages reach the Android log
    public final void log(Level level, String message) {
        if (!this.isLoggable(level)) {
            return;
        }
        if (level.intValue() == Level.INFO.intValue()) {
            Log.i(this.tag, message);
        }

    }

    /**
     * The throwable's message is appended directly to the text, with no separator. A null message
     * uses the throwable's message alone.
     */
    public final void log(Level level, String message, Throwable throwable) {
        if (!this.isLoggable(level)) {
            return;
        } else if (message != null && throwable != null) {
            this.log(level, message + throwable.getMessage());
        } else if (message == null) {
            this.log(level, throwable.getMessage());
        } else {
            this.log(level, message);
        }
    }

    public AndroidLogger(String name) {
        super(name, null);
        this.level = Level.ALL;
        this.tag = "" + name;
    }
}
