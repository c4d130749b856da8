/*
 * Runs Google sign-in for an activity and turns its result into the app's logged-in user state.
 * signIn opens the interactive sign-in screen, whose result the activity must forward through
 * onActivityResult. syncToken tries a silent sign-in that only refreshes the stored token and
 * identity. Both paths end in handleSignInResult, which stores the account's ID token, name and
 * email. Only the interactive path then asks the server for user data, whose answer decides
 * between UserManager.loginSuccess and logoutSuccess. Outcomes go to the optional
 * OnConnectionListener, and most of them also send the account-change broadcast.
 */
package vn.talrolor.vpnpro.user;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

import com.android.volley.VolleyError;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import de.blinkt.openvpn.core.VPNApplication;

import vn.talrolor.vpnpro.AppTracker;
import vn.talrolor.vpnpro.FragmentNavigationDrawer;
import vn.talrolor.vpnpro.R;
import vn.talrolor.vpnpro.database.UserObject;
import vn.talrolor.vpnpro.request.Links;
import vn.talrolor.vpnpro.request.RequestLink;
import vn.talrolor.vpnpro.request.RequestListener;
import vn.talrolor.vpnpro.request.RequestStringGet;

public class UserHelper implements GoogleApiClient.OnConnectionFailedListener {
    /**
     * onActivityResult only handles results carrying this code.
     */
    static final int RC_SIGN_IN = 65;

    /**
     * Blocks a second signIn or syncToken while one is running; it is cleared in
     * handleSignInResult, the server callbacks and onConnectionFailed.
     */
    private boolean isConnecting = false;
    private boolean isOnlySyncToken;
    private AppCompatActivity activity;
    private OnConnectionListener connectionListener;
    GoogleApiClient mGoogleApiClient;

