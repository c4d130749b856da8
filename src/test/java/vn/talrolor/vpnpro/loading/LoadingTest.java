/*
 * Drives the launch path from LoadingActivity. It covers the tutorial on a fresh install, free and
 * Google sign-in loading, and error dialogs with retry. It also covers the DIRECT extra that
 * chooses where loading ends, deferred app link referrals and push token refresh. Each test
 * launches through host, lets host.settle or waitFor turn the looper until the expected activity
 * or dialog appears, then checks user settings and what the backend stored for the device id. The
 * sign-in activity belongs to another app, so it waits in host.external until host.answer delivers
 * its result.
 */
package vn.talrolor.vpnpro.loading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.facebook.applinks.AppLinkData;
import com.google.android.gms.auth.api.Auth;
import com.google.firebase.iid.FirebaseInstanceId;

import host.Host;

import me.relex.circleindicator.CircleIndicator;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import vn.talrolor.vpnpro.AppCase;
import vn.talrolor.vpnpro.MainActivity;
import vn.talrolor.vpnpro.R;
import vn.talrolor.vpnpro.connect.ConnectVPN;
import vn.talrolor.vpnpro.message.MyFirebaseInstanceIDService;
import vn.talrolor.vpnpro.payment.PaymentActivity;
import vn.talrolor.vpnpro.user.UserManager;

public class LoadingTest extends AppCase {
    /**
     * Action of the sign-in activity that the app starts for a result; host.external finds that
     * screen by this action.
     */
    private static final String SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    @Test
    public void freshInstallShowsTheTutorialPagesAndItsTwoButtons() {
        host.launchApp();
        host.settle(() -> host.top().findViewById(R.id.tutorial_viewpager) != null);

        ViewPager pager = host.top().findViewById(R.id.tutorial_viewpager);
        // The tutorial has 8 pages and the indicator has one dot per page; the first page is the
        // one shown.
        assertEquals(8, pager.getAdapter().getCount());
        assertEquals(8, ((CircleIndicator) host.top().findViewById(R.id.tutorial_pager_indicator)).getChildCount());
        assertEquals("Free to start", ((TextView) pager.findViewById(R.id.tutorial_page_title)).getText().toString());
        assertTrue(shown(R.id.tutorial_button_freeuser));
        assertTrue(shown(R.id.tutorial_button_login));
    }

