/*
 * Ends the VPN session, either directly or after a confirm dialog, and disconnect() is the only
 * path that does so. It sends the engine a disconnect action, pushes the traffic count with true
 * and tells IdleNotification the VPN stopped before finishing. Cancel finishes without touching
 * the engine.
 */
package vn.talrolor.vpnpro.connect;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import de.blinkt.openvpn.core.OpenVPNService;

import vn.talrolor.vpnpro.AppTracker;
import vn.talrolor.vpnpro.R;
import vn.talrolor.vpnpro.notification.IdleNotification;
import vn.talrolor.vpnpro.user.TrafficCount;

/**
 * Stops the VPN engine, pushes the traffic used and starts the idle reminder's countdown. With the
 * extra "silent_disconnect" it does so at once; otherwise it asks first.
 */
public class DisconnectVPN extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to false, so an intent without the extra always asks first.
        if (getIntent().getBooleanExtra("silent_disconnect", false)) {
            disconnect();
        } else {
            // The dialog can't be dismissed any other way, so the activity ends only through one
            // of its two buttons.
            new AlertDialog.Builder(this, R.style.AppTheme_Dialog)
                    .setMessage(R.string.disconnect_confirm)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            disconnect();
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    private void disconnect() {
        AppTracker.log(this, "disconnect");
        Intent engine = new Intent(this, OpenVPNService.class);
        engine.setAction(OpenVPNService.ACTION_DISCONNECT);
        // startService only delivers the action, so the steps below run without waiting for the
        // engine to stop.
        startService(engine);

        // Passes true here, whereas the push after each byte count report in VpnStatus passes
        // false.
        TrafficCount.pushTrafficUsed(true);

        Intent idleIntent = new Intent(this, IdleNotification.class);
        idleIntent.setAction(IdleNotification.ACTION_STOP_CONNECT_VPN);
        startService(idleIntent);
        finish();
    }
}
