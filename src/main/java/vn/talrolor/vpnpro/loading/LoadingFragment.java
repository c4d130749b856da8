/*
 * Shows the loading screen with the installed app's version name; LoadingActivity puts it over its
 * content while user data loads.
 */
package vn.talrolor.vpnpro.loading;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import vn.talrolor.vpnpro.R;

public class LoadingFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_loading, container, false);
        TextView version = (TextView) view.findViewById(R.id.version);

        String versionName = "";

        try {
            Activity activity = getActivity();
            // If the package lookup throws, the exception is swallowed and the label shows
            // "Version : " followed by an empty name.
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (Exception e) {}

        version.setText("Version : " + versionName);
        return view;
    }
}