    @Test
    public void freeUserLoadsUserDataThenMainAndLaterLaunchesSkipTheTutorial() {
        host.launchApp();
        host.settle(() -> shown(R.id.tutorial_button_freeuser));
        // Continuing as a free user loads user data, registers the push token under the device id
        // and opens MainActivity.
        click(R.id.tutorial_button_freeuser);
        waitFor(MainActivity.class);

        assertNotNull(user().getUserDetail());
        // 524288000 bytes is 500 × 1024 × 1024, the free limit this user receives.
        assertEquals(524288000L, user().getMaxFreeTraffic());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), backend.getPushToken(uuid()));

        // A second launch in the same host goes straight to LoadingFragment, because the tutorial
        // has already been passed.
        Activity again = host.launchApp();
        assertTrue(content(again) instanceof LoadingFragment);
    }

    @Test
    public void tutorialLoginSignsInWithGoogleAndLoadsTheLoginsData() {
        host.launchApp();
        host.settle(() -> shown(R.id.tutorial_button_login));
        click(R.id.tutorial_button_login);

        // The sign-in result comes back as RESULT_OK with an id token, name and email; the backend
        // then holds an account under that token.
        host.answer(host.external(SIGN_IN), Activity.RESULT_OK, new Intent()
                .putExtra("idToken", "login-" + uuid()).putExtra("displayName", "Lan").putExtra("email", "lan@example.com"));
        waitFor(MainActivity.class);

        assertTrue(user().isLogin());
        assertEquals("Lan", user().getUserName());
        assertNotNull(backend.getAccount("login-" + uuid()));
        Auth.GoogleSignInApi.signOut(null);
    }

    @Test
    public void failedSignInStillLoadsAsFreeUser() {
        host.launchApp();
        host.settle(() -> shown(R.id.tutorial_button_login));
        click(R.id.tutorial_button_login);

        // A canceled sign-in with no data falls back to loading as a free user under the device
        // id.
        host.answer(host.external(SIGN_IN), Activity.RESULT_CANCELED, null);
        waitFor(MainActivity.class);

        assertFalse(user().isLogin());
        assertNotNull(backend.getAccount(uuid()));
    }

    @Test
    public void storedLoginShowsVersionAndSignsInSilently() {
        // The token and name on this intent are the ones the later assertions find on the user and
        // in the backend.
        Auth.GoogleSignInApi.getSignInResultFromIntent(new Intent().putExtra("idToken", "silent-" + uuid()).putExtra("displayName", "Minh"));
        // With the tutorial skipped and a login session marked, LoadingActivity signs in without
        // any button being tapped.
        user().disableShowTutorial();
        prefs().edit().putBoolean(UserManager.TAG_LOGIN_SESSION_EXIST, true).apply();

        Activity loading = host.launchApp();
        // The version line is read from the loading fragment's view before loading finishes.
        assertEquals("Version : 1.0.4.220418", ((TextView) content(loading).getView().findViewById(R.id.version)).getText().toString());
        waitFor(MainActivity.class);

        assertTrue(user().isLogin());
        assertEquals("Minh", user().getUserName());
        assertNotNull(backend.getAccount("silent-" + uuid()));
        Auth.GoogleSignInApi.signOut(null);
    }

    @Test
    public void serverErrorsAreShownAndRetrySendsTheRequestAgain() {
        user().disableShowTutorial();
        String port = System.getProperty("https.proxyPort");
        // Port 1 makes the first request fail, so the no-connection dialog shows.
        System.setProperty("https.proxyPort", "1");
        host.launchApp();
        host.settle(() -> dialog() != null);
        assertEquals(host.app.getString(R.string.network_no_connection), dialogMessage());

        System.setProperty("https.proxyPort", port);
        // The device id is kept before it is blanked, so the final retry can put it back.
        String id = uuid();
        // An empty device id gets through the network but is refused by the server, and the
        // server's error text reaches the dialog.
        Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        clickDialog(POSITIVE);
        host.settle(() -> dialog() != null);
        assertEquals("Unknown device", dialogMessage());

        Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
        // With the id restored, the retry succeeds and MainActivity opens.
        clickDialog(POSITIVE);
        waitFor(MainActivity.class);
    }

    @Test
    public void directExtraOpensPaymentMainWithAutoConnectOrConnect() {
        user().disableShowTutorial();
        // DIRECT 2 ends loading in PaymentActivity.
        host.launch(new Intent(host.app, LoadingActivity.class).putExtra(LoadingActivity.DIRECT, 2));
        waitFor(PaymentActivity.class);

        // DIRECT 3 connects at once to the default US server.
        host.launch(new Intent(host.app, LoadingActivity.class).putExtra(LoadingActivity.DIRECT, 3));
        host.settle(() -> host.top() instanceof ConnectVPN && "US".equals(host.top().getIntent().getStringExtra("countryShort")));

        // DIRECT 1 connects to the given country and passes the package name on to ConnectVPN
        // unchanged.
        host.launch(new Intent(host.app, LoadingActivity.class).putExtra(LoadingActivity.DIRECT, 1)
                .putExtra("countryShort", "DE").putExtra("countryLong", "Germany").putExtra("packageName", "com.example.mail"));
        host.settle(() -> host.top() instanceof ConnectVPN && "DE".equals(host.top().getIntent().getStringExtra("countryShort")));
        assertEquals("com.example.mail", host.top().getIntent().getStringExtra("packageName"));
    }

    /**
     * Returns the support fragment that fills the activity's content view.
     */
    private static Fragment content(Activity activity) {
        return ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Facebook's answer to the deferred app link query of a device installed from an invite. */
    @Implements(AppLinkData.class)
    public static class InvitedDevice {
        /**
         * The target URL carried by the next deferred app link answer. Each test sets it before
         * launch; it is static, so it stays set across tests.
         */
        static String targetUrl;

        @Implementation
        public static void fetchDeferredAppLinkData(Context context, AppLinkData.CompletionHandler handler) {
            Bundle link = new Bundle();
            link.putString("target_url", targetUrl);
            handler.onDeferredAppLinkDataFetched(AppLinkData.createFromAlApplinkData(new Intent().putExtra("al_applink_data", link)));
        }
    }

    /**
     * The shadow replaces AppLinkData's fetch only in the tests that declare it;
     * instrumentedPackages lets Robolectric apply it to that package.
     */
    @Test
    @Config(shadows = InvitedDevice.class, instrumentedPackages = "com.facebook.applinks")
    public void inviteReferralFromTheDeferredAppLinkIsSentAsSender() {
        // The value of the URL's referral parameter is sent to the backend as this device's
        // inviter, and the invite is not tracked again.
        InvitedDevice.targetUrl = "https://fb.me/invite?referral=friend-device";
        user().disableShowTutorial();
        host.launchApp();
        waitFor(MainActivity.class);

        assertEquals("friend-device", backend.getInviter(uuid()));
        assertFalse(user().shouldTrackFacebookInvite());
    }

    @Test
    @Config(shadows = InvitedDevice.class, instrumentedPackages = "com.facebook.applinks")
    public void deferredAppLinkWithoutReferralStillLoads() {
        // A target URL without a referral parameter records no inviter and does not stop loading.
        InvitedDevice.targetUrl = "https://fb.me/invite";
        user().disableShowTutorial();
        host.launchApp();
        waitFor(MainActivity.class);

        assertNull(backend.getInviter(uuid()));
    }

    @Test
    public void refreshedPushTokenIsSentWithTheDeviceId() {
        // Starting the instance id service with the token refresh action sends the current token
        // to the backend under this device id.
        host.app.startService(new Intent(host.app, MyFirebaseInstanceIDService.class).setAction("com.google.firebase.INSTANCE_ID_EVENT"));
        host.settle(() -> FirebaseInstanceId.getInstance().getToken().equals(Host.backend().getPushToken(uuid())));
    }
}
