package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's ad type: what the listener callbacks report on.
 */
public interface Ad {
}
