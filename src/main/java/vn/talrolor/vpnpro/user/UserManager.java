/*
 * Holds the signed-in user's state in memory and keeps app-wide flags and counters in the
 * application's SharedPreferences. The VIP level comes from the held user detail: having no detail
 * counts as free, and logout downgrades the detail to free rather than dropping it. Login writes a
 * session flag that survives restarts, while isLogin only reflects the current process. The
 * traffic warning combines the stored free limit with TrafficCount's used total, and the
 * rate-popup and idle counters read and increment integer counts under their keys. Every write
 * goes through an editor and apply(), so it is committed asynchronously.
 */
package vn.talrolor.vpnpro.user;

import android.content.SharedPreferences;

import de.blinkt.openvpn.core.VPNApplication;

import vn.talrolor.vpnpro.database.UserObject;

public class UserManager {
    /**
     * These values match what getIsvip() returns: zero is free, so isVip() treats both non-zero
     * types as VIP.
     */
    public static final int USER_FREE = 0;
    public static final int USER_VIP_EXPIRE = 1;
    public static final int USER_VIP_SUBSCRIPTION = 2;
    /**
     * 500 MiB, which is 524,288,000 bytes and still fits in int arithmetic; getMaxFreeTraffic
     * returns it until initTraffic stores a limit.
     */
    private static final long MAX_FREE_TRAFFIC = 500 * 1024 * 1024;
    /**
     * Margin for isWarningTrafficLeft: the warning starts once used traffic is within 100 MiB of
     * the limit.
     */
    private static final long WARNING_TRAFFIC_IN_CONNECTED = 100 * 1024 * 1024;
    private static final long FREE_TRAFFIC_PER_SHARE = 100 * 1024 * 1024;
    private static final String TAG_MAX_FREE_TRAFFIC = "max_free_traffic";
    public static final String TAG_LAST_VPN_CONNECTED = "last_vpn_connected";
    public static final String TAG_LAST_VPN_CONNECTED_COUNTRY_LONG = "last_vpn_connected_country";
    public static final String TAG_LOGIN_SESSION_EXIST = "login_session";
    public static final String TAG_CONNECTED_TIME = "connected_time";
    public static final String TAG_SHOULD_SHOW_RATE_POPUP = "rate_popup";
    public static final String TAG_AUTO_CONNECT_WHEN_START = "connect_when_app_start";
    public static final String TAG_AUTO_CONNECT_WHEN_DEVICE_BOOT = "connect_when_boot_completed";
    public static final String TAG_NEED_SHOW_TUTORIAL = "need_show_tutorial";
    public static final String TAG_IDLE_TIME_USE_VPN = "idle_time_use_vpn";
    public static final String TAG_NOTIFICATION_IDLE = "notification_idle";
    public static final String TAG_TRACK_FACEBOOK_INVITE = "facebook_invite";

    private UserObject.UserData.UserDetail userDetail;
    private String clientUserId;
    private String userName;
    private String userEmail;
    private boolean isLogin = false;
    /**
     * Starts true; setUserDetail with needSynced set clears it, and it stays false until
     * syncedUserDetail() is called.
     */
    private boolean isSynced = true;

    public boolean isVip() {
        return userDetail != null && userDetail.getIsvip() != 0;
    }

    public int getVipType() {
        return (userDetail == null) ? USER_FREE : userDetail.getIsvip();
    }

    /**
     * needSynced true marks the new detail as not yet synced; false marks it synced at once.
     */
    public void setUserDetail(UserObject.UserData.UserDetail user, boolean needSynced) {
        userDetail = user;
        this.isSynced = !needSynced;
    }

    public void syncedUserDetail() {
        this.isSynced = true;
    }

    public boolean isSynced() {
        return isSynced;
    }

    public UserObject.UserData.UserDetail getUserDetail() {
        return userDetail;
    }

    public String getLastConnectedLocation() {
        return VPNApplication.getInstance().getPreferences().getString(TAG_LAST_VPN_CONNECTED, "");
    }

    public String getLastVpnConnectedCountryLong() {
        return VPNApplication.getInstance().getPreferences().getString(TAG_LAST_VPN_CONNECTED_COUNTRY_LONG, "");
    }

    /**
     * Both keys go through one editor, so the location and its long country name are applied
     * together.
     */
    public void setLastConnectedLocation(String lastConnectedLocation, String longCountryName) {
        SharedPreferences.Editor editor = VPNApplication.getInstance().getPreferences().edit();
        editor.putString(TAG_LAST_VPN_CONNECTED, lastConnectedLocation);
        editor.putString(TAG_LAST_VPN_CONNECTED_COUNTRY_LONG, longCountryName);
        editor.apply();
    }

    public long getMaxFreeTraffic() {
        return VPNApplication.getInstance().getPreferences().getLong(TAG_MAX_FREE_TRAFFIC, MAX_FREE_TRAFFIC);
    }

    /**
     * fetchTraffic is stored under the plain key "traffic", and freeTraffic becomes the limit that
     * getMaxFreeTraffic returns.
     */
    public void initTraffic(long fetchTraffic, long freeTraffic) {
        SharedPreferences.Editor editor = VPNApplication.getInstance().getPreferences().edit();
        editor.putLong("traffic", fetchTraffic);
        editor.putLong(TAG_MAX_FREE_TRAFFIC, freeTraffic);
        editor.apply();
    }

