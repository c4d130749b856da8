package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' crash reporter: an uncaught exception is sent through the
 * tracker as a hit ("hitType" "exception", "description", "fatal" "1") and then handed on to the
 * handler that was in place before. A failure while reporting never stops the hand-on.
 */
public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler original;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler original, Context context) {
        this.tracker = tracker;
        this.original = original;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            if (tracker != null) {
                Map<String, String> hit = new HashMap<>();
                hit.put("hitType", "exception");
                hit.put("description", describe(thread, throwable));
                hit.put("fatal", "1");
                tracker.send(hit);
            }
        } catch (RuntimeException e) {
            Log.w(Tracker.TAG, "could not report the exception", e);
        }
        if (original != null) {
            original.uncaughtException(thread, throwable);
        }
    }

    private static String describe(Thread thread, Throwable throwable) {
        String text = String.valueOf(throwable);
        StackTraceElement[] trace = throwable == null ? null : throwable.getStackTrace();
        if (trace != null && trace.length > 0) {
            text += " at " + trace[0];
        }
        if (thread != null) {
            text += " in thread " + thread.getName();
        }
        return text;
    }
}
