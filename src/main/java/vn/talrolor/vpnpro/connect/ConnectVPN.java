/*
 * Runs one connection attempt from start to finish. onCreate reads the extras and registers for
 * VpnStatus states, then requests the profile. A successful answer leads to the VPN permission
 * step, and onActivityResult hands the profile to OpenVPNService and sets isStarted. updateState
 * then watches for a final level. LEVEL_CONNECTED leads to onConnected, which records the server,
 * starts the idle service, opens the shortcut's app and either shows the rate popup or finishes.
 * LEVEL_NOTCONNECTED and request failures both end in showError.
 */
package vn.talrolor.vpnpro.connect;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VPNApplication;
import de.blinkt.openvpn.core.VpnStatus;

import org.json.JSONObject;

import vn.talrolor.vpnpro.AppTracker;
import vn.talrolor.vpnpro.R;
import vn.talrolor.vpnpro.notification.IdleNotification;
import vn.talrolor.vpnpro.request.Links;
import vn.talrolor.vpnpro.request.RequestLink;
import vn.talrolor.vpnpro.request.RequestListener;
import vn.talrolor.vpnpro.request.RequestStringGet;
import vn.talrolor.vpnpro.user.UserManager;
import vn.talrolor.vpnpro.util.ResourceUtil;
import vn.talrolor.vpnpro.util.StringUtils;
import vn.talrolor.vpnpro.util.TimerUtil;

/**
 * Connects to the server of one country: fetches its VPN profile from the server, gets the VPN
 * permission and hands the profile to the VPN engine, then follows the engine's state. Extras:
 * countryShort, countryLong and an optional packageName whose app is opened once connected. An
 * error offers a way back to the server picker: the result is RESULT_OK.
 */
public class ConnectVPN extends AppCompatActivity implements RequestListener, VpnStatus.StateListener {
    /**
     * Used for the permission screen and also passed by hand when the permission is already held,
     * so both paths reach the same branch.
     */
    private static final int START_VPN_PROFILE = 70;

    private String countryShort;
    private String countryLong;
    private String packageName;
    /**
     * Set from the answer's "data" before onActivityResult puts it into the engine intent.
     */
    private String profile;
    private TextView statusText;
    /**
     * Started in requestStart; its stopCheck value is passed to trackerConnect in onConnected.
     */
    private TimerUtil timer = new TimerUtil();

    /**
     * True from handing the profile to the engine until the connection is up or has failed. Only
     * states reported in between belong to this connection.
     */
    private boolean isStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppTracker.trackerScreen(this);
        setContentView(R.layout.activity_connect_vpn);

        countryShort = getIntent().getStringExtra("countryShort");
        countryLong = getIntent().getStringExtra("countryLong");
        // Null when the extra is absent, which onConnected treats as a start from the main screen.
        packageName = getIntent().getStringExtra("packageName");

        ((TextView) findViewById(R.id.connect_country)).setText(countryLong);
        ((ImageView) findViewById(R.id.connect_flag)).setImageResource(ResourceUtil.getFlagFromCountryShort(this, countryShort));
        statusText = (TextView) findViewById(R.id.connect_status);
        statusText.setText(R.string.connect_getting_profile);