    public void setClientUserId(String mClientUserId) {
        clientUserId = mClientUserId;
    }

    public synchronized String getClientUserId() {
        return clientUserId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    /**
     * Sets both the in-memory login and the persisted session flag; existTokenLogin reads that
     * flag after a restart, when isLogin is false again.
     */
    public void loginSuccess(UserObject.UserData.UserDetail user) {
        isLogin = true;
        userDetail = user;
        SharedPreferences.Editor editor = VPNApplication.getInstance().getPreferences().edit();
        editor.putBoolean(TAG_LOGIN_SESSION_EXIST, true);
        editor.apply();
    }

    /**
     * Clears the identity fields and removes the session flag. The detail object is kept but set
     * to USER_FREE, so isVip() and getVipType() report free without a null detail.
     */
    public void logoutSuccess() {
        isLogin = false;
        userName = null;
        userEmail = null;
        if (userDetail != null) userDetail.setIsvip(USER_FREE);
        clientUserId = null;
        SharedPreferences.Editor editor = VPNApplication.getInstance().getPreferences().edit();
        editor.remove(TAG_LOGIN_SESSION_EXIST);
        editor.apply();
    }

    public boolean existTokenLogin() {
        return VPNApplication.getInstance().getPreferences().getBoolean(TAG_LOGIN_SESSION_EXIST, false);
    }

    /**
     * Defaults to true, so the tutorial shows until disableShowTutorial stores false.
     */
    public boolean needToShowTutorial() {
        return VPNApplication.getInstance().getPreferences().getBoolean(TAG_NEED_SHOW_TUTORIAL, true);
    }

    public void disableShowTutorial() {
        SharedPreferences.Editor editor = VPNApplication.getInstance().getPreferences().edit();
        editor.putBoolean(TAG_NEED_SHOW_TUTORIAL, false);
        editor.apply();
    }

    public boolean isLogin() {
        return isLogin;
    }

    public void disableTrackFacebookInvite() {
        SharedPreferences.Editor editor = VPNApplication.getInstance().getPreferences().edit();
        editor.putBoolean(TAG_TRACK_FACEBOOK_INVITE, false);
        editor.apply();
    }

    /**
     * Defaults to true until disableTrackFacebookInvite stores false.
     */
    public boolean shouldTrackFacebookInvite() {
        return VPNApplication.getInstance().getPreferences().getBoolean(TAG_TRACK_FACEBOOK_INVITE, true);
    }

    /**
     * Reads the count (0 if absent), adds one and writes it back; shouldShowRatePopup needs it to
     * reach 3.
     */
    public void addConnectedTime() {
        SharedPreferences preferences = VPNApplication.getInstance().getPreferences();
        int connectedTime = preferences.getInt(TAG_CONNECTED_TIME, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(TAG_CONNECTED_TIME, ++connectedTime);
        editor.apply();
    }

    public int getConnectedTime() {
        SharedPreferences preferences = VPNApplication.getInstance().getPreferences();
        return preferences.getInt(TAG_CONNECTED_TIME, 0);
    }

    /**
     * Example with the default limit: 400 MiB used plus 100 MiB gives 500 MiB, which is at least
     * 500 MiB, so a free user or one with no detail is warned. A user whose detail is non-free
     * never is.
     */
    public boolean isWarningTrafficLeft() {
        return TrafficCount.getTraffic() + WARNING_TRAFFIC_IN_CONNECTED >= getMaxFreeTraffic()
                && (userDetail == null || userDetail.getIsvip() == USER_FREE);
    }

    public void disableRatePopup() {
        SharedPreferences.Editor editor = VPNApplication.getInstance().getPreferences().edit();
        editor.putBoolean(TAG_SHOULD_SHOW_RATE_POPUP, false);
        editor.apply();
    }

    /**
     * Both conditions must hold: the popup flag has not been disabled (default true), and
     * addConnectedTime has counted at least three connections.
     */
    public boolean shouldShowRatePopup() {
        return VPNApplication.getInstance().getPreferences().getBoolean(TAG_SHOULD_SHOW_RATE_POPUP, true)
                && getConnectedTime() >= 3;
    }

    /**
     * Returns the new count, e.g. a stored 2 is written and returned as 3;
     * removeIdleTimeConnectVPN resets it to 0.
     */
    public int addIdleTimeConnectVPN() {
        int time = getIdleTimeConnectVPN();
        SharedPreferences.Editor editor = VPNApplication.getInstance().getPreferences().edit();
        editor.putInt(TAG_IDLE_TIME_USE_VPN, ++time);
        editor.apply();
        return time;
    }

    public void removeIdleTimeConnectVPN() {
        SharedPreferences.Editor editor = VPNApplication.getInstance().getPreferences().edit();
        editor.putInt(TAG_IDLE_TIME_USE_VPN, 0);
        editor.apply();
    }

    public int getIdleTimeConnectVPN() {
        return VPNApplication.getInstance().getPreferences().getInt(TAG_IDLE_TIME_USE_VPN, 0);
    }
}
