/*
 * Runs the side navigation drawer: its menu entries, the auto-connect switch and a header that
 * shows the signed-in user's name and email or a login button. onCreateView wires every entry to
 * onClick and fills the header. onResume and onPause add and remove a receiver that refreshes the
 * header when ACTION_NOTIFY_ACCOUNT_CHANGE is broadcast. The host activity must be a MainActivity
 * and must call setUp after onCreateView before openDrawer or closeDrawer, which most menu actions
 * call. The share entry starts a chooser for result, and its return triggers a server share check
 * that can call the activity's onResume again.
 */
package vn.talrolor.vpnpro;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.widget.ShareDialog;
import com.google.gson.Gson;

import de.blinkt.openvpn.core.VPNApplication;

import vn.talrolor.vpnpro.database.CheckShareObject;
import vn.talrolor.vpnpro.dialog.DialogFeedback;
import vn.talrolor.vpnpro.request.Links;
import vn.talrolor.vpnpro.request.RequestLink;
import vn.talrolor.vpnpro.request.RequestListener;
import vn.talrolor.vpnpro.request.RequestStringGet;
import vn.talrolor.vpnpro.setting.FAQActivity;
import vn.talrolor.vpnpro.setting.SettingsActivity;
import vn.talrolor.vpnpro.user.UserManager;
import vn.talrolor.vpnpro.util.FacebookUtil;

public class FragmentNavigationDrawer extends Fragment implements View.OnClickListener {
    public static final String ACTION_NOTIFY_ACCOUNT_CHANGE = "action_notify_account_change";

    /**
     * Request code sent by getMoreStorage and matched in onActivityResult; resultCode is not
     * checked, so any return from the share chooser triggers the share check.
     */
    private int REQUESTCODE_INVITE_FRIEND = 65;

    private DrawerLayout drawerLayout;
    /**
     * The drawer's own container in the activity layout, found in setUp; every open, close and
     * isOpen call targets this view.
     */
    private View mFragmentContainerView;
    private ActionBarDrawerToggle drawerToggle;

    private Switch autoConnectSwitch;

    private TextView userName;
    private TextView userEmail;
    private ImageView userAvatar;
    private View buttonLogin;
    private View buttonLogout;

    private SharedPreferences preferences;
    CallbackManager callbackManager;
    ShareDialog shareDialog;
    private MainActivity activity;
    private View userLayout;

    /**
     * Registered only between onResume and onPause, so broadcasts sent while the fragment is
     * paused are missed; onResume calls checkUserLogin itself to make up for them.
     */
    private final BroadcastReceiver accountChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkUserLogin();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored once here and used later by setUp, the switch and every click handler, so setUp
        // must not run before this view is created.
        activity = (MainActivity) getActivity();
        preferences = VPNApplication.getInstance().getPreferences();

        View layout = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        layout.findViewById(R.id.drawer_server).setOnClickListener(this);
        layout.findViewById(R.id.drawer_auto_connect).setOnClickListener(this);
        layout.findViewById(R.id.drawer_diagnosis).setOnClickListener(this);
        layout.findViewById(R.id.drawer_buy_vip).setOnClickListener(this);
        layout.findViewById(R.id.drawer_get_more_storage).setOnClickListener(this);
        layout.findViewById(R.id.drawer_invite_friend).setOnClickListener(this);
        layout.findViewById(R.id.drawer_improve).setOnClickListener(this);
        layout.findViewById(R.id.drawer_rate_us).setOnClickListener(this);
        layout.findViewById(R.id.drawer_like_us).setOnClickListener(this);
        layout.findViewById(R.id.drawer_setting).setOnClickListener(this);
        layout.findViewById(R.id.drawer_faq).setOnClickListener(this);
        userLayout = layout.findViewById(R.id.drawer_user_layout);
        userName = layout.findViewById(R.id.drawer_user_name);
        userEmail = layout.findViewById(R.id.drawer_user_email);
        userAvatar = layout.findViewById(R.id.drawer_user_avatar);
        buttonLogin = layout.findViewById(R.id.drawer_login_button);
        buttonLogin.setOnClickListener(this);
        buttonLogout = layout.findViewById(R.id.drawer_logout);
        buttonLogout.setOnClickListener(this);