        // Registering calls updateState at once with the last known state; isStarted is still
        // false, so that report is ignored.
        VpnStatus.addStateListener(this);
        requestProfile();
    }

    private void requestProfile() {
        // The query carries the device uuid and the country code and is sent in encrypted form.
        RequestLink request = new RequestLink(Links.domain_get_profile);
        request.put("uuid", VPNApplication.getUUID());
        request.put("country", countryShort);
        RequestStringGet.newRequest(request.buildEncrypt(), false, "get_profile", this)
                .timeout(30000)
                .request();
    }

    @Override
    public void requestStart(String tag) {
        timer.startCheck();
    }

    @Override
    public void requestSuccess(String tag, String result) {
        try {
            JSONObject object = new JSONObject(result);
            // A missing "error" or "data" key, or text that is not JSON, throws and is caught
            // below; a nonzero error shows the server's "message" or a generic text.
            if (object.getInt("error") != 0) {
                showError(object.optString("message", getString(R.string.unknown_error)));
                return;
            }
            profile = object.getString("data");
        } catch (Exception e) {
            AppTracker.error(this, e);
            showError(getString(R.string.unknown_error));
            return;
        }

        // prepare returns null when the app already holds the VPN permission.
        Intent permission = VpnService.prepare(this);
        if (permission != null) {
            startActivityForResult(permission, START_VPN_PROFILE);
        } else {
            // Calling the handler directly lets the granted and already-held cases share one start
            // path.
            onActivityResult(START_VPN_PROFILE, RESULT_OK, null);
        }
    }

    @Override
    public void requestFail(String tag, VolleyError error) {
        showError(getString(error instanceof NoConnectionError ? R.string.network_no_connection : R.string.user_request_fail));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == START_VPN_PROFILE) {
            if (resultCode == RESULT_OK) {
                // Set before startService so that states the engine reports for this start are not
                // dropped.
                isStarted = true;
                Intent engine = new Intent(this, OpenVPNService.class);
                // The profile text itself travels in the intent, with the country's full name as
                // the connection name.
                engine.putExtra(OpenVPNService.EXTRA_PROFILE, profile);
                engine.putExtra(OpenVPNService.EXTRA_NAME, countryLong);
                startService(engine);
            } else {
                // The VPN permission was refused.
                finish();
            }
        }
    }

    @Override
    public void updateState(String state, String logmessage, final int localizedResId, final VpnStatus.ConnectionStatus level) {
        // The engine's message when it is non-empty, otherwise the text of the resource id; it is
        // used only for the error dialog.
        final String message = StringUtils.isEmpty(logmessage) ? getString(localizedResId) : logmessage;
        // The UI and isStarted are touched only on the main thread, whatever thread reported the
        // state.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isStarted) {
                    return;
                }
                // Every state seen during the attempt updates the status line; only the two final
                // levels end it.
                statusText.setText(localizedResId);
                if (level == VpnStatus.ConnectionStatus.LEVEL_CONNECTED) {
                    // Cleared first so that later reports can't run onConnected or open an error
                    // dialog a second time.
                    isStarted = false;
                    onConnected();
                } else if (level == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED) {
                    isStarted = false;
                    showError(message);
                }
            }
        });
    }

    private void onConnected() {
        UserManager user = VPNApplication.getInstance().getUserManager();
        // Lets VpnStatus.getCurrentVPNConnected report this server while the VPN stays active.
        user.setLastConnectedLocation(countryShort, countryLong);
        user.addConnectedTime();
        // Tagged "shortcut" when an app is to be opened and "main" otherwise.
        AppTracker.trackerConnect(this, countryLong, timer.stopCheck(), packageName == null ? "main" : "shortcut");

        Intent idleIntent = new Intent(this, IdleNotification.class);
        idleIntent.setAction(IdleNotification.ACTION_START_CONNECT_VPN);
        startService(idleIntent);

        if (packageName != null) {
            // Null when the package has no launch activity, e.g. it was uninstalled after the
            // shortcut was saved; then nothing opens.
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
            if (launchIntent != null) {
                startActivity(launchIntent);
            }
        }

        // The activity stays open only while the rate popup shows, and each of its buttons
        // finishes it.
        if (user.shouldShowRatePopup()) {
            showRatePopup();
        } else {
            finish();
        }
    }

    private void showRatePopup() {
        final UserManager user = VPNApplication.getInstance().getUserManager();
        new AlertDialog.Builder(this, R.style.AppTheme_Dialog)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setCancelable(false)
                .setPositiveButton(R.string.button_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Rate and Never both switch the popup off, while Later leaves it enabled.
                        user.disableRatePopup();
                        // Opens this app's store page by package name.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                        finish();
                    }
                })
                .setNegativeButton(R.string.button_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        user.disableRatePopup();
                        finish();
                    }
                })
                .setNeutralButton(R.string.button_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * "Change location" returns RESULT_OK, which reopens the server picker on the main screen.
     */
    private void showError(String message) {
        // A finishing activity gets no dialog, e.g. when a failure arrives after the permission
        // was refused.
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this, R.style.AppTheme_Dialog)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.button_change_location, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only this button sets RESULT_OK; Cancel leaves the default
                        // RESULT_CANCELED.
                        setResult(RESULT_OK);
                        finish();
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    @Override
    protected void onDestroy() {
        // Removes this activity from the static listener list so VpnStatus no longer holds it or
        // calls into it once it is destroyed.
        VpnStatus.removeStateListener(this);
        super.onDestroy();
    }
}
