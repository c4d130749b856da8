/*
 * Every sign-in call returns a finished result at once; Done never waits, and its callback runs
 * before setResultCallback returns.
 */
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Play services' Auth entry point: the sign-in API works without any Google
 * server, as described on GoogleSignInApi. The last signed-in account lives in this process only.
 */
public final class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>();

    public static final GoogleSignInApi GoogleSignInApi = new SignIn();

    private Auth() {
    }

    private static final class SignIn implements GoogleSignInApi {
        private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
        private static final String EXTRA_ID_TOKEN = "idToken";
        private static final String EXTRA_DISPLAY_NAME = "displayName";
        private static final String EXTRA_EMAIL = "email";

        private volatile GoogleSignInAccount lastAccount;

        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent(ACTION_SIGN_IN);
        }

        @Override
        public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
            // Unlike Play services, which can check with Google and finish later, this is done at
            // once and fails whenever no sign-in intent was read in this process.
            return new Done<>(new GoogleSignInResult(lastAccount));
        }

        @Override
        public PendingResult<Status> signOut(GoogleApiClient client) {
            lastAccount = null;
            return new Done<>(new Status());
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null || data.getStringExtra(EXTRA_ID_TOKEN) == null) {
                return new GoogleSignInResult(null);
            }
            GoogleSignInAccount account = new GoogleSignInAccount(
                    data.getStringExtra(EXTRA_ID_TOKEN),
                    data.getStringExtra(EXTRA_DISPLAY_NAME),
                    data.getStringExtra(EXTRA_EMAIL));
            lastAccount = account;
            return new GoogleSignInResult(account);
        }
    }

    /**
     * A result known from the start: the callback gets it at once, on the calling thread.
     */
    private static final class Done<R> extends OptionalPendingResult<R> {
        private final R result;

        Done(R result) {
            this.result = result;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public R get() {
            return result;
        }

        @Override
        public void setResultCallback(ResultCallback<? super R> callback) {
            callback.onResult(result);
        }
    }
}
