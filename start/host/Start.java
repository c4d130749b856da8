/*
 * main hands the view ids to the JUnit test through the system property start.taps, runs it,
 * prints each failure's trace and exits with 0 only on success. run launches the app through Host
 * and calls show once before any tap and again after each tap. show steps Host until the text from
 * describe stops changing, prints it, and draws the top activity and every showing dialog into a
 * numbered PNG. describe, show and find all work on the same set of windows: the top activity's
 * decor view plus the showing dialogs from ShadowDialog.
 */
package host;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric from the manifest's launcher activity, lets the screen settle,
 * prints its visible texts and saves a picture of it; then taps each view id given as an argument
 * in turn, each followed by the same print and picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static void main(String[] args) {
        // JUnitCore passes no arguments to the test, so the taps travel in a system property that
        // run splits on whitespace.
        System.setProperty("start.taps", String.join(" ", args));
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Host host = new Host();
        host.launchApp();
        show(host, 0, "start");
        int n = 1;
        // Splitting an empty or blank property gives one empty string, which the isEmpty check
        // skips, so with no arguments only the start screen is shown.
        for (String id : System.getProperty("start.taps", "").trim().split("\\s+")) {
            if (!id.isEmpty()) {
                View view = find(host, id);
                if (view == null) {
                    throw new AssertionError("No visible view with id " + id);
                }
                view.performClick();
                show(host, n++, "tap " + id);
            }
        }
    }

    /** Settles until the screen has not changed for 2 s of app time, then prints and saves it. */
    private void show(Host host, int n, String title) throws Exception {
        String last = "";
        // Ends once the text has matched the step before 20 times in a row, or after 300 steps
        // even if it never settles; any change resets the count. The first step never matches,
        // since describe always returns at least a bracketed line.
        for (int same = 0, steps = 0; same < 20 && steps < 300; steps++) {
            host.step();
            String now = describe(host);
            same = now.equals(last) ? same + 1 : 0;
            last = now;
            Thread.sleep(20);
        }
        System.out.println("== " + title);
        System.out.print(last);

        View decor = host.top().getWindow().getDecorView();
        // The bitmap is sized from the decor view, so a window that was never laid out, with width
        // or height 0, makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (View window : dialogs()) {
            canvas.save();
            // Dialogs are drawn centred on the activity: a 600x400 dialog on a 1080x1920 screen
            // starts at (240, 760).
            canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        File file = new File("target/start/screen-" + n + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + file.getPath());
    }

    private static List<View> dialogs() {
        List<View> windows = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The shown list can still hold dialogs that have since closed, so only those still
            // showing are kept.
            if (dialog.isShowing()) {
                windows.add(dialog.getWindow().getDecorView());
            }
        }
        return windows;
    }

    private static String describe(Host host) {
        Activity top = host.top();
        StringBuilder text = new StringBuilder("[" + (top == null ? "no activity" : top.getClass().getSimpleName()) + "]\n");
        if (top != null) {
            texts(top.getWindow().getDecorView(), text);
        }
        for (View window : dialogs()) {
            text.append("[dialog]\n");
            texts(window, text);
        }
        return text.toString();
    }

    private static void texts(View view, StringBuilder text) {
        // isShown is false for a view inside a hidden parent, so returning here also skips the
        // whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = "";
            try {
                // Prints the entry name, as in "title: Hello". getResourceEntryName throws for an
                // id that is not a resource.
                id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId()) + ": ";
            } catch (Exception e) {
                // an id made in code
            }
            String state = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " (on)" : " (off)") : "";
            text.append("  ").append(id).append(((TextView) view).getText()).append(state).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** The id in the app's package or in android's; dialogs first, as they are on top. */
    private static View find(Host host, String id) {
        List<View> windows = dialogs();
        // With the activity first, reading the list from the end searches the last dialog first
        // and the activity last.
        windows.add(0, host.top().getWindow().getDecorView());
        for (int i = windows.size() - 1; i >= 0; i--) {
            for (String pkg : new String[]{host.app.getPackageName(), "android"}) {
                // getIdentifier returns 0 for a name the package does not define, and that case is
                // skipped rather than passed to findViewById.
                int res = host.app.getResources().getIdentifier(id, "id", pkg);
                View view = res == 0 ? null : windows.get(i).findViewById(res);
                if (view != null && view.isShown()) {
                    return view;
                }
            }
        }
        return null;
    }
}
