/*
 * Drives the app's main screen, server picker, connection screen and disconnect overlay end to end
 * under Robolectric, through the AppCase fields host and backend. Each test launches MainActivity,
 * acts through view ids and waits with host.settle until the expected state appears. It then
 * asserts on views, user settings, TrafficCount and the account the backend holds. Network failure
 * comes from pointing the JVM's https.proxyPort at port 1, so a test that does this must put the
 * port back before later requests need it.
 */
package vn.talrolor.vpnpro.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.blinkt.openvpn.core.VpnStatus;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTrafficStats;

import vn.talrolor.vpnpro.AppCase;
import vn.talrolor.vpnpro.ListServerAdapter;
import vn.talrolor.vpnpro.MainActivity;
import vn.talrolor.vpnpro.R;
import vn.talrolor.vpnpro.payment.PaymentActivity;
import vn.talrolor.vpnpro.user.TrafficCount;

public class ConnectTest extends AppCase {
    /**
     * Bytes in a mebibyte; traffic values below are multiples of it, so 40 * MB is 41943040 bytes.
     */
    private static final long MB = 1024 * 1024;

    @Test
    public void serverListShowsTheLastConnectedServerAndAFailedLoadRetriesOnTap() {
        // The current port is saved first, because the Host constructor set it to the backend's
        // port and the retry below needs it back.
        String port = System.getProperty("https.proxyPort");
        // With port 1, the app's HTTPS requests fail, so loading the server list fails and the
        // connect button stays disabled.
        System.setProperty("https.proxyPort", "1");
        host.launch(new Intent(host.app, MainActivity.class));
        host.settle(() -> text(R.id.main_vpn_server_detail).equals(host.app.getString(R.string.my_main_activity_config_loadfail)));
        assertFalse(host.top().findViewById(R.id.main_vpn_connect).isEnabled());

        System.setProperty("https.proxyPort", port);
        // With the network back and a last connected location stored, tapping the failure text
        // retries the load, and the detail is then expected to name that location.
        user().setLastConnectedLocation("SG", "Singapore");
        click(R.id.main_vpn_server_detail);
        host.settle(() -> text(R.id.main_vpn_server_detail).contains("Singapore"));
        assertTrue(host.top().findViewById(R.id.main_vpn_connect).isEnabled());
    }

