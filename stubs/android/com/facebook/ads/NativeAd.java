package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

/**
 * Stand-in for Facebook Audience Network's native ad: there is no ad server, so every loadAd ends
 * in onError(this, AdError.NO_FILL), posted to the main looper as the real SDK answers
 * asynchronously (a null listener at that time gets nothing). Nothing is ever loaded, so the
 * getters return null and there is nothing to display or click.
 */
public class NativeAd implements Ad {
    private volatile AdListener listener;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Releases the listener, so an answer still on its way reaches nobody. */
    public void destroy() {
        listener = null;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AdListener current = listener;
                if (current != null) {
                    current.onError(NativeAd.this, AdError.NO_FILL);
                }
            }
        });
    }

    public String getAdTitle() {
        return null;
    }

    public String getAdBody() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public Image getAdIcon() {
        return null;
    }

    /**
     * There is never an image to download, so the view is only cleared.
     */
    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
        if (imageView != null) {
            imageView.setImageDrawable(null);
        }
    }

    /**
     * Does nothing: with no ad, there are no clicks to report.
     */
    public void registerViewForInteraction(View view, List<View> clickableViews) {
    }

    /**
     * An ad image. None is ever made, since no ad ever loads.
     */
    public static class Image {
        private Image() {
        }
    }
}
