/*
 * Runs the splash step that decides where the app opens. onCreate starts loading an interstitial
 * ad and calls setupLoadingData, which either shows the tutorial or moves toward loading();
 * loading() checks Facebook app links for a referral, then requestUserData() asks the server for
 * the user's record. The ad listener and a successful server reply both call directToActivity().
 * It moves on only once user data has arrived, using the isDataLoaded, isAdShown, isAdLoadFailed
 * and isActivityOver flags that these asynchronous callbacks share. The DIRECT extra picks the
 * target screen, and only the main-screen route can show the ad first.
 */
package vn.talrolor.vpnpro.loading;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import bolts.AppLinks;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.facebook.applinks.AppLinkData;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import de.blinkt.openvpn.core.VPNApplication;

import vn.talrolor.vpnpro.AppTracker;
import vn.talrolor.vpnpro.BuildConfig;
import vn.talrolor.vpnpro.MainActivity;
import vn.talrolor.vpnpro.R;
import vn.talrolor.vpnpro.connect.ConnectVPN;
import vn.talrolor.vpnpro.database.UserObject;
import vn.talrolor.vpnpro.payment.PaymentActivity;
import vn.talrolor.vpnpro.request.Links;
import vn.talrolor.vpnpro.request.RequestLink;
import vn.talrolor.vpnpro.request.RequestListener;
import vn.talrolor.vpnpro.request.RequestStringGet;
import vn.talrolor.vpnpro.user.UserHelper;
import vn.talrolor.vpnpro.user.UserManager;
import vn.talrolor.vpnpro.util.StringUtils;
import vn.talrolor.vpnpro.util.TimerUtil;

/**
 * Acts as its own RequestListener for the user-data call and as the UserHelper connection
 * listener, so both server replies and login results come back to this class.
 */
public class LoadingActivity extends AppCompatActivity implements RequestListener, UserHelper.OnConnectionListener {
    /**
     * Values for the DIRECT int extra read in onCreate; a missing extra means DIRECT_MAIN, and any
     * unknown value also falls through to the main-screen branch.
     */
    public static final int DIRECT_MAIN = 0;
    public static final int DIRECT_CONNECT = 1;
    public static final int DIRECT_PAYMENT = 2;
    public static final int DIRECT_MAIN_AUTO_CONNECT = 3;
    public static final String DIRECT = "direct";

    static final String TAG = "VPNAPP LoadingActivity ";

    UserHelper userHelper;
    /**
     * Target route read once from the launching intent and kept for the life of this activity.
     */
    int direct;
    /**
     * True once setupLoadingData has already put LoadingFragment on screen, so loading() does not
     * replace it a second time.
     */
    private boolean isShowLoadingScreen = false;
    /**
     * Shared stopwatch: started before the deferred app link query and again in requestStart, and
     * each start is read by the next stopCheck.
     */
    private TimerUtil timer = new TimerUtil();
    /**
     * Referral id sent as the "send" parameter; reset to empty at each invite check and filled
     * only from a deferred app link.
     */
    private String invitesender;


    private InterstitialAd openIntersAds;

    /**
     * Milliseconds directToActivity waits for a still-loading ad before treating it as failed and
     * opening the main screen.
     */
    private static final int ADS_LOAD_TIMEOUT = 5000;

    /**
     * Set by the ad failure callback or by the timeout, which lets directToActivity stop waiting
     * for the ad.
     */
    private boolean isAdLoadFailed = false;
    /**
     * Set just before show(), so the call that follows onAdClosed opens the main screen instead of
     * showing the ad again.
     */
    private boolean isAdShown = false;

    /**
     * Gate for directToActivity: ad callbacks that arrive before the server reply only change the
     * ad flags and open nothing.
     */
    private boolean isDataLoaded = false;
    /**
     * Set once a next activity has been started, so later ad callbacks or the timeout cannot start
     * a second one.
     */
    private boolean isActivityOver = false;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppTracker.trackerScreen(this);
        AppTracker.error(TAG, "onCreate LoadingActivity : " + BuildConfig.BUILD_TYPE.equals("debug"));

        setContentView(R.layout.activity_loading);
        direct = getIntent().getIntExtra(DIRECT, DIRECT_MAIN);
        // The helper gets this activity both as context and as its OnConnectionListener, so its
        // login callbacks land in loginSuccess, loginFail and logoutSuccess below.
        userHelper = new UserHelper(this, this);

