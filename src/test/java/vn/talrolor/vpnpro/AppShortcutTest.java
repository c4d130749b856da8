/*
 * Tests the grid of app shortcuts on the main screen, where each tile is a saved app paired with a
 * server country. Apps are installed in the shadow package manager with a launcher activity and an
 * icon, then saved through ApplicationHelper. The tests open a tile's detail dialog and drive its
 * connect, change-location, create-shortcut and delete actions, checking the database, the grid
 * and the broadcasts each one leaves.
 */
package vn.talrolor.vpnpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import me.relex.circleindicator.CircleIndicator;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import vn.talrolor.vpnpro.connect.ConnectVPN;
import vn.talrolor.vpnpro.database.ApplicationHelper;
import vn.talrolor.vpnpro.database.ApplicationObject;
import vn.talrolor.vpnpro.loading.LoadingActivity;
import vn.talrolor.vpnpro.loading.UnlockAppTutorialActivity;

public class AppShortcutTest extends AppCase {
    /** Installs a launchable app on the device. */
    private void install(String packageName, String label) {
        // Registers the package, a Main activity with a MAIN/LAUNCHER filter, and a 96 by 96
        // bitmap for icon id 1, so the launch intent resolves and the icon loads.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.icon = 1;
        shadowOf(host.app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        shadowOf(host.app.getPackageManager()).addDrawableResolution(packageName, info.applicationInfo.icon,
                new BitmapDrawable(host.app.getResources(), Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)));
    }

    private View tile(int position) {
        RecyclerView grid = host.top().findViewById(R.id.main_detail_list_apps);
        // Reads the holder the RecyclerView has bound at that position. A position that is not
        // laid out gives null and throws here.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private String tileTitle(int position) {
        return ((TextView) tile(position).findViewById(R.id.item_app_launcher_title)).getText().toString();
    }

    private int tileFlag(int position) {
        // Identifies a flag by the drawable resource it was created from, so tests can compare it
        // with R.drawable ids.
        return shadowOf(((ImageView) tile(position).findViewById(R.id.item_app_launcher_flag)).getDrawable()).getCreatedFromResId();
    }

    /** A saved Mail shortcut through Germany, its detail sheet open on the main screen. */
    private void openMailDetail() {
        install("com.example.mail", "Mail");
        ApplicationHelper.insertApp(host.app, "com.example.mail", "DE", "Germany");
        startMain();
        // Tile 0 is the only saved app, so the click opens its detail dialog rather than the app
        // picker.
        tile(0).findViewById(R.id.item_root).performClick();
        host.step();
        assertEquals("Mail", ((TextView) dialog().findViewById(R.id.app_detail_title)).getText().toString());
        assertEquals("Germany", ((TextView) dialog().findViewById(R.id.app_detail_location)).getText().toString());
    }

    @Test
    public void savedAppsFillTheGridAndAFullRowGetsARowOfAddTiles() {
        install("com.example.mail", "Mail");
        install("com.example.maps", "Maps");
        ApplicationHelper.insertApp(host.app, "com.example.mail", "DE", "Germany");
        ApplicationHelper.insertApp(host.app, "com.example.maps", "SG", "Singapore");
        ApplicationHelper.insertApp(host.app, "com.example.maps", "US", "United States");
        startMain();

        // Three saved rows make three tiles, and the expected count of six means a whole row of
        // three add tiles follows. The same package saved twice gives two tiles in insertion
        // order, so tile 1 is Maps through Singapore.
        assertEquals(6, ((RecyclerView) host.top().findViewById(R.id.main_detail_list_apps)).getAdapter().getItemCount());
        assertEquals("Mail", tileTitle(0));
        assertEquals(R.drawable.ic_flag_sg, tileFlag(1));
        assertEquals(host.app.getString(R.string.add_app), tileTitle(3));
    }

    @Test
    public void addAppSavesThePickedAppWithAServerAndTheGridShowsIt() {
        install("com.example.mail", "Mail");
        startMain();
        // With nothing saved, tile 0 is an add tile, which opens the app picker.
        tile(0).findViewById(R.id.item_root).performClick();
        SettingsAllowedApps picker = waitFor(SettingsAllowedApps.class);
        ListView apps = (ListView) picker.findViewById(R.id.allowed_apps_list);
        // The picker lists the one installed launchable app.
        assertEquals(1, apps.getAdapter().getCount());

        apps.performItemClick(apps.getAdapter().getView(0, null, apps), 0, 0);
        // Picking the app opens a country list. Row 2 is expected to save Germany, as the DE flag
        // and the stored country code show.
        pick(2);
        waitFor(MainActivity.class);
        assertEquals("Mail", tileTitle(0));
        assertEquals(R.drawable.ic_flag_de, tileFlag(0));
        assertEquals("DE", ApplicationHelper.getListApp(host.app).get(0).getCountryShort());
    }

    @Test
    public void connectFromTheAppOpensItThroughItsServer() {
        openMailDetail();
        dialog().findViewById(R.id.app_detail_connect).performClick();
        // Waits for both the recorded last location and the launch intent, since the connection
        // and the app start each finish later.
        host.settle(() -> "DE".equals(user().getLastConnectedLocation()) && host.external(Intent.ACTION_MAIN) != null);

        assertEquals("com.example.mail", host.external(Intent.ACTION_MAIN).intent.getComponent().getPackageName());
        host.settle(() -> host.top() instanceof MainActivity);
        assertTrue(text(R.id.main_vpn_server_detail).contains("Germany"));
    }

