/*
 * Drives the app's main screen. It loads the list of VPN server locations, either from VpnStatus's
 * cache or by an HTTP GET parsed with Gson, lets the user pick one, and starts the ConnectVPN or
 * DisconnectVPN activities. VpnStatus byte-count and state listeners are registered in onResume
 * and removed in onPause; they feed the free-traffic meter and the connection status panel, map
 * and marker. UserManager decides VIP versus free mode, which switches the plan panels and the
 * banner, interstitial and native ads, and decides whether connecting is allowed once free traffic
 * is used up. currentLocation is the shared selection: the picker, shortcuts, auto-connect and the
 * connected-state callback all overwrite it, and a connect tap reads it.
 */
package vn.talrolor.vpnpro;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;

import de.blinkt.openvpn.core.LogItem;
import de.blinkt.openvpn.core.VPNApplication;
import de.blinkt.openvpn.core.VpnStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import vn.talrolor.vpnpro.connect.ConnectVPN;
import vn.talrolor.vpnpro.connect.DisconnectVPN;
import vn.talrolor.vpnpro.database.ApplicationHelper;
import vn.talrolor.vpnpro.database.ApplicationObject;
import vn.talrolor.vpnpro.database.LocationObject;
import vn.talrolor.vpnpro.database.VirtualLocation;
import vn.talrolor.vpnpro.loading.UnlockAppTutorialActivity;
import vn.talrolor.vpnpro.payment.PaymentActivity;
import vn.talrolor.vpnpro.request.Links;
import vn.talrolor.vpnpro.request.RequestListener;
import vn.talrolor.vpnpro.request.RequestStringGet;
import vn.talrolor.vpnpro.user.TrafficCount;
import vn.talrolor.vpnpro.user.UserHelper;
import vn.talrolor.vpnpro.user.UserManager;
import vn.talrolor.vpnpro.util.ResourceUtil;
import vn.talrolor.vpnpro.util.StringUtils;
import vn.talrolor.vpnpro.util.TimerUtil;

