package de.blinkt.openvpn.core;

/**
 * The SecureRandom fix for Android 4.1 to 4.3 (API 16 to 18). The app needs API 19 or later,
 * whose SecureRandom is sound, so there is nothing to apply.
 */
public final class PRNGFixes {
    private PRNGFixes() {
    }

    public static void apply() {
    }
}
