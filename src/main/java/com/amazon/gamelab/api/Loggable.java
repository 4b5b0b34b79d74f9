/*
 * Gives subclasses logging that is off by default, routed to the Android Log method for the
 * message's priority. One static flag switches logging for every subclass at once. Both
 * setLogEnabled and isLogEnabled rebuild the flag if it has been set to null. Each log overload
 * checks that flag, then Log.isLoggable, and passes the message to the matching Log call, with or
 * without a throwable.
 */
package com.amazon.gamelab.api;

import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Basic logging functionality for the GameLab API.
 *
 * Inherit from this class to add basic logging.  Logging is controlled by a single
 * global 'logEnabled' boolean property for all GameLab components.
 */
class Loggable {

    /**
     * Package-visible and non-final, so code in this package can replace or null it, which is why
     * both accessors guard against null.
     */
    static AtomicBoolean logEnabled = new AtomicBoolean(false);

    static void setLogEnabled(boolean enabled) {

        // A null flag is rebuilt with the requested value; the set below then repeats it
        // harmlessly.
        if (logEnabled == null) {
            logEnabled = new AtomicBoolean(enabled);
        }

        logEnabled.set(enabled);

    }

    static boolean isLogEnabled() {
        if (logEnabled == null) {
            logEnabled = new AtomicBoolean(false);
        }

        return logEnabled.get();
    }

    void log(String tag, int priority, String message) {
        // Both gates must pass: even with the flag on, Android's default per-tag level drops DEBUG
        // and VERBOSE unless that tag's level has been lowered.
        if (isLogEnabled() && Log.isLoggable(tag, priority)) {
            switch (priority) {
                case Log.INFO:
                    Log.i(tag, message);
                    break;
                case Log.ERROR:
                    Log.e(tag, message);
                    break;
                case Log.WARN:
                    Log.w(tag, message);
                    break;
                case Log.DEBUG:
                    Log.d(tag, message);
                    break;
                case Log.VERBOSE:
                    Log.v(tag, message);
                    break;
                // Priorities outside the five handled, such as Log.ASSERT, are written at INFO.
                default:
                    Log.i(tag, message);
                    break;
            }
        }
    }

    /**
     * Same routing as the overload above, with the throwable's stack trace appended by the Log
     * call.
     */
    void log(String tag, int priority, String message, Throwable e) {
        if (isLogEnabled() && Log.isLoggable(tag, priority)) {
            switch (priority) {
                case Log.INFO:
                    Log.i(tag, message, e);
                    break;
                case Log.ERROR:
                    Log.e(tag, message, e);
                    break;
                case Log.WARN:
                    Log.w(tag, message, e);
                    break;
                case Log.DEBUG:
                    Log.d(tag, message, e);
                    break;
                case Log.VERBOSE:
                    Log.v(tag, message, e);
                    break;
                default:
                    Log.i(tag, message, e);
                    break;
            }
        }
    }
}
