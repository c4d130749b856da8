package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for Google Play services' banner view: an empty FrameLayout usable from XML. There is
 * no ad server, so every loadAd ends in onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL), posted to
 * the main looper as the real SDK answers asynchronously. The listener is read when the answer
 * arrives, so one cleared in the meantime gets nothing. Nothing is ever shown.
 */
public class AdView extends FrameLayout {
    private volatile AdListener listener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Releases the listener, so an answer still on its way reaches nobody. */
    public void destroy() {
        listener = null;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AdListener current = listener;
                if (current != null) {
                    current.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }
}