    @Test
    public void pickerHasARowPerServerAndPickingSetsTheServer() {
        startMain();
        click(R.id.main_detail_change_location);
        // The picker is an AlertDialog whose list adapter is the app's ListServerAdapter, so its
        // rows can be counted and read directly.
        ListServerAdapter rows = (ListServerAdapter) ((android.support.v7.app.AlertDialog) dialog()).getListView().getAdapter();
        // The backend gives seven servers and row 2 is Germany; every pick(n) in these tests
        // relies on this row order.
        assertEquals(7, rows.getCount());
        assertEquals("Germany", rows.getItem(2).getCountryLong());

        pick(2);
        assertTrue(text(R.id.main_vpn_server_detail).contains("Germany"));
        // The flag is checked by the drawable's resource id rather than by its pixels.
        assertEquals(R.drawable.ic_flag_de, shadowOf(((ImageView) host.top().findViewById(R.id.main_vpn_contry_flag)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void connectShowsTheSecureStatusMapAndMarkerAndPickingReconnects() {
        startMain();
        // connect() leaves MainActivity connected to the default server, whose location is United
        // States.
        connect();
        assertEquals("United States", text(R.id.main_detail_location));
        assertEquals(host.app.getString(R.string.main_detail_connection_secure), text(R.id.main_detail_connection_secure_title));
        assertEquals(R.drawable.background_wm_1, shadowOf(((ImageView) host.top().findViewById(R.id.main_detail_map)).getDrawable()).getCreatedFromResId());
        // The map marker is placed later than the other views, so the test waits for it to be
        // shown before reading its layout parameters.
        host.settle(() -> shown(R.id.main_detail_map_country_position));
        assertTrue(host.top().findViewById(R.id.main_detail_map_country_position).getLayoutParams() instanceof FrameLayout.LayoutParams);
        assertEquals("US", user().getLastConnectedLocation());

        // Picking another server while connected reconnects: once MainActivity is back on top, the
        // last location is DE and the connection count is 2, one for each connection.
        click(R.id.main_detail_change_location);
        pick(2);
        host.settle(() -> host.top() instanceof MainActivity && "DE".equals(user().getLastConnectedLocation())
                && text(R.id.main_detail_location).equals("Germany"));
        assertEquals(2, user().getConnectedTime());
    }

    @Test
    public void thirdConnectionOffersTheRatePopup() {
        // Three connections in a row: the default US one, then row 1 (UK), then row 3. The rate
        // dialog is expected on the third, while ConnectVPN is still on top.
        startMain();
        connect();
        click(R.id.main_detail_change_location);
        pick(1);
        host.settle(() -> "UK".equals(user().getLastConnectedLocation()) && host.top() instanceof MainActivity);
        click(R.id.main_detail_change_location);
        pick(3);
        host.settle(() -> host.top() instanceof ConnectVPN && dialog() != null);

        assertEquals(host.app.getString(R.string.rate_message), dialogMessage());
        // Declining the rating returns to MainActivity and turns the popup off for later
        // connections.
        clickDialog(NEGATIVE);
        waitFor(MainActivity.class);
        assertFalse(user().shouldShowRatePopup());
    }

    @Test
    public void freeUserAtTheTrafficLimitIsSentToPayment() {
        startMain();
        // Adding exactly the free limit to the count puts the free user at the limit, so the
        // connect tap opens PaymentActivity instead of connecting.
        TrafficCount.addTraffic(user().getMaxFreeTraffic());
        click(R.id.main_vpn_connect);
        waitFor(PaymentActivity.class);
    }

    @Test
    public void failedConnectionsAreShownWithAWayBackToThePicker() {
        startMain();
        click(R.id.main_detail_change_location);
        // Row 6 holds a profile with no server, which the connection rejects with the message
        // asserted below.
        pick(6);
        click(R.id.main_vpn_connect);
        host.settle(() -> host.top() instanceof ConnectVPN && dialog() != null);
        assertEquals("No server in profile", dialogMessage());
        // The positive button returns to MainActivity with the server picker open again.
        clickDialog(POSITIVE);
        host.settle(() -> host.top() instanceof MainActivity && dialog() != null);
        assertTrue(((android.support.v7.app.AlertDialog) dialog()).getListView().getAdapter() instanceof ListServerAdapter);

        pick(0);
        // Only this connection attempt runs with the network broken; the finally block restores
        // the backend's port even when an assertion fails.
        System.setProperty("https.proxyPort", "1");
        try {
            click(R.id.main_vpn_connect);
            host.settle(() -> host.top() instanceof ConnectVPN && dialog() != null);
            assertEquals(host.app.getString(R.string.network_no_connection), dialogMessage());
        } finally {
            System.setProperty("https.proxyPort", String.valueOf(backend.getPort()));
        }
    }

    @Test
    public void disconnectOverlayCancelsOnCancelAndBackAndAcceptStopsTheVpn() {
        startMain();
        connect();
        click(R.id.main_vpn_disconnect);
        // The overlay can be dismissed in two ways, by cancel and by back, and neither one
        // disconnects.
        assertTrue(shown(R.id.dialog_disconnect_vpn));
        click(R.id.disconnect_cancel);
        assertFalse(shown(R.id.dialog_disconnect_vpn));

        click(R.id.main_vpn_disconnect);
        // Back closes the overlay instead of finishing MainActivity.
        host.top().onBackPressed();
        assertFalse(shown(R.id.dialog_disconnect_vpn));
        assertFalse(host.top().isFinishing());

        click(R.id.main_vpn_disconnect);
        click(R.id.disconnect_accept);
        // After accepting, the VPN stops, MainActivity shows the connect button again and the
        // location falls back to the not-detected text.
        host.settle(() -> host.top() instanceof MainActivity && shown(R.id.main_vpn_connect));
        assertFalse(VpnStatus.isVPNActive());
        assertEquals(host.app.getString(R.string.main_detail_localtion_not_detected), text(R.id.main_detail_location));
    }

    @Test
    public void engineTrafficIsCountedShownAndPushedAtMostOnceAMinute() {
        startMain();
        connect();
        // The shadow's device totals take ints, which reach just under 2048 MB. 40 MB received
        // plus 10 MB sent gives the 50 MB that both the local count and the backend must reach.
        ShadowTrafficStats.setTotalRxBytes((int) (40 * MB));
        ShadowTrafficStats.setTotalTxBytes((int) (10 * MB));
        host.settle(() -> TrafficCount.getTraffic() == 50 * MB && backend.getAccount(uuid()).totalUse == 50 * MB);
        // 50 MB used out of a 500 MB free limit leaves 450 MB, and the bar shows 45.
        assertEquals("450 MB", text(R.id.main_total_traffic_left));
        assertEquals(45, ((ProgressBar) host.top().findViewById(R.id.main_traffic_left_seekbar)).getProgress());

        // Raising received bytes to 140 MB takes the local count to 150 MB, but the backend,
        // checked one step later, still holds the 50 MB from the earlier push.
        ShadowTrafficStats.setTotalRxBytes((int) (140 * MB));
        host.settle(() -> TrafficCount.getTraffic() == 150 * MB);
        host.step();
        assertEquals(50 * MB, backend.getAccount(uuid()).totalUse);
    }

    @Test
    public void eachConnectionCountsItsOwnTrafficFromZero() {
        startMain();
        connect();
        // The first connection counts 10 MB.
        ShadowTrafficStats.setTotalRxBytes((int) (10 * MB));
        host.settle(() -> TrafficCount.getTraffic() == 10 * MB);

        click(R.id.main_detail_change_location);
        pick(2);
        host.settle(() -> host.top() instanceof MainActivity && text(R.id.main_detail_location).equals("Germany"));
        // The device counter now reads 30 MB in all, 20 MB of it since the reconnect. The expected
        // 30 MB is 10 MB from the first connection plus 20 MB from the second. Counting the second
        // connection from the device's zero would give 40 MB instead.
        ShadowTrafficStats.setTotalRxBytes((int) (30 * MB));
        host.settle(() -> TrafficCount.getTraffic() >= 30 * MB);
        // One extra step checks that the count stays at 30 MB rather than going past it.
        host.step();
        assertEquals(30 * MB, TrafficCount.getTraffic());
    }

    @Test
    public void lowFreeTrafficAtStartSuggestsVip() {
        // The stored "traffic" preference is set to 420 MB before MainActivity starts, and at that
        // level a VIP suggestion dialog is expected on launch.
        prefs().edit().putLong("traffic", 420 * MB).apply();
        host.launch(new Intent(host.app, MainActivity.class));
        host.settle(() -> dialog() != null);
        dialog().findViewById(R.id.vip_suggestion_buy_vip).performClick();
        waitFor(PaymentActivity.class);
    }

    @Test
    public void autoConnectFromTheDrawerSwitchOrTheBootSetting() {
        startMain();
        // The drawer switch stores connect_when_app_start, so the next launch connects at once to
        // the last location, here SG.
        click(R.id.drawer_auto_connect);
        assertTrue(prefs().getBoolean("connect_when_app_start", false));
        user().setLastConnectedLocation("SG", "Singapore");
        host.launch(new Intent(host.app, MainActivity.class));
        host.settle(() -> host.top() instanceof ConnectVPN && "SG".equals(host.top().getIntent().getStringExtra("countryShort")));

        // The app is closed and its preferences are cleared except for
        // connect_when_boot_completed. With no last location left, the connection goes to the
        // default US server.
        host.close();
        prefs().edit().clear().putBoolean("connect_when_boot_completed", true).apply();
        host.launch(new Intent(host.app, MainActivity.class));
        host.settle(() -> host.top() instanceof ConnectVPN && "US".equals(host.top().getIntent().getStringExtra("countryShort")));
    }

    @Test
    public void disconnectStartsTheIdleReminderWhoseProtectButtonReconnects() {
        startMain();
        connect();
        click(R.id.main_vpn_disconnect);
        click(R.id.disconnect_accept);
        // Disconnecting schedules a repeating alarm with a one-day interval; the test fires it by
        // hand instead of waiting a day.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        host.settle(() -> alarms.peekNextScheduledAlarm() != null);
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().getIntervalMs());
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The alarm posts one idle notification and raises the idle counter to 1.
        host.settle(() -> shadowOf(notifications).size() == 1);
        assertEquals(1, user().getIdleTimeConnectVPN());

        // The notification's RemoteViews are inflated into a throwaway FrameLayout, so its text
        // and button can be read and clicked like ordinary views.
        View shown = shadowOf(notifications).getAllNotifications().get(0).contentView.apply(host.app, new FrameLayout(host.app));
        assertEquals(host.app.getString(R.string.notification_idle_description, 1), ((TextView) shown.findViewById(R.id.notification_text)).getText().toString());
        // Protect reconnects: MainActivity is on top with the VPN active, the notification is gone
        // and the idle counter is back to 0.
        shown.findViewById(R.id.notification_protect).performClick();
        host.settle(() -> host.top() instanceof MainActivity && VpnStatus.isVPNActive() && shadowOf(notifications).size() == 0);
        assertEquals(0, user().getIdleTimeConnectVPN());
    }
}