/**
 * Implements all the listener interfaces itself, so one instance receives view clicks, VpnStatus
 * callbacks, app-bar scroll offsets and UserHelper login results; onClick dispatches on the view
 * id.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, VpnStatus.ByteCountListener, VpnStatus.LogListener, VpnStatus.StateListener, AppBarLayout.OnOffsetChangedListener,
        UserHelper.OnConnectionListener {

    /**
     * Request code for picking an app shortcut in SettingsAllowedApps; onActivityResult adds the
     * returned app to the grid.
     */
    private static final int PICK_APP = 15;
    /**
     * Request code for ConnectVPN; a RESULT_OK result reopens the location picker.
     */
    private static final int CHANGE_LOCAL = 33;

    /**
     * Boolean intent extra key; when true, the first successful location load connects at once
     * whatever the auto-connect preferences say.
     */
    public static final String DIRECT_AUTO_CONNECT = "auto_connect";

    FragmentNavigationDrawer drawer;
    View adsLayout;

    Toolbar toolbar;
    TextView currentVPN;
    ImageView currentVPNFlag;
    TextView connect;
    TextView disconnect;
    TextView userDetailTextView;
    TextView totalTraffic;
    ProgressBar totalTrafficSeekbar;

    // Currently selected VPN location
    LocationObject.LocationDetail currentLocation;

    ImageView statusConnectionImage;
    TextView statusConnectionText;
    ImageView statusDataEncryptImage;
    TextView statusDataEncryptText;
    ImageView statusLocationImage;
    TextView statusLocationText;
    TextView destinationTitle;

    AdView adView;
    InterstitialAd endIntersAds;

    TextView buynowToolbar;

    private LinearLayout fbNativeAdContainer;
    private LinearLayout fbAdView;
    private View fbDialogDisconnectVPN;
    private TextView fbCancelButton;
    private TextView fbDisconnectButton;
    /**
     * Values stored in adState: loading is set when the request is set up, then success or fail is
     * set by the ad listener.
     */
    private static final int FB_AD_LOADING = 0;
    private static final int FB_AD_LOAD_SUCCESS = 1;
    private static final int FB_AD_LOAD_FAIL = 2;

    // Facebook native ad load state
    private int adState;

    UserHelper userHelper;

    // Map
    private ImageView mapImageView;
    private ImageView locationImageView;

    ListAppAdapter listAppAdapter;
    RecyclerView listAppRecyclerView;
    /**
     * Number of columns in the app shortcut grid.
     */
    private static final int APP_COLUMN = 3;

    TextView location;
    Button changeLocation;

    private NativeAd nativeAd;
    Random ran = new Random();

    /**
     * Fade duration in milliseconds for the toolbar buy button.
     */
    private static final int ALPHA_ANIMATIONS_DURATION = 200;
    /**
     * Fraction of the app bar's scroll range past which the toolbar buy button fades in; 0.9 means
     * it appears once the bar is at least 90 percent collapsed.
     */
    private static final float PERCENTAGE_TO_SHOW_TITLE_AT_TOOLBAR = 0.9f;

    /**
     * Remembers the last fade direction, so handleToolbarTitleVisibility starts an animation only
     * when the threshold is crossed, not on every offset callback.
     */
    private boolean mIsTheTitleVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppTracker.trackerScreen(this);

        // Created before the layout so login callbacks have a target; onResume, onPause and
        // onActivityResult all forward to it.
        userHelper = new UserHelper(this, this);

        setContentView(R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        // LEFT HAND SLIDE MENU
        initDrawer();

        saleoffItem = (ImageView) findViewById(R.id.item_sale_off);
        userDetailTextView = (TextView) findViewById(R.id.main_upgrade_vip);
        currentVPN = (TextView) findViewById(R.id.main_vpn_server_detail);
        currentVPNFlag = (ImageView) findViewById(R.id.main_vpn_contry_flag);
        connect = (TextView) findViewById(R.id.main_vpn_connect);
        disconnect = (TextView) findViewById(R.id.main_vpn_disconnect);
        totalTraffic = (TextView) findViewById(R.id.main_total_traffic_left);
        totalTrafficSeekbar = (ProgressBar) findViewById(R.id.main_traffic_left_seekbar);

        AppBarLayout appbarLayout = (AppBarLayout) findViewById(R.id.main_appbar);
        // Scroll offsets drive the fade of the toolbar buy button through onOffsetChanged.
        appbarLayout.addOnOffsetChangedListener(this);

        buynowToolbar = (TextView) findViewById(R.id.buy_vip_toolbar);
        // A zero-duration fade to transparent with fill-after hides the toolbar buy button at
        // once; the view itself stays VISIBLE and only its alpha changes.
        startAlphaAnimation(buynowToolbar, 0, View.INVISIBLE);

        location = (TextView) findViewById(R.id.main_detail_location);
        changeLocation = (Button) findViewById(R.id.main_detail_change_location);
        changeLocation.setOnClickListener(this);


        listAppRecyclerView = (RecyclerView) findViewById(R.id.main_detail_list_apps);

        statusConnectionImage = (ImageView) findViewById(R.id.main_detail_connection_secure_icon);
        statusConnectionText = (TextView) findViewById(R.id.main_detail_connection_secure_title);
        statusDataEncryptImage = (ImageView) findViewById(R.id.main_detail_data_encrypt_icon);
        statusDataEncryptText = (TextView) findViewById(R.id.main_detail_data_encrypt_title);
        statusLocationImage = (ImageView) findViewById(R.id.main_detail_location_detect_icon);
        statusLocationText = (TextView) findViewById(R.id.main_detail_location_detect_title);
        destinationTitle = (TextView) findViewById(R.id.main_vpn_connect_destination);

        TextView trafficEndlessTextView = (TextView) findViewById(R.id.traffic_endless);
        // The infinity-data label is an HTML string resource rendered with Html.fromHtml.
        trafficEndlessTextView.setText(Html.fromHtml(getString(R.string.vpn_infinity_data)));

        mapImageView = (ImageView) findViewById(R.id.main_detail_map);
        locationImageView = (ImageView) findViewById(R.id.main_detail_map_country_position);

        adsLayout = findViewById(R.id.adsLayout);
        adView = (AdView) findViewById(R.id.adView);

        // Built before the location load, so the grid fills regardless of whether server data
        // arrives.
        showListAppsByVPN();

        // If a tunnel location is already known, the cached LocationObject is reused and no
        // network request is made; loadDataSuccess then skips choosing a location and
        // auto-connecting, because currentLocation is non-null.
        currentLocation = VpnStatus.getCurrentVPNConnected(this);

        if (currentLocation != null) {
            AppTracker.log(this, "data exist");
            loadDataSuccess(VpnStatus.getLocationObject());
        } else {
            AppTracker.log(this, "load data");
            loadLocation();
        }

        findViewById(R.id.main_unlock_app_tut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, UnlockAppTutorialActivity.class);
                startActivity(intent);
            }
        });

        // Sets the plan panels, sale badge and banner before ads are requested; updateVipUserView
        // also refreshes the traffic meter.
        updateVipUserView();

        // endIntersAds must exist before requestAds loads it and before onBackPressed checks
        // isLoaded.
        endIntersAds = new InterstitialAd(this);
        endIntersAds.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id_close));
        endIntersAds.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Closing the interstitial is the exit path that starts in onBackPressed; the
                // guard skips the exit dialog if the activity is already finishing.
                if (!isFinishing()) {
                    showProgressExitApp();
                }
            }
        });

        requestAds();

        // Also binds the disconnect overlay and its buttons, which onBackPressed and onClick rely
        // on, so it must run inside onCreate.
        requestFacebookAudienceNetwork();
    }


    /**
     * Shows the VIP suggestion when UserManager reports low free traffic, and preloads the exit
     * interstitial only for free users; for VIPs it never loads, so onBackPressed takes the normal
     * back path.
     */
    private void requestAds() {
        UserManager user = VPNApplication.getInstance().getUserManager();

        if (user.isWarningTrafficLeft()) {
            showSuggestVIPPopup();
        }
        if (!user.isVip()) {
            // Request new Intertial ads
            AdRequest endAdRequest = new AdRequest.Builder().build();
            endIntersAds.loadAd(endAdRequest);
        }
    }


    /**
     * Creates the native ad and its listener, then binds the disconnect overlay views and hides
     * both the overlay and the ad container. The ad is requested only for free users, and its
     * views are built only in onAdLoaded.
     */
    private void requestFacebookAudienceNetwork() {
        nativeAd = new NativeAd(this, "YOUR_PLACEMENT_ID");
        nativeAd.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // On failure the container stays hidden; the null check covers an error that
                // arrives before the container field is bound.
                adState = FB_AD_LOAD_FAIL;
                if (fbNativeAdContainer != null) {
                    fbNativeAdContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                adState = FB_AD_LOAD_SUCCESS;

                // Inflate the Ad view.
                LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                // Inflated with attachToRoot false and then added explicitly after any earlier ad
                // view is cleared, so the container holds a single ad layout.
                fbAdView = (LinearLayout) inflater.inflate(R.layout.layout_facebook_audience_network, fbNativeAdContainer, false);
                // Add the Ad view into the ad container.
                if (fbNativeAdContainer.getChildCount() > 0) {
                    fbNativeAdContainer.removeAllViews();
                }

                fbNativeAdContainer.addView(fbAdView);
                // Create native UI using the ad metadata.
                ImageView nativeAdIcon = (ImageView) fbAdView.findViewById(R.id.native_ad_icon);
                TextView nativeAdTitle = (TextView) fbAdView.findViewById(R.id.native_ad_title);
                MediaView nativeAdMedia = (MediaView) fbAdView.findViewById(R.id.native_ad_media);
                TextView nativeAdBody = (TextView) fbAdView.findViewById(R.id.native_ad_body);
                Button nativeAdCallToAction = (Button) fbAdView.findViewById(R.id.native_ad_call_to_action);


                // Setting the Text
                nativeAdTitle.setText(nativeAd.getAdTitle());
                nativeAdBody.setText(nativeAd.getAdBody());
                nativeAdCallToAction.setText(nativeAd.getAdCallToAction());


                // Downloading and setting the ad icon.
                NativeAd.Image adIcon = nativeAd.getAdIcon();
                NativeAd.downloadAndDisplayImage(adIcon, nativeAdIcon);

                // Set the Media view.
                nativeAdMedia.setNativeAd(nativeAd);

                // Add adChoices icon
                LinearLayout adChoicesContainer = (LinearLayout) findViewById(R.id.ad_choices_container);
                // The AdChoices container is looked up in the activity layout, not in the inflated
                // ad view.
                AdChoicesView adChoicesView = new AdChoicesView(MainActivity.this, nativeAd, true);
                adChoicesContainer.addView(adChoicesView);

                // Register the Title, CTA button and media view to listen for clicks.
                List<View> clickableViews = new ArrayList<>();
                clickableViews.add(nativeAdTitle);
                clickableViews.add(nativeAdCallToAction);
                clickableViews.add(nativeAdMedia);
                // The whole container is registered as the ad's view, but only the title,
                // call-to-action and media count as ad clicks.
                nativeAd.registerViewForInteraction(fbNativeAdContainer, clickableViews);

                fbNativeAdContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }

        });

        UserManager user = VPNApplication.getInstance().getUserManager();
        // VIP users never load the native ad, so adState stays FB_AD_LOADING and the container
        // stays hidden.
        if (!user.isVip()) {
            nativeAd.loadAd();
        }

        adState = FB_AD_LOADING;
        fbDialogDisconnectVPN = findViewById(R.id.dialog_disconnect_vpn);
        fbNativeAdContainer = (LinearLayout) findViewById(R.id.native_ad_container);
        // Both start hidden: the overlay until a disconnect tap, the ad container until
        // onAdLoaded.
        fbDialogDisconnectVPN.setVisibility(View.GONE);
        fbNativeAdContainer.setVisibility(View.GONE);

        fbCancelButton = (TextView) fbDialogDisconnectVPN.findViewById(R.id.disconnect_cancel);
        fbDisconnectButton = (TextView) fbDialogDisconnectVPN.findViewById(R.id.disconnect_accept);

        // Both buttons route to this activity's onClick, under disconnect_cancel and
        // disconnect_accept.
        fbCancelButton.setOnClickListener(this);
        fbDisconnectButton.setOnClickListener(this);
    }

    /**
     * The disconnect confirmation is an in-layout overlay rather than a Dialog, so onBackPressed
     * checks its visibility and closes it first.
     */
    private void showDisconnectDialog() {
        fbDialogDisconnectVPN.setVisibility(View.VISIBLE);
    }

    private void dismissDisconnectDialog() {
        fbDialogDisconnectVPN.setVisibility(View.GONE);
    }

    /**
     * Shows a leaving message, then after 1500 ms dismisses it and finishes the activity; it is
     * reached when the exit interstitial closes.
     */
    void showProgressExitApp() {
        final ProgressDialog dialog = new ProgressDialog(MainActivity.this, R.style.AppTheme_Dialog);
        dialog.setMessage(getString(R.string.message_leaving_app));
        dialog.show();

        // A Handler created with no arguments posts the delayed close to the current thread's
        // looper.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                finish();
            }
        }, 1500);
    }

    /**
     * Builds a custom-view dialog that offers the payment screen; both buttons dismiss it, and any
     * exception from dismiss is only logged.
     */
    void showSuggestVIPPopup() {
        View view = getLayoutInflater().inflate(R.layout.dialog_suggest_buy_vip, null);

        TextView description = (TextView) view.findViewById(R.id.vip_suggestion_description);
        description.setText(Html.fromHtml(getString(R.string.vip_suggestion_description)));

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_Dialog)
                .setView(view);

        // Created before the button listeners so they can capture it as final and dismiss it.
        final AlertDialog dialog = builder.create();

        Button buyVip = (Button) view.findViewById(R.id.vip_suggestion_buy_vip);
        Button noBuyVip = (Button) view.findViewById(R.id.vip_suggestion_no_buy_vip);

        buyVip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The payment activity is started before the dismiss.
                buyorupdateVip();
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    AppTracker.log(MainActivity.this, Log.getStackTraceString(e));
                }
            }
        });

        noBuyVip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    AppTracker.log(MainActivity.this, Log.getStackTraceString(e));
                }
            }
        });
        dialog.show();
    }

    /*
    Init navigation drawer
     */
    void initDrawer() {
        // The drawer fragment is declared in the layout, so this must run after setContentView;
        // onClick calls drawer.closeDrawer on every click.
        drawer = (FragmentNavigationDrawer) getSupportFragmentManager().findFragmentById(R.id.navigation_fragment);
        // Set up the drawer.
        drawer.setUp(R.id.navigation_fragment, (DrawerLayout) findViewById(R.id.drawer_layout), toolbar);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Divides the collapse distance by the full scroll range. With a range of 400 px and an
        // offset of -380, percentage is 0.95, which passes the 0.9 threshold and fades the buy
        // button in.
        int maxScroll = appBarLayout.getTotalScrollRange();
        float percentage = (float) Math.abs(verticalOffset) / (float) maxScroll;

        handleToolbarTitleVisibility(percentage);
    }

    /**
     * Fades v from transparent to opaque when visibility is VISIBLE, otherwise from opaque to
     * transparent; setFillAfter keeps the end alpha, and v's visibility flag is never changed.
     * Being static, it uses no activity state.
     */
    public static void startAlphaAnimation(View v, long duration, int visibility) {
        AlphaAnimation alphaAnimation = (visibility == View.VISIBLE)
                ? new AlphaAnimation(0f, 1f)
                : new AlphaAnimation(1f, 0f);

        alphaAnimation.setDuration(duration);
        alphaAnimation.setFillAfter(true);
        v.startAnimation(alphaAnimation);
    }

    private void handleToolbarTitleVisibility(float percentage) {
        // Fade in only on the move from hidden and fade out only on the move back, so repeated
        // callbacks on the same side of the threshold do nothing.
        if (percentage >= PERCENTAGE_TO_SHOW_TITLE_AT_TOOLBAR) {

            if (!mIsTheTitleVisible) {
                startAlphaAnimation(buynowToolbar, ALPHA_ANIMATIONS_DURATION, View.VISIBLE);
                mIsTheTitleVisible = true;
            }
        } else {

            if (mIsTheTitleVisible) {
                startAlphaAnimation(buynowToolbar, ALPHA_ANIMATIONS_DURATION, View.INVISIBLE);
                mIsTheTitleVisible = false;
            }
        }
    }

    /*
    Loading Time
     */
    private void loadLocation() {
        AppTracker.log(this, "Load list Local Server");
        // Fetches the location list with a GET keyed list_location. Start disables connect,
        // success parses the body into LocationObject with Gson, and any Volley error goes to
        // loadDataFail with its text.
        RequestStringGet.newRequest(Links.domain_list_location, false, "list_location", new RequestListener() {

            @Override
            public void requestStart(String key) {
                loadDataStart();
            }

            @Override
            public void requestSuccess(String key, String data) {
                loadDataSuccess(new Gson().fromJson(data, LocationObject.class));
            }

            @Override
            public void requestFail(String key, VolleyError e) {
                loadDataFail(e.toString());
            }
        }).request();
    }

    /**
     * Refreshes everything that depends on the plan: sale badge, VIP or free panels, toolbar and
     * header texts and the banner ad, then the traffic meter. Called at start, after login or
     * logout, and from onResume when the user is not yet synced.
     */
    private void updateVipUserView() {
        AppTracker.log(this, "updateVipUserView");

        UserManager user = VPNApplication.getInstance().getUserManager();
        // sale stays 0, meaning no badge, when the user detail can't be read; any exception here
        // is reported and does not stop the refresh.
        int sale = 0;

        try {
            sale = user.getUserDetail().getSale();
        } catch (Exception e) {
            AppTracker.error(this, e);
        }

        // Only 20 and 40 have badge images; any other value, 0 included, hides the badge but keeps
        // its space (INVISIBLE).
        if (sale == 20) {
            saleoffItem.setImageResource(R.drawable.ic_saleoff_20);
            saleoffItem.setVisibility(View.VISIBLE);
        } else if (sale == 40) {
            saleoffItem.setImageResource(R.drawable.ic_saleoff_40);
            saleoffItem.setVisibility(View.VISIBLE);
        } else {
            saleoffItem.setVisibility(View.INVISIBLE);
        }

        if (user.isVip()) {
            findViewById(R.id.main_userfree_detail).setVisibility(View.GONE);
            findViewById(R.id.main_uservip_detail).setVisibility(View.VISIBLE);
            buynowToolbar.setText(R.string.vpn_change_plan_vip);

            // VIP type 2 shows the subscription text; every other type shows the days left until
            // the expire time, from TimerUtil.daysLeft.
            if (user.getVipType() == 2) {
                userDetailTextView.setText(R.string.vip_user_detail_subscription);
            } else {
                userDetailTextView.setText(getString(R.string.vip_user_detail, TimerUtil.daysLeft(user.getUserDetail().getExpireTime())));
            }

            // VIPs get no banner, and clearing the listener means a banner load that finishes
            // later cannot show the layout.
            adsLayout.setVisibility(View.GONE);
            adView.setAdListener(null);
        } else {
            findViewById(R.id.main_userfree_detail).setVisibility(View.VISIBLE);
            findViewById(R.id.main_uservip_detail).setVisibility(View.GONE);
            buynowToolbar.setText(R.string.vpn_buy_vip);
            userDetailTextView.setText(R.string.vpn_buy_vip);

            // Request new Banner ads
            AdRequest request = new AdRequest.Builder().build();

            // The banner layout stays hidden until a banner actually loads, so a failed request
            // leaves no empty space.
            adsLayout.setVisibility(View.GONE);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adsLayout.setVisibility(View.VISIBLE);
                }
            });
            adView.loadAd(request);
        }
        // This refresh changes nothing for VIPs; see updateTrafficCount.
        updateTrafficCount(true);
    }

    /*
    Load total traffic left
     */
    private void getTotalTraffic() {
        // Called from onResume: VIPs get the VIP panel, free users get a fresh traffic reading.
        if (VPNApplication.getInstance().getUserManager().isVip()) {
            findViewById(R.id.main_userfree_detail).setVisibility(View.GONE);
            findViewById(R.id.main_uservip_detail).setVisibility(View.VISIBLE);
        } else {
            updateTrafficCount(true);
        }
    }

    /**
     * Shows remaining free traffic in megabytes and sets the progress bar to a tenth of that;
     * nothing is updated for VIP users. animate picks the animated setProgress, which exists only
     * from API 24 (N).
     */
    private void updateTrafficCount(boolean animate) {
        UserManager user = VPNApplication.getInstance().getUserManager();
        long totalTrafficCount = TrafficCount.getTraffic();

        if (!user.isVip()) {
            // Remaining bytes are the free limit minus used traffic, converted by integer division
            // with TrafficCount.MEGABYTE_TO_BYTE, so a partial megabyte is dropped; once usage
            // passes the limit the value is negative.
            long leftTraffic = (user.getMaxFreeTraffic() - totalTrafficCount) / TrafficCount.MEGABYTE_TO_BYTE;
            // Zero or a negative value shows a literal 0 instead of the formatted string.
            if (leftTraffic <= 0) {
                totalTraffic.setText("0");
            } else {
                totalTraffic.setText(getString(R.string.my_main_activity_total_traffic, leftTraffic));
            }
            if (animate) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Progress is megabytes left divided by 10, so 350 left gives progress 35, and
                    // the bar's max comes from the layout; ProgressBar clamps a negative progress
                    // to its minimum.
                    totalTrafficSeekbar.setProgress((int) (leftTraffic / 10), true);
                } else {
                    totalTrafficSeekbar.setProgress((int) (leftTraffic / 10));
                }
            } else {
                totalTrafficSeekbar.setProgress((int) (leftTraffic / 10));
            }

        }
    }

    /**
     * Loading state: the header shows the loading text and download icon, and connect stays
     * disabled until loadDataSuccess enables it.
     */
    private void loadDataStart() {
        AppTracker.log(MainActivity.this, "fetch list Server");

        currentVPN.setText(R.string.my_main_activity_config_loading);
        currentVPNFlag.setImageResource(R.drawable.ic_file_download_white_24dp);
        connect.setEnabled(false);
    }

    // Load location success
    private void loadDataSuccess(LocationObject listLocation) {
        AppTracker.log(MainActivity.this, "load list Server Success!");

        // The response is used only when error is 0 and the first data group holds a non-empty
        // location list. Every other case, including an exception from a missing group, ends in
        // loadDataFail with a reason.
        if (listLocation != null && listLocation.getError() == 0) {
            try {
                final ArrayList<LocationObject.LocationDetail> list = listLocation.getData().get(0).getData();

                if (list != null && list.size() != 0) {

                    // Caches the parsed object, so VpnStatus.getLocationObject, the
                    // change-location button and shortcuts all read this same list.
                    VpnStatus.setLocation(listLocation);

                    // A location is chosen and auto-connect considered only when none is selected
                    // yet, so a reload keeps the existing choice.
                    if (currentLocation == null) {
                        int currentIndex = 0;

                        String currentVPNName = VPNApplication.getInstance().getUserManager().getLastConnectedLocation();

                        // Finds the entry whose short country code equals the last connected
                        // location. The loop has no break, so the last match wins, and with no
                        // match or no saved name, index 0 is used. Example: list US, DE, JP with
                        // DE saved gives index 1.
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getCountryShort().equals(currentVPNName)) {
                                currentIndex = i;
                            }
                        }
                        currentLocation = list.get(currentIndex);
                        SharedPreferences prefs = VPNApplication.getInstance().getPreferences();

                        // Connects right away if a saved location exists and auto-connect on start
                        // is set, or if auto-connect on boot is set, or if the launching intent
                        // carries DIRECT_AUTO_CONNECT as true.
                        if ((!StringUtils.isEmpty(currentVPNName) && prefs.getBoolean(UserManager.TAG_AUTO_CONNECT_WHEN_START, false)) || prefs.getBoolean(UserManager.TAG_AUTO_CONNECT_WHEN_DEVICE_BOOT, false)
                                || getIntent().getBooleanExtra(DIRECT_AUTO_CONNECT, false)) {

                            // connectVPN opens payment instead when a free user's traffic is used
                            // up.
                            connectVPN(currentLocation);
                        }
                    }

                    connect.setEnabled(true);

                    // The header shows the selected country's long name in an HTML-formatted
                    // title, and the flag is looked up from the short code.
                    currentVPN.setText(Html.fromHtml(getString(R.string.vpn_title, currentLocation.getCountryLong())));
                    currentVPNFlag.setImageResource(ResourceUtil.getFlagFromCountryShort(this, currentLocation.getCountryShort()));
                    // A header tap opens the picker with this same list, which the listener
                    // captures.
                    currentVPN.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showSelectionLocation(list);
                        }
                    });
                } else {
                    loadDataFail("empty");
                }
            } catch (Exception e) {
                AppTracker.log(MainActivity.this, Log.getStackTraceString(e));
                loadDataFail("exception");
            }
        } else {
            loadDataFail("fail");
        }
    }

    /*
    Set current connect VPN when connectFromShortcut
     */
    public void showConnectDetailFromShortcut(String countryShort) {
        // Selects and shows the cached location that matches countryShort, without connecting; if
        // the cache is missing or empty it returns and nothing changes. Matching works as in
        // loadDataSuccess: the last match wins, and with no match the first entry is used.
        ArrayList<LocationObject.LocationDetail> list = null;

        try {
            list = VpnStatus.getLocationObject().getData().get(0).getData();
        } catch (Exception e) {
            AppTracker.error(this, Log.getStackTraceString(e));
        }

        if (list == null || list.size() == 0) {
            return;
        }

        int currentIndex = 0;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getCountryShort().equals(countryShort)) {
                currentIndex = i;
            }
        }
        currentLocation = list.get(currentIndex);

        currentVPN.setText(Html.fromHtml(getString(R.string.vpn_title, currentLocation.getCountryLong())));
        currentVPNFlag.setImageResource(ResourceUtil.getFlagFromCountryShort(this, currentLocation.getCountryShort()));
    }

    /**
     * Reads the cached list and opens the picker; used after ConnectVPN returns RESULT_OK. With no
     * cache, the exception is thrown inside the try and only reported.
     */
    public void showSelectionLocation() {
        try {
            ArrayList<LocationObject.LocationDetail> list = VpnStatus.getLocationObject().getData().get(0).getData();
            showSelectionLocation(list);
        } catch (Exception e) {
            AppTracker.error(this, e);
        }
    }

    /*
    Show List Location Dialog
    @param list : list of location data
     */
    private void showSelectionLocation(final ArrayList<LocationObject.LocationDetail> list) {

        if (list != null) {
            // Country names are copied into data so the click handler can build the header text by
            // index; the dialog rows themselves come from ListServerAdapter.
            final String[] data = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                data[i] = list.get(i).getCountryLong();
            }

            new AlertDialog.Builder(this)
                    .setAdapter(new ListServerAdapter(
                            MainActivity.this, list), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            currentVPN.setText(Html.fromHtml(getString(R.string.vpn_title, data[which])));
                            currentVPNFlag.setImageResource(ResourceUtil.getFlagFromCountryShort(MainActivity.this, list.get(which).getCountryShort()));

                            currentLocation = list.get(which);

                            // Picking while a VPN is active reconnects to the new location at
                            // once; otherwise the choice waits for the connect button.
                            if (VpnStatus.isVPNActive()) {
                                connectVPN(currentLocation);
                            }
                        }
                    })
                    .show();
        }
    }

    /*
    Load location fail
    @param errorMessage
     */
    private void loadDataFail(String errorMessage) {
        // Puts the header into a retry state: tapping it calls loadLocation again, and connect
        // stays disabled until a load succeeds.
        AppTracker.log(MainActivity.this, "loadDataFail:" + errorMessage);

        currentVPN.setText(R.string.my_main_activity_config_loadfail);
        currentVPN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadLocation();
            }
        });
        currentVPNFlag.setImageResource(R.drawable.ic_refresh_white_24dp);
        connect.setEnabled(false);
    }

    /**
     * Sale-off badge in the header, shown by updateVipUserView for a 20 or 40 percent sale.
     */
    ImageView saleoffItem;

    /*
    Listing App : Tạo grid list danh sách application
     */
    private void showListAppsByVPN() {
        // Grid items come from ApplicationHelper. A position whose item is null is treated as the
        // add tile and opens SettingsAllowedApps for PICK_APP; a real app opens AppDetailDialog.
        listAppAdapter = new ListAppAdapter(MainActivity.this, ApplicationHelper.getListApp(MainActivity.this));
        listAppAdapter.setListener(new ListAppAdapter.OnItemEvent() {
            @Override
            public void onClick(View view, int position) {
                ApplicationObject application = listAppAdapter.getItem(position);

                if (application == null) {
                    AppTracker.trackerButton(MainActivity.this, "add_shortcut_app");
                    // Click add application
                    Intent intent = new Intent(MainActivity.this, SettingsAllowedApps.class);
                    startActivityForResult(intent, PICK_APP);
                } else {
                    AppTracker.trackerButton(MainActivity.this, "show_shortcut_app");
                    AppDetailDialog dialog = AppDetailDialog.newInstance(application);
                    dialog.show(getSupportFragmentManager(), null);
                }
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        });
        GridLayoutManager gridLayout = new GridLayoutManager(MainActivity.this, APP_COLUMN);

        listAppRecyclerView.setLayoutManager(gridLayout);
        listAppRecyclerView.setAdapter(listAppAdapter);
    }

    /*
    Click Button Action
     */
    @Override
    public void onClick(View v) {
        // Every click first closes the navigation drawer, so the drawer must be set up before any
        // view can be clicked.
        drawer.closeDrawer();
        switch (v.getId()) {
            // Tracker case
            case R.id.item_sale_off:
            // The sale badge, the buy buttons, the upgrade text and the toolbar buy button all log
            // the same event and open payment.
            case R.id.main_vpn_buy_vip:
            case R.id.main_upgrade_vip:
            case R.id.buy_vip_toolbar:
                AppTracker.trackerButton(this, "buy_vip_main");
                buyorupdateVip();
                break;
            case R.id.disconnect_cancel:
                dismissDisconnectDialog();
                break;
            // Disconnects silently only if a tunnel is active, and hides the overlay either way.
            case R.id.disconnect_accept:
                if (VpnStatus.isVPNActive()) {
                    disconnectVPN(true);
                }
                dismissDisconnectDialog();
                break;
            // Does nothing while no location is selected, which holds until a list load succeeds.
            case R.id.main_vpn_connect:
                AppTracker.trackerButton(this, "main_connect");

                AppTracker.log(this, "Connect click!");
                if (currentLocation != null) {
                    connectVPN(currentLocation);
                }
                break;
            // Does not stop the tunnel itself; it opens the confirmation overlay.
            case R.id.main_vpn_disconnect:
                AppTracker.trackerButton(this, "main_disconnect");
                showDisconnectDialog();
                break;
            // Reads the cached list; with no cache the exception is only logged and no picker
            // opens.
            case R.id.main_detail_change_location:
                AppTracker.trackerButton(this, "change_location");
                try {
                    final ArrayList<LocationObject.LocationDetail> list = VpnStatus.getLocationObject().getData().get(0).getData();
                    showSelectionLocation(list);
                } catch (Exception e) {
                    AppTracker.log(this, Log.getStackTraceString(e));
                }
                break;
        }
    }

    /*
    Start Activity buyorupdateVip
     */
    public void buyorupdateVip() {
        // Started without a request code, so no result comes back to onActivityResult.
        Intent buyVipIntent = new Intent(this, PaymentActivity.class);
        startActivity(buyVipIntent);
    }

    /*
    Start connect VPN
     */
    public void connectVPN(LocationObject.LocationDetail locationDetail) {
        // Free users whose counted traffic has reached the limit are sent to payment instead.
        // Otherwise ConnectVPN starts for CHANGE_LOCAL, with the short and long country names as
        // extras.
        UserManager user = VPNApplication.getInstance().getUserManager();
        if (
                TrafficCount.getTraffic() >= user.getMaxFreeTraffic() && !user.isVip()) {
            buyorupdateVip();
        } else {
            Intent intent = new Intent(this, ConnectVPN.class);
            intent.putExtra("countryShort", locationDetail.getCountryShort());
            intent.putExtra("countryLong", locationDetail.getCountryLong());
            intent.setAction(Intent.ACTION_MAIN);

            startActivityForResult(intent, CHANGE_LOCAL);
        }
    }

    /*
    Start disconnect VPN
     */
    public void disconnectVPN(boolean silentDisconnect) {
        // silent_disconnect is passed on to DisconnectVPN; the overlay's accept path passes true.
        Intent intent = new Intent(this, DisconnectVPN.class);
        intent.putExtra("silent_disconnect", silentDisconnect);

        startActivity(intent);
    }

    /*
    Register VPN status listeners and refresh user state
     */
    @Override
    protected void onResume() {
        // VpnStatus listeners are added here and removed in onPause, so status and byte updates
        // reach this screen only while it is in the foreground.
        AppTracker.log(this, "onResume");
        super.onResume();
        VpnStatus.addByteCountListener(this);
        VpnStatus.addLogListener(this);
        VpnStatus.addStateListener(this);

        getTotalTraffic();

        userHelper.onResume();

        UserManager user = VPNApplication.getInstance().getUserManager();
        // When the user is not yet synced, the plan views are rebuilt and the user is then marked
        // synced, so later resumes skip the rebuild until isSynced is false again.
        if (!user.isSynced()) {
            updateVipUserView();
            user.syncedUserDetail();
        }
    }

    @Override
    protected void onPause() {
        AppTracker.log(this, "onPause");
        super.onPause();
        // These removals must mirror the registrations in onResume; without them, callbacks would
        // keep reaching a paused activity.
        VpnStatus.removeByteCountListener(this);
        VpnStatus.removeLogListener(this);
        VpnStatus.removeStateListener(this);

        userHelper.onPause();
    }

    /*
    Update Traffic count
     */
    @Override
    public void updateByteCount(long inBytes, long outBytes, long diffIn, long diffOut) {
        // A byte count only triggers a refresh of the meter from TrafficCount, and the arguments
        // go unused. The refresh is posted to the UI thread because it changes views, and it runs
        // without animation.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateTrafficCount(false);
            }
        });
    }

    @Override
    public void newLog(LogItem logitem) {
    }

    /*
    handle result on : add shortcut app, change location, signin result
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The PICK_APP result carries the new app's id in the extra named id; if getApp returns
        // null, nothing is added.
        if (requestCode == PICK_APP && resultCode == RESULT_OK) {
            // Add shortcut app successfully
            long id = data.getLongExtra("id", 0);
            ApplicationObject application = ApplicationHelper.getApp(this, id);
            if (application != null) {
                listAppAdapter.addItem(application);
            }
        } else if (requestCode == CHANGE_LOCAL && resultCode == RESULT_OK) {
            // After a successful ConnectVPN result, the picker is shown again.
            showSelectionLocation();
        }
        // The user helper receives every result, including the two handled above, so its own
        // request codes must differ from PICK_APP and CHANGE_LOCAL.
        userHelper.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        AppTracker.log(this, "onBackPressed");

        UserManager user = VPNApplication.getInstance().getUserManager();

        // Back first closes the disconnect overlay. Next, a free user with a loaded interstitial
        // sees it and leaves through its close handler and showProgressExitApp. The default back
        // handling runs only when neither case applies.
        if (fbDialogDisconnectVPN.getVisibility() == View.VISIBLE) {
            dismissDisconnectDialog();
        } else if (!user.isVip() && endIntersAds.isLoaded()) {
            AppTracker.trackerButton(this, "show_interstitial_end");
            endIntersAds.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Both ad objects are released before the superclass teardown.
        adView.destroy();
        nativeAd.destroy();
        super.onDestroy();
        AppTracker.log(this, "onDestroy");
    }

    @Override
    public void updateState(String state, String logmessage, final int localizedResId, final VpnStatus.ConnectionStatus level) {
        // All view work is posted to the UI thread. The connected level shows disconnect and fills
        // the status rows, location text and map; every other level resets them, and the
        // connecting levels still show the disconnect button.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (level == VpnStatus.ConnectionStatus.LEVEL_CONNECTED) {
                    connect.setVisibility(View.GONE);
                    disconnect.setVisibility(View.VISIBLE);

                    // The location VpnStatus reports as connected takes priority over the local
                    // selection; if both are null, nothing past the buttons is updated.
                    LocationObject.LocationDetail lastCurrentConnectedLocation = VpnStatus.getCurrentVPNConnected(MainActivity.this);

                    if (currentLocation == null && lastCurrentConnectedLocation == null) {
                        AppTracker.log(this, "Fail to get current Connection VPN, or current was exist data in Layout");
                    } else {
                        if (lastCurrentConnectedLocation != null) {
                            currentLocation = lastCurrentConnectedLocation;
                        }

                        location.setText(currentLocation.getCountryLong());
                        statusConnectionImage.setImageResource(R.drawable.ic_main_connection_secure);
                        statusDataEncryptImage.setImageResource(R.drawable.ic_main_data_encrypt);
                        statusLocationImage.setImageResource(R.drawable.ic_main_position_active);
                        statusConnectionText.setText(R.string.main_detail_connection_secure);
                        statusDataEncryptText.setText(R.string.main_detail_data_secure);
                        statusLocationText.setText(getString(R.string.main_detail_localtion_detected, currentLocation.getCountryLong()));
                        destinationTitle.setText(R.string.main_vpn_connected);
                        // VPNApplication maps the country code to a VirtualLocation, which holds a
                        // map index and the marker's x and y.
                        final VirtualLocation location = VPNApplication.getLocation(currentLocation.getCountryShort());

                        int mapResouceId = ResourceUtil.getMapFromLocationIndex(MainActivity.this, location.getMapindex());

                        mapImageView.setImageResource(mapResouceId);
                        AppTracker.log(MainActivity.this, "update location Country : ");

                        // The marker is placed in a pre-draw listener because the map's width and
                        // height are only valid after layout; the listener removes itself, so it
                        // runs once per connected update.
                        final ViewTreeObserver vto = mapImageView.getViewTreeObserver();
                        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                mapImageView.getViewTreeObserver().removeOnPreDrawListener(this);

                                int width = getResources().getDimensionPixelOffset(R.dimen.item_country_location_width);
                                int height = getResources().getDimensionPixelOffset(R.dimen.item_country_location_height);

                                // Map image coordinates are based on an 800x400 reference size
                                int marginLeft = mapImageView.getWidth() * location.getX() / 800 - width / 2;
                                int marginTop = mapImageView.getHeight() * location.getY() / 400 - height;

                                // The margins use integer math, multiplying before dividing.
                                // Example: a 1600 px wide map, x = 400 and a 40 px marker give
                                // 1600*400/800 - 20 = 780. The y formula subtracts the full marker
                                // height, so the marker's bottom edge sits on the point.
                                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
                                params.setMargins(marginLeft, marginTop, 0, 0);

                                locationImageView.setLayoutParams(params);
                                locationImageView.setVisibility(View.VISIBLE);
                                // Returning true lets the current draw pass go ahead.
                                return true;
                            }
                        });
                    }
                } else {
                    connect.setVisibility(View.VISIBLE);
                    disconnect.setVisibility(View.GONE);

                    // Not connected or unknown resets the location text; the connecting levels
                    // keep it and show disconnect, so disconnect can be pressed during the
                    // attempt.
                    if (level == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED || level == VpnStatus.ConnectionStatus.UNKNOWN_LEVEL) {
                        location.setText(R.string.main_detail_localtion_not_detected);
                    } else if (level == VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET || level == VpnStatus.ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED) {
                        connect.setVisibility(View.GONE);
                        disconnect.setVisibility(View.VISIBLE);
                    }

                    statusConnectionImage.setImageResource(R.drawable.ic_main_connection_not_secure);
                    statusDataEncryptImage.setImageResource(R.drawable.ic_main_data_not_encrypt);
                    statusLocationImage.setImageResource(R.drawable.ic_main_position_not_active);
                    statusConnectionText.setText(R.string.main_detail_connection_not_secure);
                    statusDataEncryptText.setText(R.string.main_detail_data_not_secure);
                    statusLocationText.setText(R.string.main_detail_localtion_not_detected);
                    destinationTitle.setText(R.string.main_vpn_connect_destination);

                    // The map goes back to the base background, and the marker is hidden.
                    mapImageView.setImageResource(R.drawable.background_wm_0);
                    locationImageView.setVisibility(View.GONE);
                }
            }
        });
    }

    /*
    Login interface is success
     */
    @Override
    public void loginSuccess() {
        // Login, failed login and logout all rebuild the plan views; a failure also shows its
        // message as a toast.
        AppTracker.trackerButton(this, "login_success");
        updateVipUserView();
    }

    @Override
    public void loginFail(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        updateVipUserView();
    }

    @Override
    public void logoutSuccess() {
        AppTracker.trackerButton(this, "logout_success");
        updateVipUserView();
    }

    /**
     * Sign-in and sign-out are delegated to the UserHelper created in onCreate, which also
     * receives every activity result.
     */
    public void signIn() {
        userHelper.signIn();
    }

    public void signOut() {
        userHelper.signOut();
    }
}