    public UserHelper(AppCompatActivity activity, OnConnectionListener mConnectionListener) {
        // The ID token requested here is later stored as the client user id and sent to the server
        // as loginkeys.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail().build();
        // enableAutoManage ties connect and disconnect of the client to the activity's lifecycle
        // and sends connection failures to onConnectionFailed on this object.
        mGoogleApiClient = new GoogleApiClient.Builder(activity)
                .enableAutoManage(activity, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        this.activity = activity;
        connectionListener = mConnectionListener;
    }

    public void signIn() {
        // Does nothing while a sign-in is running or when UserManager already reports a login.
        if (!isConnecting && !VPNApplication.getInstance().getUserManager().isLogin()) {
            AppTracker.log(this, " App Login! ");
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
            activity.startActivityForResult(signInIntent, RC_SIGN_IN);
            // Set after the sign-in screen is launched; the flag stays set until the result comes
            // back through onActivityResult.
            isConnecting = true;
        }
    }

    public void syncToken() {
        if (!isConnecting && !VPNApplication.getInstance().getUserManager().isLogin()) {
            // Set only when the silent sign-in starts here, so its result takes the token-only
            // path and a pending interactive sign-in still requests the user data.
            isOnlySyncToken = true;
            OptionalPendingResult<GoogleSignInResult> pendingResult =
                    Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
            if (pendingResult.isDone()) {
                // There's immediate result available.
                AppTracker.log(this, "immediate result");
                handleSignInResult(pendingResult.get());
            } else {
                // There's no immediate result ready, wait for the async callback.
                AppTracker.log(this, "async result");
                pendingResult.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                    @Override
                    public void onResult(@NonNull GoogleSignInResult result) {
                        handleSignInResult(result);
                    }
                });
            }
        }
    }

    public void signOut() {
        // The callback ignores the returned status, so the local logout, the listener call and the
        // broadcast happen whenever it runs.
        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                        VPNApplication.getInstance().getUserManager().logoutSuccess();
                        if (connectionListener != null) {
                            connectionListener.logoutSuccess();
                        }
                        sendBroadcastConnectionChange();
                    }
                });
    }

    private void handleSignInResult(GoogleSignInResult result) {
        // A null result is still accepted here and is handled below as a failed sign-in.
        if (result != null) {
            AppTracker.log(this, "handleSignInResult:" + result.isSuccess());
        }
        // Cleared before the branch, so it is already false while requestUserData waits for the
        // server.
        isConnecting = false;
        UserManager user = VPNApplication.getInstance().getUserManager();
        // A failure clears the user state through logoutSuccess and reports the Google sign-in
        // error text.
        if (result == null || !result.isSuccess() || result.getSignInAccount() == null) {
            user.logoutSuccess();
            if (connectionListener != null) {
                connectionListener.loginFail(activity.getString(R.string.login_error_google_sign_in_handle_result));
            }
            sendBroadcastConnectionChange();
        } else {
            GoogleSignInAccount acct = result.getSignInAccount();
            // The ID token becomes the client user id; name and email are stored alongside it
            // before any server check.
            user.setClientUserId(acct.getIdToken());
            user.setUserName(acct.getDisplayName());
            user.setUserEmail(acct.getEmail());
            // A silent sync ends here with loginSuccess and no server request; the flag is reset
            // so the next interactive result goes through requestUserData.
            if (isOnlySyncToken) {
                isOnlySyncToken = false;
                if (connectionListener != null) {
                    connectionListener.loginSuccess();
                }
            } else {
                requestUserData(acct.getIdToken());
            }
        }
    }

    private void requestUserData(String clientUserId) {
        RequestLink requestLink = new RequestLink(Links.domain);
        requestLink.put("uuid", VPNApplication.getUUID());
        // The Firebase messaging token is sent along with the uuid and login token.
        requestLink.put("notifykeys", FirebaseInstanceId.getInstance().getToken());
        requestLink.put("loginkeys", clientUserId);
        RequestStringGet stringGet = RequestStringGet.newRequest(requestLink.buildEncrypt(), false,
                "check_vip", new RequestListener() {
                    @Override
                    public void requestStart(String link) {

                    }

                    @Override
                    public void requestSuccess(String link, String response) {
                        AppTracker.log(this, "User Data Login Success : " + response);
                        UserManager user = VPNApplication.getInstance().getUserManager();
                        try {
                            UserObject object = new Gson().fromJson(response, UserObject.class);
                            // A non-zero error code means the server refused the login; its
                            // message goes to the listener as the failure text.
                            if (object.getError() != 0) {
                                user.logoutSuccess();
                                if (connectionListener != null) {
                                    connectionListener.loginFail(object.getMessage());
                                }
                                isConnecting = false;
                                sendBroadcastConnectionChange();
                                return;
                            }
                            // The user record sits two levels deep. An empty or missing list, like
                            // a body that is not user data, throws and is handled below as a
                            // user-data error.
                            user.loginSuccess(object.getData().get(0).getData().get(0));
                            isConnecting = false;
                            if (connectionListener != null) {
                                connectionListener.loginSuccess();
                            }
                            sendBroadcastConnectionChange();
                        } catch (Exception e) {
                            user.logoutSuccess();
                            isConnecting = false;
                            if (connectionListener != null) {
                                connectionListener.loginFail(activity.getString(R.string.login_error_user_data));
                            }
                            sendBroadcastConnectionChange();
                            AppTracker.error(this, e);
                        }
                    }

                    @Override
                    public void requestFail(String link, VolleyError error) {
                        // A network failure also logs the user out, so the app does not stay half
                        // signed in with only a Google token.
                        UserManager user = VPNApplication.getInstance().getUserManager();
                        user.logoutSuccess();
                        sendBroadcastConnectionChange();
                        isConnecting = false;
                        if (connectionListener != null) {
                            connectionListener.loginFail(activity.getString(R.string.login_error_network));
                        }
                    }
                });
        stringGet.request();
    }

    /**
     * Tells other screens, through a broadcast with the drawer's action constant, that account
     * state changed so they can refresh.
     */
    protected void sendBroadcastConnectionChange() {
        Intent intent = new Intent();
        intent.setAction(FragmentNavigationDrawer.ACTION_NOTIFY_ACCOUNT_CHANGE);
        activity.sendBroadcast(intent);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Unlike the other failure paths, this one sends no account-change broadcast.
        UserManager user = VPNApplication.getInstance().getUserManager();
        user.logoutSuccess();
        isConnecting = false;
        if (connectionListener != null) {
            connectionListener.loginFail(activity.getString(R.string.login_error_google_sign_in_fail));
        }
    }

    public void onResume() {
        UserManager user = VPNApplication.getInstance().getUserManager();
        // Starts the interactive sign-in again when a stored login token exists but the user is
        // not marked as logged in.
        if (user.existTokenLogin() && !user.isLogin()) {
            signIn();
        }
    }

    public void onPause() {

    }

    /**
     * Results with any other request code are ignored, so the activity can forward every result
     * here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    /**
     * Callbacks for login and logout outcomes; loginFail receives a text to show.
     */
    public interface OnConnectionListener {
        void loginSuccess();

        void loginFail(String error);

        void logoutSuccess();
    }
}
