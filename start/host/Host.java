/*
 * Plays the device for Robolectric tests. Each Host sets a fresh device id, points HTTPS at one
 * shared backend and keeps its own back stack of Screens and its started services. step turns the
 * main looper and then serves what the app asked for in that time. It starts services, opens the
 * app's own activities on top and parks other apps' activities in external, then closes finished
 * screens. settle repeats step until a condition holds. answer, and closing a screen, hand results
 * back to the parent screen.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;

import backend.Backend;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The host's part under Robolectric, what the device would do for the app: a device id and no
 * Play services, the backend stand-in behind the JVM's HTTPS proxy, activities and services
 * started as the app asks, activity results handed back, and the main looper kept turning.
 */
public class Host {
    /**
     * Started once and shared by every Host in this class loader; later Hosts only point the proxy
     * at it.
     */
    private static Backend backend;

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Back stack of the app's own activities: the last entry is on top and is the only one
     * resumed.
     */
    private final ArrayList<Screen> screens = new ArrayList<>();
    /**
     * Running services keyed by class name, so a repeated start reaches the same instance.
     */
    private final HashMap<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Activities of other apps (sign-in, VPN permission, store, share) that a test may answer. */
    public final ArrayList<Screen> external = new ArrayList<>();
    /**
     * Start id passed to each onStartCommand, raised by one on every start.
     */
    private int startId = 0;

    public static class Screen {
        public final Intent intent;
        /**
         * The screen that was on top when this one was started, or null when the stack was empty.
         */
        final Screen parent;
        /**
         * Request code when the screen was started for a result, otherwise -1; close delivers a
         * result only when it is 0 or more.
         */
        final int requestCode;
        ActivityController<? extends Activity> controller;
        /**
         * Set once a screen opened over this one has stopped it, so close does not stop it a
         * second time.
         */
        boolean stopped;

        Screen(Intent intent, Screen parent, int requestCode) {
            this.intent = intent;
            this.parent = parent;
            this.requestCode = requestCode;
        }
    }

    public Host() {
        if (backend == null) {
            backend = Backend.start();
        }
        // Set each time: another sandbox of the same JVM may have its own backend.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(backend.getPort()));
        // Each host is a new device, with its own id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        // The device has no Play services to look the advertising id up with.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // The user has already allowed the app's VPN.
        ShadowVpnService.setPrepareResult(null);
    }

    public static Backend backend() {
        return backend;
    }

    /**
     * A launch has no parent and no request code; whatever was on top is paused and stopped.
     */
    public Activity launch(Intent intent) {
        show(new Screen(intent, null, -1));
        return top();
    }

    public Activity launchApp() {
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public Activity top() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1).controller.get();
    }

    /** Answers an activity of another app that was started for a result. */
    public void answer(Screen screen, int resultCode, Intent data) {
        external.remove(screen);
        // The result goes straight to the screen that started this one, so screen.parent must not
        // be null.
        shadowOf(screen.parent.controller.get()).callOnActivityResult(screen.requestCode, resultCode, data);
    }

    public Screen external(String action) {
        for (Screen screen : external) {
            // The first screen with a matching action is returned; null when no such activity was
            // started.
            if (action.equals(screen.intent.getAction())) {
                return screen;
            }
        }
        return null;
    }

    /** Turns the looper, moving the clock on by 100 ms, and does what the app asked for since. */
    public void step() {
        // Runs everything due on the main looper within 100 ms of clock. Services are started
        // before activities.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            startService(intent);
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            // Each new activity is stacked on the current top, which is also the one that may have
            // started it for a result.
            Screen parent = screens.isEmpty() ? null : screens.get(screens.size() - 1);
            int requestCode = -1;
            ShadowActivity.IntentForResult forResult = parent == null ? null
                    : shadowOf(parent.controller.get()).peekNextStartedActivityForResult();
            // A started activity counts as started for a result only if the top's next for-result
            // entry matches it by filterEquals. That entry is then removed so it cannot be matched
            // again.
            if (forResult != null && forResult.intent.filterEquals(intent)) {
                shadowOf(parent.controller.get()).getNextStartedActivityForResult();
                requestCode = forResult.requestCode;
            }
            Screen screen = new Screen(intent, parent, requestCode);
            // An intent with neither a component nor an action cannot be resolved, so it is
            // treated as another app's.
            ResolveInfo info = intent.getComponent() == null && intent.getAction() == null ? null
                    : app.getPackageManager().resolveActivity(intent, 0);
            if (info != null && app.getPackageName().equals(info.activityInfo.packageName)) {
                // When an action resolves to this app's activity, the intent gets that class set
                // so show can load it by name.
                intent.setClassName(app, info.activityInfo.name);
                show(screen);
            } else {
                external.add(screen);
            }
        }
        // Walking from the top down lets each finishing screen close while the screen below it is
        // still there to receive its result.
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (screens.get(i).controller.get().isFinishing()) {
                close(screens.get(i));
            }
        }
    }

    /** Steps until the condition holds; fails after 20 s. */
    public void settle(BooleanSupplier until) {
        // The limit is wall time rather than looper time, because each step moves the looper clock
        // by 100 ms regardless.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            step();
            if (until.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("The app did not get there in time; on top: " + top());
            }
            try {
                // The short sleep gives the app's background threads, such as requests to the
                // backend, real time to finish.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void show(Screen screen) {
        // The order follows a device: the old top pauses, the new one is created and resumed, and
        // then the old one stops.
        Screen below = screens.isEmpty() ? null : screens.get(screens.size() - 1);
        if (below != null) {
            below.controller.pause();
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(screen.intent.getComponent().getClassName());
            screens.add(screen);
            // setup() takes the activity through create, start and resume, and makes it visible.
            screen.controller = Robolectric.buildActivity(type, screen.intent).setup();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        if (below != null) {
            below.controller.stop();
            below.stopped = true;
        }
    }

    private void close(Screen screen) {
        // Only the top screen is resumed, so only it needs pausing.
        boolean onTop = screens.indexOf(screen) == screens.size() - 1;
        if (onTop) {
            screen.controller.pause();
        }
        if (!screen.stopped) {
            screen.controller.stop();
        }
        screen.controller.destroy();
        screens.remove(screen);
        // When the top screen closes, the screen under it returns in this order: restart, then any
        // result for its request, then resume. onActivityResult therefore runs before onResume.
        if (onTop && !screens.isEmpty()) {
            Screen back = screens.get(screens.size() - 1);
            back.controller.restart();
            back.stopped = false;
            // A result goes only to the screen that started this one, and only when it was started
            // for a result.
            if (screen.requestCode >= 0 && screen.parent == back) {
                ShadowActivity finished = shadowOf(screen.controller.get());
                shadowOf(back.controller.get()).callOnActivityResult(screen.requestCode,
                        finished.getResultCode(), finished.getResultIntent());
            }
            back.controller.resume();
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        // Implicit service intents are ignored.
        if (intent.getComponent() == null) {
            return;
        }
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        try {
            if (controller == null) {
                // A service is created on its first start and reused on later starts.
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        // A service that stopped itself during the command is destroyed and dropped, so its next
        // start creates a new instance.
        if (shadowOf(controller.get()).isStoppedBySelf()) {
            controller.destroy();
            services.remove(name);
        }
    }

    /** Closes the app: its activities and services end, as when the device kills it. */
    public void close() {
        // Each screen is finished first, from the top down, so close(Screen) takes the same path
        // as for a screen the app finished itself.
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).controller.get().finish();
            close(screens.get(i));
        }
        // Services are destroyed directly, whether or not they stopped themselves.
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }
}
