/*
 * Writes debug log lines and sends Google Analytics hits for the app. The log and error overloads
 * build a tag that starts with "XMOB ", followed by the caller's simple class name when an object
 * is given. They print to logcat only in a debug build, and a null message prints as "NULL". The
 * tracker methods use the shared Tracker from VPNApplication.getDefaultTracker and drop any
 * exception thrown while building or sending a hit. setupLoggerUncaughtExceptionHandler puts an
 * analytics crash reporter in front of whatever default handler was installed.
 */
package vn.talrolor.vpnpro;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.blinkt.openvpn.core.VPNApplication;

public class AppTracker {
    private final static String TAG_PREFIX = "XMOB ";
    /**
     * With the BUILD_TYPE of "release" shown in BuildConfig this is false, so every log and error
     * call returns without printing.
     */
    private static final boolean hasDebug = BuildConfig.BUILD_TYPE.equals("debug");

    public static void log(Object objectPos, String log) {
        String tag = TAG_PREFIX;
        if (objectPos != null) {
            // A null object leaves the tag as the bare prefix, for example "XMOB " instead of
            // "XMOB AppDetailDialog".
            tag += objectPos.getClass().getSimpleName();
        }
        log(tag, log);
    }

    public static void log(String tag, String log) {
        if (hasDebug) {
            // The contains check stops a tag that came from the Object overloads from being
            // prefixed twice.
            if (!tag.contains(TAG_PREFIX)) tag = TAG_PREFIX + tag;
            if (log == null) {
                Log.v(tag, "NULL");
            } else {
                Log.v(tag, log);
            }
        }
    }

    public static void error(String tag, String error) {
        if (hasDebug) {
            if (!tag.contains(TAG_PREFIX)) tag = TAG_PREFIX + tag;
            if (error == null) {
                Log.e(tag, "NULL");
            } else {
                Log.e(tag, error);
            }
        }
    }

    public static void error(Object object, String error) {
        String tag = TAG_PREFIX;
        if (object != null) {
            tag += object.getClass().getSimpleName();
        }
        error(tag, error);
    }

    public static void error(Object object, Exception e) {
        String tag = TAG_PREFIX;
        if (object != null) {
            tag += object.getClass().getSimpleName();
        }
        // The stack trace is turned into text so it goes through the same tag and null handling as
        // other errors.
        error(tag, Log.getStackTraceString(e));
    }

    public static void setupLoggerUncaughtExceptionHandler(Context context) {
        // The previous default handler is passed in so the reporter can hand the crash on to it
        // after reporting. This needs VPNApplication.onCreate to have run, since getInstance is
        // used here.
        ExceptionReporter myHandler = new ExceptionReporter(
                VPNApplication.getInstance().getDefaultTracker(),
                Thread.getDefaultUncaughtExceptionHandler(),
                context);
        Thread.setDefaultUncaughtExceptionHandler(myHandler);
    }

    public static void trackerScreen(Activity activity) {
        try {
            // A null activity throws here, and the exception is swallowed, so nothing is sent.
            trackerScreen(activity.getClass().getSimpleName());
        } catch (Exception e) {
        }
    }

    public static void trackerScreen(String screenname) {
        Tracker tracker = VPNApplication.getInstance().getDefaultTracker();
        try {
            // The screen name is set on the shared tracker, so it also stays on hits sent through
            // it later.
            tracker.setScreenName(screenname);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        } catch (Exception e) {
        }
    }

    public static void trackerButton(Activity activity, String action) {
        try {
            trackerButton(activity.getClass().getSimpleName(), action);
        } catch (Exception e) {
        }
    }

    public static void trackerButton(String category, String action) {
        Tracker tracker = VPNApplication.getInstance().getDefaultTracker();
        try {
            // From the Activity overload the category is the caller's class name, for example
            // "MainActivity" with action "shortcut_connect" when AppDetailDialog's connect button
            // is pressed.
            tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
        } catch (Exception e) {
        }
    }

    public static void trackerConnect(Activity activity, String countryLong, long minisecond, String connectType) {
        Tracker tracker = VPNApplication.getInstance().getDefaultTracker();
        try {
            // Sends a timing hit whose category is the activity class name, value the elapsed
            // milliseconds, variable the country name and label the connection type.
            tracker.send(new HitBuilders.TimingBuilder()
                    .setCategory(activity.getClass().getSimpleName())
                    .setValue(minisecond).setVariable(countryLong)
                    .setLabel(connectType)
                    .build());
        } catch (Exception e) {
        }
    }
}
