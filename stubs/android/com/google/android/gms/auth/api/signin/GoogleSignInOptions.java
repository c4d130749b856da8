package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google Play services' sign-in options: the sign-in stand-in always hands back the ID
 * token, name and e-mail the sign-in screen returned, so the options change nothing.
 */
public final class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    private GoogleSignInOptions() {
    }

    public static final class Builder {

        public Builder(GoogleSignInOptions options) {
        }

        public Builder requestIdToken(String serverClientId) {
            return this;
        }

        public Builder requestEmail() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
