/*
 * Builds Facebook links and dialogs: a page link that opens in the Facebook app when it is
 * installed and in the browser otherwise, and an app invite that carries this install's referral
 * ID and a preview image chosen by SIM country.
 */
package vn.talrolor.vpnpro.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;

import de.blinkt.openvpn.core.VPNApplication;

import vn.talrolor.vpnpro.AppTracker;

public class FacebookUtil {
    public static String FACEBOOK_URL = "https://www.facebook.com/examplepage/";
    public static String FACEBOOK_PAGE_ID = "FACEBOOK_PAGE_ID_PLACEHOLDER";

    /**
     * getPackageInfo succeeds only when the Facebook app's package is present, and then the app's
     * page scheme is returned; otherwise the catch returns the web page URL.
     */
    public static String getFacebookPageURL(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // throws when the Facebook app is not installed
            packageManager.getPackageInfo("com.facebook.katana", 0);
            return "fb://page/" + FACEBOOK_PAGE_ID;
        } catch (PackageManager.NameNotFoundException e) {
            return FACEBOOK_URL;
        }
    }

    public static void inviteFriend(Activity activity) {
        // The referral parameter is the application's UUID, which tags the invite link with this
        // install.
        String appLinkUrl = "https://fb.me/APP_LINK_ID_PLACEHOLDER?referral=" + VPNApplication.getUUID();
        String previewImageUrl_vi = "http://api.vpnapp.example/vpn/img/invite-app-vi.png";
        String previewImageUrl_en = "http://api.vpnapp.example/vpn/img/invite-app-en.png";
        String previewImageUrl = previewImageUrl_en;
        // Any failure while reading the SIM country, such as a null telephony service, is logged
        // and leaves the English image in place.
        try {
            TelephonyManager mTelephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            String countryCode = mTelephonyManager.getSimCountryIso();
            if ("vn".equals(countryCode))
                previewImageUrl = previewImageUrl_vi;
        } catch (Exception e) {
            AppTracker.log("FacebookUtil", Log.getStackTraceString(e));
        }

        // The invite is shown only when the SDK reports that the dialog can be shown; otherwise
        // the call does nothing.
        if (AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(appLinkUrl)
                    .setPreviewImageUrl(previewImageUrl)
                    .build();
            AppInviteDialog.show(activity, content);
        }
    }
}
