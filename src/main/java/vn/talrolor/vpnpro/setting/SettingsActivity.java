/*
 * Tracks the screen, then places a SettingsFragment in the content area. This happens only on
 * first creation, so a restored fragment is not replaced.
 */
package vn.talrolor.vpnpro.setting;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import vn.talrolor.vpnpro.AppTracker;

/**
 * Hosts SettingsFragment.
 */
public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppTracker.trackerScreen(this);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
