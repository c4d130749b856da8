/*
 * Puts a FAQsFragment in the content area on first creation. showDetail shows a question's title
 * and answer in a dialog with only an OK button.
 */
package vn.talrolor.vpnpro.setting;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import vn.talrolor.vpnpro.AppTracker;
import vn.talrolor.vpnpro.R;

/**
 * Hosts FAQsFragment and shows the answer of the tapped question.
 */
public class FAQActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppTracker.trackerScreen(this);
        // Skipped on recreation, since the fragment manager restores the fragment and adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new FAQsFragment())
                    .commit();
        }
    }

    public void showDetail(String title, String detail) {
        new AlertDialog.Builder(this, R.style.AppTheme_Dialog)
                .setTitle(title)
                .setMessage(detail)
                .setPositiveButton(R.string.button_ok, null)
                .show();
    }
}