    @Test
    public void changeLocationSavesTheServerAndTheTileFlagChanges() {
        openMailDetail();
        dialog().findViewById(R.id.app_detail_change_location).performClick();
        host.step();
        // Row 4 of the country list is expected to be VN, stored in the database and drawn as the
        // tile's new flag.
        pick(4);
        host.step();

        assertEquals("VN", ApplicationHelper.getListApp(host.app).get(0).getCountryShort());
        assertEquals(R.drawable.ic_flag_vn, tileFlag(0));
    }

    @Test
    public void createShortcutBroadcastsAMarkedIconOpeningLoadingWithTheApp() {
        openMailDetail();
        dialog().findViewById(R.id.app_detail_create_shortcut).performClick();
        host.step();

        // The first broadcast is the install-shortcut request. Its icon keeps the 96-pixel width
        // of the installed bitmap.
        Intent broadcast = shadowOf(host.app).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", broadcast.getAction());
        assertEquals("Mail", broadcast.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals(96, ((Bitmap) broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON)).getWidth());
        Intent target = broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(LoadingActivity.class.getName(), target.getComponent().getClassName());
        // The shortcut opens LoadingActivity with direct set to 1 and the package name, rather
        // than opening the app itself.
        assertEquals(1, target.getIntExtra("direct", 0));
        assertEquals("com.example.mail", target.getStringExtra("packageName"));
        assertEquals(host.app.getString(R.string.create_shortcut_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void createShortcutDrawsANonBitmapIconAndReportsAnUninstalledApp() {
        install("com.example.mail", "Mail");
        GradientDrawable adaptive = new GradientDrawable();
        adaptive.setSize(108, 108);
        // Replaces the bitmap icon with a 108 by 108 shape drawable. The expected icon width of
        // 108 shows that it was drawn into a bitmap of that size.
        shadowOf(host.app.getPackageManager()).addDrawableResolution("com.example.mail", 1, adaptive);
        ApplicationHelper.insertApp(host.app, "com.example.mail", "DE", "Germany");
        // Saved but never installed, so tile 1 refers to a package the device lacks.
        ApplicationHelper.insertApp(host.app, "com.example.gone", "US", "United States");
        startMain();
        tile(0).findViewById(R.id.item_root).performClick();
        host.step();
        dialog().findViewById(R.id.app_detail_create_shortcut).performClick();
        host.step();
        assertEquals(108, ((Bitmap) shadowOf(host.app).getBroadcastIntents().get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON)).getWidth());

        tile(1).findViewById(R.id.item_root).performClick();
        host.step();
        dialog().findViewById(R.id.app_detail_create_shortcut).performClick();
        host.step();
        // Still one broadcast: the missing app sends no shortcut and shows the unknown-error toast
        // instead.
        assertEquals(1, shadowOf(host.app).getBroadcastIntents().size());
        assertEquals(host.app.getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteAsksFirstAndCancelKeepsTheApp() {
        openMailDetail();
        ApplicationObject app = ApplicationHelper.getListApp(host.app).get(0);
        // The id is kept so the row can be looked up again after each dialog choice.
        long id = app.getId();
        dialog().findViewById(R.id.app_detail_delete).performClick();
        host.step();
        clickDialog(NEGATIVE);
        assertNotNull(ApplicationHelper.getApp(host.app, id));

        tile(0).findViewById(R.id.item_root).performClick();
        host.step();
        dialog().findViewById(R.id.app_detail_delete).performClick();
        host.step();
        clickDialog(POSITIVE);
        assertNull(ApplicationHelper.getApp(host.app, id));
        // Deleting the only app leaves tile 0 as an add tile.
        assertEquals(host.app.getString(R.string.add_app), tileTitle(0));

        // An app no longer in the grid changes nothing there.
        ((MainActivity) host.top()).listAppAdapter.removeItem(app);
        ((MainActivity) host.top()).listAppAdapter.update(app);
        // Three is the row of add tiles left after the delete; the count stays there only if
        // removeItem and update both ignore the missing app.
        assertEquals(3, ((MainActivity) host.top()).listAppAdapter.getItemCount());
    }

    @Test
    public void unlockAppTutorialHasFivePagesAndOnlyTheFirstShowsTheExtraBlock() {
        startMain();
        click(R.id.main_unlock_app_tut);
        UnlockAppTutorialActivity tutorial = waitFor(UnlockAppTutorialActivity.class);
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.tutorial_viewpager);
        // The adapter and the indicator both count five, so the indicator has one dot per page.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(5, ((CircleIndicator) tutorial.findViewById(R.id.tutorial_pager_indicator)).getChildCount());

        assertEquals(View.VISIBLE, pager.getChildAt(0).findViewById(R.id.unlock_app_description).getVisibility());
        // Switching to page 1 and stepping lets the pager lay out that page before its block is
        // checked.
        pager.setCurrentItem(1);
        host.step();
        assertEquals(View.GONE, pager.getChildAt(1).findViewById(R.id.unlock_app_description).getVisibility());
    }
}
