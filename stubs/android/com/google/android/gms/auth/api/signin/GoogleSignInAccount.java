package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google Play services' signed-in account: the ID token, display name and e-mail the
 * sign-in screen returned.
 */
public final class GoogleSignInAccount {
    private final String idToken;
    private final String displayName;
    private final String email;

    public GoogleSignInAccount(String idToken, String displayName, String email) {
        this.idToken = idToken;
        this.displayName = displayName;
        this.email = email;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }
}
