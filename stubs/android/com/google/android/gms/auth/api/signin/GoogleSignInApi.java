package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Play services' sign-in API, reached through Auth.GoogleSignInApi. No Google
 * account server is involved:
 * <ul>
 * <li>getSignInIntent gives an Intent with action "com.google.android.gms.auth.GOOGLE_SIGN_IN"
 * for the sign-in screen. Nothing in this app answers it; the result comes from whoever does
 * (a test, for example).</li>
 * <li>getSignInResultFromIntent reads the account from that screen's result intent, which carries
 * three String extras: "idToken", "displayName" and "email". A null intent, or one without
 * "idToken", gives an unsuccessful result with a null account. A successful result becomes the
 * process's last signed-in account.</li>
 * <li>silentSignIn gives an already-done result holding the last signed-in account, unsuccessful
 * when there is none.</li>
 * <li>signOut forgets the last signed-in account; its PendingResult hands a Status to the
 * callback as soon as one is set.</li>
 * </ul>
 */
public interface GoogleSignInApi {
    Intent getSignInIntent(GoogleApiClient client);

    OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client);

    PendingResult<Status> signOut(GoogleApiClient client);

    GoogleSignInResult getSignInResultFromIntent(Intent data);
}
