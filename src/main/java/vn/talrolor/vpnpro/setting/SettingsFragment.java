/*
 * Builds the settings screen from an XML preference resource and attaches behaviour to two
 * entries. Tapping the about entry reads the installed version name and shows it in an OK-only
 * dialog. Toggling the idle notification entry logs and tracks the choice, then sends a start or
 * cancel action to the IdleNotification service. The toggle's new value is always accepted, so the
 * framework stores it.
 */
package vn.talrolor.vpnpro.setting;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;

import de.blinkt.openvpn.core.VpnStatus;

import vn.talrolor.vpnpro.AppTracker;
import vn.talrolor.vpnpro.R;
import vn.talrolor.vpnpro.notification.IdleNotification;
import vn.talrolor.vpnpro.user.UserManager;

public class SettingsFragment extends PreferenceFragment {
    public SettingsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findPreference calls, which return null for entries not yet loaded.
        addPreferencesFromResource(R.xml.app_setting);

        Preference about = findPreference("setting_about_us");
        about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Kept empty if the package lookup fails, so the dialog still opens with a blank
                // version in its message.
                String versionName = "";
                // Any failure in the lookup, including a missing activity, is swallowed so a tap
                // never crashes the screen.
                try {
                    Activity activity = getActivity();
                    PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                    versionName = pInfo.versionName;
                } catch (Exception e) {
                }

                new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog)
                        .setTitle(R.string.dialog_about_title)
                        .setMessage(getString(R.string.dialog_about_message, versionName))
                        .setPositiveButton(R.string.button_ok, null).show();
                // True marks the click as handled, so no further default click action runs.
                return true;
            }
        });


        // The entry's key is UserManager's constant, so this toggle writes its value under the
        // same key that UserManager names.
        Preference notification = findPreference(UserManager.TAG_NOTIFICATION_IDLE);
        notification.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // equals(true) compares with a boxed Boolean.TRUE; a switch or checkbox preference
                // supplies a Boolean, and any other value falls to the off branch.
                if (newValue.equals(true)) {
                    //vào đây nghĩa là bạn ấy bật nút on Idle Notification lên rồi
                    AppTracker.log("SettingFragment", "Notification : on");
                    AppTracker.trackerButton(getActivity(), "notification_on");

                    // The idle countdown is started only while no VPN connection is active.
                    if (!VpnStatus.isVPNActive()) {
                        AppTracker.log("SettingFragment", "enable notification, start count time to show Notification");
                        Intent idleIntent = new Intent(getActivity(), IdleNotification.class);
                        idleIntent.setAction(IdleNotification.ACTION_STOP_CONNECT_VPN);
                        getActivity().startService(idleIntent);
                    }
                } else {
                    AppTracker.log("SettingFragment", "Notification : off");
                    AppTracker.log("SettingFragment", "disable notification, stop count time to show Notification");
                    AppTracker.trackerButton(getActivity(), "notification_off");

                    // Cancelling goes through the same service with a different action.
                    Intent cancelIdleIntent = new Intent(getActivity(), IdleNotification.class);
                    cancelIdleIntent.setAction(IdleNotification.ACTION_CANCEL_NOTIFICATION);
                    getActivity().startService(cancelIdleIntent);

                }
                // Returning true lets the framework save the new value; false would leave the
                // stored setting unchanged.
                return true;
            }
        });

    }
}