        openIntersAds = new InterstitialAd(this);
        openIntersAds.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id_connected));
        // All three callbacks feed into directToActivity. Each does nothing until user data is
        // loaded, and onAdClosed is what moves on to the main screen after a shown ad.
        openIntersAds.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                AppTracker.log(LoadingActivity.this, "onAdLoaded");
                directToActivity();
            }

            @Override
            public void onAdClosed() {
                AppTracker.log(LoadingActivity.this, "onAdClosed");
                directToActivity();
            }

            @Override
            public void onAdFailedToLoad(int error) {
                AppTracker.log(LoadingActivity.this, "onAdFailedToLoad");
                isAdLoadFailed = true;
                directToActivity();
            }
        });
        // The ad request starts before the data load, so both run at the same time and the ad may
        // already be ready when the data arrives.
        requestNewIntersitialAd();

        setupLoadingData();
    }

    private void requestNewIntersitialAd() {
        AdRequest openAdRequest = new AdRequest.Builder().build();
        openIntersAds.loadAd(openAdRequest);
    }


    public void setupLoadingData() {
        AppTracker.log(TAG, "setupLoadingData");
        UserManager manager = VPNApplication.getInstance().getUserManager();
        // First run: the tutorial replaces the content and the flag is cleared at once, before the
        // user acts on the tutorial; loading() is then reached from the tutorial's buttons.
        if (manager.needToShowTutorial()) {
            AppTracker.log(TAG, "needToShowTutorial");
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content, new TutorialFragment())
                    .commit();

            manager.disableShowTutorial();
        } else {
            // With a stored login token the loading screen goes up at once. A session that is not
            // yet logged in syncs the token first, and loading() is left to the listener callbacks
            // below, each of which calls it.
            if (manager.existTokenLogin()) {
                AppTracker.log(TAG, "exist Token Login");
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(android.R.id.content, new LoadingFragment())
                        .commit();
                isShowLoadingScreen = true;

                if (manager.isLogin()) {
                    loading();
                } else {
                    userHelper.syncToken();
                }

            } else {
                AppTracker.log(TAG, "no exist TokenLogin");
                loading();
            }
        }
    }

    public UserHelper getUserHelper() {
        return userHelper;
    }

    /**
     * Success, failure and logout all continue the same way, so the user data request runs whether
     * or not sign-in worked.
     */
    @Override
    public void loginSuccess() {
        AppTracker.log(TAG + " Google Sign-In", "login success");
        loading();
    }

    @Override
    public void loginFail(String reason) {
        AppTracker.log(TAG + " Google Sign-In", "login fail");
        loading();
    }

    @Override
    public void logoutSuccess() {
        AppTracker.log(TAG + " Google Sign-In", "logout success");
        loading();
    }

    /**
     * Reached from setupLoadingData, the tutorial's free-user button and the three login
     * callbacks. commitAllowingStateLoss lets the swap go through even when this runs from an
     * asynchronous callback after the activity state has been saved, where commit() would throw.
     */
    public void loading() {

        if (!isShowLoadingScreen) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content, new LoadingFragment())
                    .commitAllowingStateLoss();
        }

        facebookInviteChecker();
    }


    /**
     * Every branch ends in exactly one requestUserData call, so the server request always waits
     * for the invite check. Only the deferred link branch can set invitesender; a referral read
     * from an inbound app link is logged but not sent.
     */
    void facebookInviteChecker() {
        invitesender = "";
        if (!VPNApplication.getInstance().getUserManager().shouldTrackFacebookInvite()) {
            AppTracker.log(TAG + " Facebook", "No need query facebook Invite");
            requestUserData();
        } else {
            Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(this, getIntent());
            if (targetUrl != null) {
                AppTracker.log(TAG + " Facebook", "Installed app! No gift, App Link Target URL: " + targetUrl.toString());
                String refCode = targetUrl.getQueryParameter("referral");
                AppTracker.log(TAG + " Facebook", "Referral Code: " + refCode);
                requestUserData();
            } else {
                // No direct link, so ask Facebook for a deferred app link asynchronously and time
                // how long the query takes.
                timer.startCheck();
                AppLinkData.fetchDeferredAppLinkData(this,
                        new AppLinkData.CompletionHandler() {
                            @Override
                            public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                                AppTracker.log(TAG + " Facebook", "Query deferred Applink, Time : " + timer.stopCheck());
                                // Cleared on the first answer, null or not, so the
                                // shouldTrackFacebookInvite check above takes the no-query branch
                                // while the flag stays off.
                                VPNApplication.getInstance().getUserManager().disableTrackFacebookInvite();

                                if (appLinkData != null) {
                                    Uri targetLink = appLinkData.getTargetUri();
                                    String targetUri = targetLink != null ? targetLink.toString() : null;
                                    AppTracker.log(TAG + " Facebook ", "Ref :" + appLinkData.getRef());
                                    AppTracker.log(TAG + " Facebook ", "TargetUri : " + targetUri);

                                    if (targetUri != null) {
                                        // the referral id is the value after "=" in the target link
                                        String[] parts = targetUri.split("=");
                                        String referral = parts.length > 1 ? parts[1] : "";
                                        AppTracker.log(TAG + " Facebook ", "Referral: " + referral);
                                        // Example: a target "x?referral=abc" yields "abc". If
                                        // there is a second "=", only the text between the first
                                        // two is kept; a target with no "=" has no referral.
                                        invitesender = referral;

                                        requestUserData();
                                    } else {
                                        requestUserData();
                                    }
                                } else {
                                    requestUserData();
                                }
                            }
                        }
                );
            }
        }
    }


    /**
     * Called from the three ad callbacks, the ad timeout and requestSuccess, in any order.
     */
    public void directToActivity() {
        AppTracker.error(TAG, "Check Ads and Data show." +
                "\nDataLoaded : " + isDataLoaded +
                "\nAd Loaded :" + openIntersAds.isLoaded() +
                "\nAd Load Failed : " + isAdLoadFailed +
                "\nAd shown :" + isAdShown);

        // Nothing happens until the server data is in, the activity is still alive and no next
        // screen has been started; requestSuccess re-runs this check once data arrives.
        if (isDataLoaded && !isFinishing() && !isActivityOver) {

            switch (direct) {
                // The connect route passes the country and package extras from this intent on
                // unchanged and skips the ad, as the payment and auto-connect routes also do.
                case DIRECT_CONNECT: {
                    AppTracker.trackerButton(this, "loading_direct_connect");
                    AppTracker.log(this, "DIRECT_CONNECT");
                    Intent connectIntent = new Intent(this, ConnectVPN.class);
                    connectIntent.putExtra("countryShort", getIntent().getStringExtra("countryShort"));
                    connectIntent.putExtra("countryLong", getIntent().getStringExtra("countryLong"));
                    connectIntent.putExtra("packageName", getIntent().getStringExtra("packageName"));
                    startActivity(connectIntent);
                    isActivityOver = true;
                    finish();
                }
                break;

                case DIRECT_PAYMENT: {
                    AppTracker.trackerButton(this, "loading_direct_payment");
                    AppTracker.log(this, "DIRECT_PAYMENT");
                    Intent paymentIntent = new Intent(this, PaymentActivity.class);
                    startActivity(paymentIntent);
                    isActivityOver = true;
                    finish();
                }
                break;

                case DIRECT_MAIN_AUTO_CONNECT: {
                    AppTracker.trackerButton(this, "loading_direct_main_auto_connect");
                    AppTracker.log(this, "DIRECT_MAIN_AUTO_CONNECT");
                    Intent mainAutoIntent = new Intent(this, MainActivity.class);
                    mainAutoIntent.putExtra(MainActivity.DIRECT_AUTO_CONNECT, true);
                    startActivity(mainAutoIntent);
                    isActivityOver = true;
                    finish();
                }
                break;

                // The main route takes the first matching case, in order. Example: the ad loads at
                // 2 s and the data at 3 s; onAdLoaded is gated out, requestSuccess then finds
                // isLoaded() true and shows the ad, and onAdClosed re-enters here with isAdShown
                // set and opens the main screen.
                case DIRECT_MAIN:
                default: {
                    AppTracker.log(this, "DIRECT_MAIN");
                    try {
                        UserManager manager = VPNApplication.getInstance().getUserManager();

                        if (manager.isVip()) {
                            AppTracker.log(this, "User is VIP.");
                            startActivityNormal();
                        } else if (isAdShown) {
                            AppTracker.log(this, "Ads was shown. start Activity.");
                            startActivityNormal();
                        } else if (openIntersAds.isLoaded()) {
                            AppTracker.log(this, "Let show Ads now.");
                            isAdShown = true;
                            openIntersAds.show();
                        } else if (isAdLoadFailed) {
                            AppTracker.log(this, "Ad load fail.");
                            startActivityNormal();
                        } else {
                            // Neither loaded nor failed yet, so recheck after ADS_LOAD_TIMEOUT. If
                            // onAdLoaded arrives first it shows the ad and sets isAdShown, and the
                            // timer only logs; otherwise the ad counts as failed and the main
                            // screen opens.
                            AppTracker.log(this, "Ads is loading, handle " + ADS_LOAD_TIMEOUT + "ms timeout.");
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (isAdShown) {
                                        AppTracker.log(LoadingActivity.this, "Ads is showing");
                                    } else {
                                        AppTracker.log(this, "Ads is loading, timeout.");
                                        isAdLoadFailed = true;
                                        directToActivity();
                                    }
                                }
                            }, ADS_LOAD_TIMEOUT);
                        }
                    } catch (Exception e) {
                        startActivityNormal();
                        AppTracker.log(this, Log.getStackTraceString(e));
                    }
                }
                break;
            }
        }
    }


    /**
     * isActivityOver is set before finish(), so any ad callback or pending timeout that fires
     * afterwards is stopped by the gate in directToActivity.
     */
    private void startActivityNormal() {
        AppTracker.trackerButton(this, "loading_direct_main");
        AppTracker.log(this, "start Activity Normal");
        Intent mainIntent = new Intent(this, MainActivity.class);
        startActivity(mainIntent);
        isActivityOver = true;
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is passed on to UserHelper as well.
        userHelper.onActivityResult(requestCode, resultCode, data);
    }





    /**
     * Sends the device UUID, the FirebaseInstanceId token, the current referral id and the client
     * login id through RequestStringGet, tagged check_vip with timeout 30000, after buildEncrypt.
     * Replies arrive in requestStart, requestSuccess and requestFail. The retry button in alert
     * also calls this, resending the current invitesender without repeating the invite check.
     */
    private void requestUserData() {
        RequestLink request = new RequestLink(Links.domain);
        request.put("uuid", VPNApplication.getUUID());
        request.put("notifykeys", FirebaseInstanceId.getInstance().getToken());
        request.put("send", invitesender);
        request.put("loginkeys",  VPNApplication.getInstance().getUserManager().getClientUserId());
        request.buildEncrypt();

        AppTracker.log(this, "onDataRequest");
        RequestStringGet.newRequest(request, false, "check_vip", this)
                .timeout(30000)
                .request();
    }

    @Override
    public void requestStart(String requestLink) {
        timer.startCheck();
    }

    @Override
    public void requestSuccess(String request, String response) {
        AppTracker.log(TAG + " User Data ", "Request Success : Time : " + timer.stopCheck() + " " + response);

        // An error code other than 0 shows the server's message. A null parse result, an empty
        // data list or malformed JSON throws and shows the generic error instead, so every failure
        // ends in the retry dialog.
        try {
            Gson gson = new Gson();
            UserObject object = gson.fromJson(response, UserObject.class);

            if (object.getError() == 0) {

                // Only the first detail of the first data entry is used.
                UserObject.UserData.UserDetail userDetail = object.getData().get(0).getData().get(0);

                UserManager manager = VPNApplication.getInstance().getUserManager();
                // With a stored client user id the detail goes through loginSuccess; otherwise it
                // is stored with setUserDetail and the flag false.
                if (!StringUtils.isEmpty(manager.getClientUserId())) {
                    manager.loginSuccess(userDetail);
                } else {
                    manager.setUserDetail(userDetail, false);
                }

                manager.initTraffic(userDetail.getTotalUse(), userDetail.getTotalFreeTraffic());

                AppTracker.log(this, "onDataSuccess");
                // Setting the flag before the call opens the gate in directToActivity, so an ad
                // that is already loaded is shown now.
                isDataLoaded = true;
                directToActivity();
            } else {
                alert(object.getMessage());
            }
        } catch (Exception e) {
            alert(getString(R.string.unknown_error));
            AppTracker.log(this, Log.getStackTraceString(e));
        }
    }

    @Override
    public void requestFail(String request, VolleyError error) {
        // Timeouts and any other error share one message; only a missing connection gets its own.
        if (error instanceof TimeoutError) {
            alert(getString(R.string.user_request_fail));
        } else if (error instanceof NoConnectionError) {
            alert(getString(R.string.network_no_connection));
        } else {
            alert(getString(R.string.user_request_fail));
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        AppTracker.log(TAG, "onPause");
        userHelper.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        AppTracker.log(TAG, "onResume");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppTracker.log(TAG, "onNewIntent");
    }


    @Override
    public void onDestroy() {
        AppTracker.log(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Every failed load ends here. Try again repeats only the server request, and Exit finishes
     * this activity. No dialog is built once the activity is finishing, and an exception while
     * showing it is logged rather than thrown.
     */
    void alert(String message) {
        try {
            if (!isFinishing()) {
                new AlertDialog.Builder(this, R.style.AppTheme_Dialog)
                        .setMessage(message)
                        .setPositiveButton(R.string.button_try_again, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                requestUserData();
                            }
                        })
                        .setNegativeButton(R.string.button_exit_app, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        })
                        .show();
            }
        } catch (Exception e) {
            AppTracker.error(this, e);
        }
    }
}
