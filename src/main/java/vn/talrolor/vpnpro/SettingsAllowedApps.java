/*
 * Builds a list of the launcher apps and lets the user tap one, then shows a second picker over
 * the server list that VpnStatus holds. The apps field is shared between the list adapter and
 * onItemClick, so a tap's position indexes it directly. The chosen server's index in turn
 * addresses the same list that backs the dialog's ListServerAdapter. The pick is saved through
 * ApplicationHelper before the result is set and the activity finishes.
 */
package vn.talrolor.vpnpro;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.blinkt.openvpn.core.VpnStatus;

import java.util.ArrayList;
import java.util.List;

import vn.talrolor.vpnpro.database.ApplicationHelper;
import vn.talrolor.vpnpro.database.LocationObject;

/**
 * App picker for the main screen's grid: lists the launchable apps, then asks for the server the
 * picked app is opened through. It saves the shortcut and returns RESULT_OK with the new row's
 * "id".
 */
public class SettingsAllowedApps extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private PackageManager packageManager;
    /**
     * Filled once in onCreate; position n in the list view is entry n here.
     */
    private List<ResolveInfo> apps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppTracker.trackerScreen(this);
        setContentView(R.layout.activity_settings_allowed_apps);

        packageManager = getPackageManager();
        // ACTION_MAIN with CATEGORY_LAUNCHER matches the activities a launcher shows; flags 0 adds
        // no filter.
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        apps = new ArrayList<>();
        // One entry per launcher activity, so a package with two launcher activities is listed
        // twice.
        for (ResolveInfo info : packageManager.queryIntentActivities(launcherIntent, 0)) {
            // This app is not offered: it can't be opened through itself.
            if (!getPackageName().equals(info.activityInfo.packageName)) {
                apps.add(info);
            }
        }

        ListView listView = (ListView) findViewById(R.id.allowed_apps_list);
        listView.setAdapter(new ArrayAdapter<ResolveInfo>(this, R.layout.item_allowed_app, apps) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused; only a null convertView is inflated.
                View view = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.item_allowed_app, parent, false);
                // Icon and label are loaded from the package manager on each bind.
                ResolveInfo info = getItem(position);
                ((ImageView) view.findViewById(R.id.allowed_app_icon)).setImageDrawable(info.loadIcon(packageManager));
                ((TextView) view.findViewById(R.id.allowed_app_name)).setText(info.loadLabel(packageManager));
                return view;
            }
        });
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Read and captured before the dialog opens, so the later choice applies to the app tapped
        // now.
        final String packageName = apps.get(position).activityInfo.packageName;
        final ArrayList<LocationObject.LocationDetail> list;
        try {
            // Only the first group's servers are offered; a null location object, a null group
            // list or an empty group list throws here and is caught below.
            list = VpnStatus.getLocationObject().getData().get(0).getData();
        } catch (Exception e) {
            // Without the server list no location can be given to the app.
            Toast.makeText(this, R.string.my_main_activity_config_loadfail, Toast.LENGTH_SHORT).show();
            return;
        }

        // The dialog rows and list.get(which) use the same list, so which is a direct index into
        // it.
        new AlertDialog.Builder(this, R.style.AppTheme_Dialog)
                .setTitle(R.string.allowed_apps_choose_server)
                .setAdapter(new ListServerAdapter(this, list), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LocationObject.LocationDetail location = list.get(which);
                        // SQLiteDatabase.insert returns -1 instead of throwing when the row can't
                        // be written.
                        long appId = ApplicationHelper.insertApp(SettingsAllowedApps.this, packageName,
                                location.getCountryShort(), location.getCountryLong());
                        // The event name carries the country code, e.g. "add_app_US" for a server
                        // whose countryShort is "US".
                        AppTracker.trackerButton(SettingsAllowedApps.this, "add_app_" + location.getCountryShort());
                        // The caller gets the new row's id as a long under "id".
                        setResult(RESULT_OK, new Intent().putExtra("id", appId));
                        finish();
                    }
                }).show();
    }
}
