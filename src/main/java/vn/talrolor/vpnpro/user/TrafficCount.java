/*
 * Keeps a running byte counter of VPN traffic in the app's shared preferences and reports it to
 * the server at most once a minute for users who are not VIP. addTraffic increases the stored
 * total, while pushTrafficUsed sends the uuid and current total in an encrypted GET request. The
 * time of the last push is stored separately and checked by shouldPushTrafficUsed, unless the
 * caller forces the push.
 */
package vn.talrolor.vpnpro.user;

import android.content.SharedPreferences;

import com.android.volley.VolleyError;

import de.blinkt.openvpn.core.VPNApplication;

import vn.talrolor.vpnpro.AppTracker;
import vn.talrolor.vpnpro.request.Links;
import vn.talrolor.vpnpro.request.RequestLink;
import vn.talrolor.vpnpro.request.RequestListener;
import vn.talrolor.vpnpro.request.RequestStringGet;

public class TrafficCount {
    private static final long DELAY_PUSH_TRAFFIC_USED = 60 * 1000;//Millisecond -> 1 minutes
    public static final String TAG_LAST_TIME_PUSH_TRAFFIC_USED = "last_push_traffic_used";

    /**
     * 1024 × 1024 = 1,048,576 bytes.
     */
    public static final long MEGABYTE_TO_BYTE = 1024 * 1024;

    public static long getTraffic() {
        // Reads 0 until addTraffic has stored a value.
        return VPNApplication.getInstance().getPreferences().getLong("traffic", 0);
    }

    /**
     * Returns the new total, e.g. a stored 1000 plus 500 gives 1500. apply writes to disk in the
     * background, but later reads through the same preferences object already see the new value.
     */
    public static long addTraffic(long add) {
        long lastTraffic = getTraffic();
        SharedPreferences.Editor editor = VPNApplication.getInstance().getPreferences().edit();
        long currentTraffic = lastTraffic + add;
        editor.putLong("traffic", currentTraffic);
        editor.apply();
        return currentTraffic;
    }

    public static void trackerLastTimePushTrafficUsed() {
        SharedPreferences.Editor editor = VPNApplication.getInstance().getPreferences().edit();
        editor.putLong(TAG_LAST_TIME_PUSH_TRAFFIC_USED, System.currentTimeMillis());
        editor.apply();
    }

    public static boolean shouldPushTrafficUsed() {
        long lastTime = VPNApplication.getInstance().getPreferences().getLong(TAG_LAST_TIME_PUSH_TRAFFIC_USED, 0);
        // With no stored time, lastTime is 0 and this is true. After a push, it is false until
        // 60,000 ms have passed: 59,999 ms later gives false, 60,000 ms gives true.
        return System.currentTimeMillis() - lastTime >= DELAY_PUSH_TRAFFIC_USED;
    }

    public static void pushTrafficUsed(boolean forcePush) {
        boolean isVip = VPNApplication.getInstance().getUserManager().isVip();
        // VIP users never push; forcePush skips only the one-minute check, not the VIP check.
        if (!isVip && (shouldPushTrafficUsed() || forcePush)) {
            RequestLink request = new RequestLink(Links.domain);
            request.put("uuid", VPNApplication.getUUID())
                    .put("usedata", String.valueOf(getTraffic())).buildEncrypt();

            // The request result is ignored, since all three callbacks are empty.
            RequestStringGet.newRequest(request, false, "update_data", new RequestListener() {
                @Override
                public void requestStart(String link) {

                }

                @Override
                public void requestSuccess(String link, String response) {

                }

                @Override
                public void requestFail(String link, VolleyError error) {

                }
            }).request();
            AppTracker.log("Traffic Count", "Update data to server ");
            AppTracker.log("Traffic Count", "tracked last time!");
            // The timestamp is stored as soon as the request is issued, not when it succeeds, so
            // the next unforced push waits a minute either way.
            trackerLastTimePushTrafficUsed();
        }
    }
}
