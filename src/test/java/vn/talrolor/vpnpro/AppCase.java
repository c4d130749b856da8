/*
 * Base for the app tests. Each test gets a fresh host and backend in startHost, and the host is
 * closed in closeHost. The helpers read and drive whichever activity is on top of the host. They
 * step the host after each click so that queued work runs, and settle on a condition for results
 * that come later, such as a screen change or a network answer.
 */
package vn.talrolor.vpnpro;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;
import de.blinkt.openvpn.core.VPNApplication;
import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import vn.talrolor.vpnpro.user.UserManager;

/**
 * Runs the app on the host, as a device would, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    protected Host host;
    protected Backend backend;

    @Before
    public void startHost() {
        host = new Host();
        backend = Host.backend();
    }

    @After
    public void closeHost() {
        host.close();
    }

    protected SharedPreferences prefs() {
        return VPNApplication.getInstance().getPreferences();
    }

    protected UserManager user() {
        return VPNApplication.getInstance().getUserManager();
    }

    protected String uuid() {
        return VPNApplication.getUUID();
    }

    /** A returning free user: the tutorial was seen; ends on the main screen with the server list. */
    protected MainActivity startMain() {
        // Turning the tutorial off first sends the launch straight to the main screen. The wait
        // ends only once the server detail names United States, which means the server list has
        // loaded.
        user().disableShowTutorial();
        host.launchApp();
        host.settle(() -> host.top() instanceof MainActivity && text(R.id.main_vpn_server_detail).contains("United States"));
        return (MainActivity) host.top();
    }

    protected <T extends Activity> T waitFor(Class<T> type) {
        host.settle(() -> type.isInstance(host.top()));
        return type.cast(host.top());
    }

    protected String text(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    protected boolean shown(int id) {
        View view = host.top().findViewById(id);
        // A view missing from the layout counts as not shown, instead of throwing.
        return view != null && view.isShown();
    }

    protected void click(int id) {
        host.top().findViewById(id).performClick();
        host.step();
    }

    protected Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog that is still showing is returned, so dialog() == null means the last
        // dialog has closed.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    protected String dialogMessage() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    protected void clickDialog(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        host.step();
    }

    /** Taps a row of the shown dialog's list. */
    protected void pick(int position) {
        ListView list = ((AlertDialog) dialog()).getListView();
        // The row view is built from the adapter because the list may not have laid it out. The
        // position doubles as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        host.step();
    }

    /** Connects from the main screen and waits until it shows the connection. */
    protected void connect() {
        click(R.id.main_vpn_connect);
        // Ends only when the destination line reads the connected string, not when the click has
        // been handled.
        host.settle(() -> host.top() instanceof MainActivity
                && text(R.id.main_vpn_connect_destination).equals(host.app.getString(R.string.main_vpn_connected)));
    }

    protected static final int POSITIVE = DialogInterface.BUTTON_POSITIVE;
    protected static final int NEGATIVE = DialogInterface.BUTTON_NEGATIVE;
}
