/*
 * Holds app-wide objects for the process. onCreate records the instance and opens the database,
 * and the static getInstance hands that instance to other code so it can reach the shared objects.
 * The request queue, image loader, preferences, user manager and analytics tracker are each built
 * on first request and reused afterwards, and the image loader is tied to the request queue. A
 * static table maps two-letter country codes to VirtualLocation values, with the US entry as the
 * fallback. getInstance returns null until onCreate has run, so every caller that goes through it
 * depends on the application having started.
 */
package de.blinkt.openvpn.core;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import vn.talrolor.vpnpro.database.ApplicationDatabase;
import vn.talrolor.vpnpro.database.VirtualLocation;
import vn.talrolor.vpnpro.user.UserManager;

public class VPNApplication extends Application {
    /**
     * Filled once by the static block below and only read after that, keyed by two-letter country
     * code.
     */
    private static final HashMap<String, VirtualLocation> mLocationMap = new HashMap<>();

    static {
        mLocationMap.put("US", new VirtualLocation(250, 200, 1));
        mLocationMap.put("UK", new VirtualLocation(313, 127, 2));
        mLocationMap.put("DE", new VirtualLocation(351, 133, 2));
        mLocationMap.put("SG", new VirtualLocation(513, 140, 4));
        mLocationMap.put("VN", new VirtualLocation(442, 267, 3));
        mLocationMap.put("CA", new VirtualLocation(266, 100, 1));
        mLocationMap.put("IN", new VirtualLocation(333, 260, 3));
    }

    /**
     * A code with no entry gets the US entry, for example "FR" returns the same object as "US".
     * Because HashMap accepts a null key, null also gets the US entry.
     */
    public static VirtualLocation getLocation(String countryShort) {
        VirtualLocation location = mLocationMap.get(countryShort);
        if (location == null) location = mLocationMap.get("US");
        return location;
    }

    private static VPNApplication mInstance;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    private SharedPreferences preferences;
    private UserManager userManager;
    private ApplicationDatabase database;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the other steps so that anything reached from them that calls getInstance
        // already sees this object.
        mInstance = this;
        database = new ApplicationDatabase(this);
        FacebookSdk.sdkInitialize(this);
        AppEventsLogger.activateApp(this);
        PRNGFixes.apply();
        VpnStatus.initLogCache(this.getApplicationContext().getCacheDir());
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // Built from the application context rather than any activity, so the queue can
            // outlive the screens that use it.
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    public ImageLoader getImageLoader() {
        // Called for its side effect: it makes sure mRequestQueue exists before the loader below
        // reads the field directly.
        getRequestQueue();
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(this.mRequestQueue, new ImageLoader.ImageCache() {
                // LruCache without a sizeOf override counts entries, so this keeps at most 20
                // bitmaps keyed by URL and evicts the least recently used one beyond that.
                private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return this.mImageLoader;
    }

    public SharedPreferences getPreferences() {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }
        return preferences;
    }

    public ApplicationDatabase getDatabase() {
        return database;
    }

    /**
     * Replaces the instance opened in onCreate for every later caller of getDatabase.
     */
    public void setDatabase(ApplicationDatabase database) {
        this.database = database;
    }

    public UserManager getUserManager() {
        if (userManager == null) {
            userManager = new UserManager();
        }
        return userManager;
    }

    /**
     * Replaces the lazily created manager, and passing null makes the next getUserManager call
     * build a fresh one.
     */
    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }

    public static String getUUID() {
        // Needs onCreate to have run, because getInstance returns null before then.
        Context context = getInstance().getApplicationContext();
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static final String PROPERTY_ID = "UA-00000000-0";

    /**
     * Synchronized so that concurrent first calls build a single tracker, which all later calls
     * share.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(PROPERTY_ID);
        }
        return mTracker;
    }

    synchronized public static VPNApplication getInstance() {
        return mInstance;
    }

    private Tracker mTracker;

}
