/*
 * Looks up drawable resources by building their names at runtime, and falls back to a default
 * drawable when no resource has that name.
 */
package vn.talrolor.vpnpro.util;

import android.content.Context;

import vn.talrolor.vpnpro.R;

public class ResourceUtil {
    /**
     * For "US" it looks up ic_flag_us; getIdentifier returns 0 when that drawable is absent, which
     * triggers the fallback. countryShortName must not be null.
     */
    public static int getFlagFromCountryShort(Context context, String countryShortName) {
        String flagName = "ic_flag_" + countryShortName.toLowerCase();
        int resId = context.getResources().getIdentifier(flagName
                , "drawable", context.getPackageName());
        if (resId == 0) resId = R.drawable.ic_flag_a_placeholder;
        return resId;
    }

    /**
     * Index 3 looks up background_wm_3; a missing drawable falls back to background_wm_0.
     */
    public static int getMapFromLocationIndex(Context context, int locationIndex) {
        String drawableName = "background_wm_" + locationIndex;
        int resId = context.getResources().getIdentifier(drawableName
                , "drawable", context.getPackageName());
        if (resId == 0) resId = R.drawable.background_wm_0;
        return resId;
    }
}
