package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase's instance ID: there is no Firebase server, so the token is a random one
 * made on first use and kept for the rest of the process.
 */
public final class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