        autoConnectSwitch = layout.findViewById(R.id.drawer_auto_connect_switcher);
        // Writes the preference on every change of the switch, including the setChecked calls in
        // onResume and onClick, which just store the same value again.
        autoConnectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(UserManager.TAG_AUTO_CONNECT_WHEN_START, isChecked);
                editor.apply();
            }
        });

        // Share outcomes are only logged by the callback below; none of them changes the drawer
        // state.
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(activity);

        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                AppTracker.log(activity, "Share success");
            }

            @Override
            public void onCancel() {
                AppTracker.log(activity, "Share cancel");
            }

            @Override
            public void onError(FacebookException error) {
                AppTracker.log(activity, "Share error");
            }
        });
        // Fills the header now so it is right even before the first onResume.
        checkUserLogin();
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the stored flag on each resume, so the switch matches the saved value; with no
        // value saved it shows off.
        autoConnectSwitch.setChecked(preferences.getBoolean(UserManager.TAG_AUTO_CONNECT_WHEN_START, false));
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_NOTIFY_ACCOUNT_CHANGE);
        // Must stay paired with the unregister in onPause: unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        activity.registerReceiver(accountChangeReceiver, filter);
        checkUserLogin();
    }

    @Override
    public void onPause() {
        super.onPause();
        activity.unregisterReceiver(accountChangeReceiver);
    }

    /**
     * Login and logout buttons are always shown one at a time; name and email are set only in the
     * logged-in case, and the whole user block is hidden otherwise.
     */
    public void checkUserLogin() {
        UserManager user = VPNApplication.getInstance().getUserManager();
        if (user.isLogin()) {
            userLayout.setVisibility(View.VISIBLE);
            buttonLogin.setVisibility(View.GONE);
            buttonLogout.setVisibility(View.VISIBLE);
            userName.setText(user.getUserName());
            userEmail.setText(user.getUserEmail());
        } else {
            userLayout.setVisibility(View.GONE);
            buttonLogin.setVisibility(View.VISIBLE);
            buttonLogout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // Used to build both the Play Store market link and the shared store URL.
        final String appPackageName = getActivity().getApplicationContext().getPackageName();
        switch (view.getId()) {
            // Login and logout leave the drawer open; the header is redrawn only by
            // checkUserLogin, on resume or on the account broadcast.
            case R.id.drawer_login_button:
                AppTracker.trackerButton(activity, "login_drawer");
                activity.signIn();
                break;

            case R.id.drawer_server:
                AppTracker.trackerButton(activity, "drawer_server");
                activity.showSelectionLocation();
                closeDrawer();
                break;

            case R.id.drawer_auto_connect:
                // Flips the stored value, not the switch state: stored false becomes true, then
                // the switch is set to match.
                boolean autoConnect = !preferences.getBoolean(UserManager.TAG_AUTO_CONNECT_WHEN_START, false);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(UserManager.TAG_AUTO_CONNECT_WHEN_START, autoConnect);
                editor.apply();
                autoConnectSwitch.setChecked(autoConnect);
                break;

            // Diagnosis only closes the drawer.
            case R.id.drawer_diagnosis:
                closeDrawer();
                break;

            case R.id.drawer_buy_vip:
                AppTracker.trackerButton(activity, "drawer_buyvip");
                activity.buyorupdateVip();
                closeDrawer();
                break;

            case R.id.drawer_get_more_storage:
                AppTracker.trackerButton(activity, "drawer_getmore_storage");
                getMoreStorage(appPackageName);
                closeDrawer();
                break;

            case R.id.drawer_invite_friend:
                AppTracker.trackerButton(activity, "drawer_invite_friend");
                FacebookUtil.inviteFriend(activity);
                closeDrawer();
                break;

            case R.id.drawer_improve:
                AppTracker.trackerButton(activity, "drawer_impove");
                DialogFeedback dialogFeedBack = new DialogFeedback();
                dialogFeedBack.show(activity.getSupportFragmentManager(), null);
                closeDrawer();
                break;

            case R.id.drawer_rate_us:
                AppTracker.trackerButton(activity, "drawer_rate_us");
                try {
                    // The market scheme needs an installed store app; with none, the exception is
                    // logged, nothing opens, and the drawer still closes below.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException e) {
                    AppTracker.log(this, Log.getStackTraceString(e));
                }
                closeDrawer();
                break;

            case R.id.drawer_like_us:
                AppTracker.trackerButton(activity, "drawer_like_us");
                startFacebookPage();
                closeDrawer();
                break;

            case R.id.drawer_setting:
                AppTracker.trackerButton(activity, "drawer_setting");
                Intent settingIntent = new Intent(activity, SettingsActivity.class);
                startActivity(settingIntent);
                closeDrawer();
                break;

            case R.id.drawer_faq:
                AppTracker.trackerButton(activity, "drawer_FAQ");
                Intent intent = new Intent(activity, FAQActivity.class);
                activity.startActivity(intent);
                closeDrawer();
                break;

            case R.id.drawer_logout:
                AppTracker.trackerButton(activity, "logout_drawer");
                activity.signOut();
                break;
        }
    }

    /**
     * Any failure, whether building the page URL or finding an app to open it, is logged and
     * swallowed.
     */
    private void startFacebookPage() {
        try {
            Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
            String facebookUrl = FacebookUtil.getFacebookPageURL(activity);
            facebookIntent.setData(Uri.parse(facebookUrl));
            startActivity(facebookIntent);
        } catch (Exception e) {
            AppTracker.log(this, Log.getStackTraceString(e));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Asks the server, encrypting the request with the device UUID, whether a share was
        // recorded.
        if (requestCode == REQUESTCODE_INVITE_FRIEND) {
            RequestLink link = new RequestLink(Links.domain_check_share);
            link.put("uuid", VPNApplication.getUUID());
            RequestStringGet.newRequest(link.buildEncrypt(), false, "check_share", new RequestListener() {
                @Override
                public void requestStart(String url) {

                }

                @Override
                public void requestSuccess(String url, String result) {
                    // Only error 0 counts as success, and only users who are not VIP trigger the
                    // activity refresh; VIP users and any other error code cause nothing.
                    CheckShareObject obj = new Gson().fromJson(result, CheckShareObject.class);
                    UserManager user = VPNApplication.getInstance().getUserManager();
                    if (!user.isVip() && obj.getError() == 0) {
                        activity.onResume();
                    }
                }

                // A failed request is ignored, so the user gets no feedback.
                @Override
                public void requestFail(String url, VolleyError error) {

                }
            }).request();
        }
    }

    /**
     * Sends the app's Play Store link as plain text through the system share sheet; it is started
     * for result so that returning lands in onActivityResult.
     */
    private void getMoreStorage(String appPackageName) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + appPackageName);
        sendIntent.setType("text/plain");
        startActivityForResult(sendIntent, REQUESTCODE_INVITE_FRIEND);
    }

    /**
     * False until setUp has supplied a drawer layout, unlike openDrawer and closeDrawer, which
     * need setUp first.
     */
    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void openDrawer() {
        drawerLayout.openDrawer(mFragmentContainerView);
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(mFragmentContainerView);
    }

    /**
     * fragmentId is looked up in the activity's layout, not in this fragment's view. The toggle is
     * added as a drawer listener so the toolbar icon follows drawer slides, and syncState sets the
     * icon to the drawer's current state. The same string is used for both the open and close
     * descriptions.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        drawerToggle = new ActionBarDrawerToggle(activity, this.drawerLayout, toolbar, R.string.app, R.string.app) {
            @Override
            public void onDrawerClosed(View drawerView) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }
        };
        this.drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }
}
