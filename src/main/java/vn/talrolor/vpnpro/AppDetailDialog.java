/*
 * Shows a bottom sheet with actions for one saved ApplicationObject: connect through the VPN for
 * that app, pick another country for it, put a launcher shortcut on the home screen, or delete it.
 * newInstance stores the object in the fragment arguments, and setupDialog reads it back, looks up
 * the installed package and fills the views. The click handlers then use the app, activity,
 * applicationInfo and packageManager fields that setupDialog left behind. Each action reports a
 * button event first, and each path that finishes its work dismisses the sheet. The hosting
 * activity must be a MainActivity, whose listAppAdapter is updated on a country change and on
 * delete.
 */
package vn.talrolor.vpnpro;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.blinkt.openvpn.core.VpnStatus;

import java.util.ArrayList;

import vn.talrolor.vpnpro.connect.ConnectVPN;
import vn.talrolor.vpnpro.database.ApplicationHelper;
import vn.talrolor.vpnpro.database.ApplicationObject;
import vn.talrolor.vpnpro.database.LocationObject;
import vn.talrolor.vpnpro.loading.LoadingActivity;
import vn.talrolor.vpnpro.util.ResourceUtil;

public class AppDetailDialog extends BottomSheetDialogFragment implements View.OnClickListener {
    public static AppDetailDialog newInstance(ApplicationObject app) {
        AppDetailDialog f = new AppDetailDialog();

        // Supply info input as an argument.
        Bundle args = new Bundle();
        // Stored under the key "app", the same key setupDialog uses to read it back.
        args.putSerializable("app", app);
        f.setArguments(args);

        return f;
    }

    /**
     * Dismisses the fragment once the user drags the sheet to its hidden state; no other state and
     * no slide offset is acted on.
     */
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    };

    /**
     * Set in setupDialog and read by the click handlers, so none of the actions can run before the
     * dialog is set up.
     */
    MainActivity activity;
    ApplicationInfo applicationInfo;
    ApplicationObject app;
    PackageManager packageManager;

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View contentView = View.inflate(getContext(), R.layout.layout_app_detail, null);
        dialog.setContentView(contentView);
        contentView.findViewById(R.id.app_detail_connect).setOnClickListener(this);
        contentView.findViewById(R.id.app_detail_change_location).setOnClickListener(this);
        contentView.findViewById(R.id.app_detail_create_shortcut).setOnClickListener(this);
        contentView.findViewById(R.id.app_detail_delete).setOnClickListener(this);
        // The cast throws ClassCastException unless the host activity is a MainActivity.
        activity = (MainActivity) getActivity();
        app = (ApplicationObject) getArguments().getSerializable("app");

        packageManager = getActivity().getPackageManager();
        try {
            // Flags 0 asks for no extra info. If the package is no longer installed,
            // getApplicationInfo throws NameNotFoundException, which is logged here and leaves
            // applicationInfo null.
            applicationInfo = packageManager.getApplicationInfo(app.getPackageName(), 0);
        } catch (Exception e) {
            AppTracker.log(this, Log.getStackTraceString(e));
        }

        // The four views are filled in order inside one catch. With a null applicationInfo the
        // title line throws first, and the location, icon and flag keep their layout defaults.
        try {
            ((TextView) contentView.findViewById(R.id.app_detail_title)).setText(applicationInfo.loadLabel(packageManager));
            ((TextView) contentView.findViewById(R.id.app_detail_location)).setText(app.getCountryLong());
            ((ImageView) contentView.findViewById(R.id.app_detail_icon)).setImageDrawable(applicationInfo.loadIcon(packageManager));
            ((ImageView) contentView.findViewById(R.id.app_detail_flag)).setImageResource(ResourceUtil.getFlagFromCountryShort(activity, app.getCountryShort()));
        } catch (NullPointerException e) {
            AppTracker.log(this, Log.getStackTraceString(e));
        }

        // The content view's parent is the sheet container that the dialog creates, which exists
        // only after setContentView. Its CoordinatorLayout params carry the BottomSheetBehavior
        // that receives the callback.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
        }
    }

    @Override
    public void onClick(View v) {
        // Each case reports the button to analytics before running its action, and an id not
        // listed is ignored.
        switch (v.getId()) {
            case R.id.app_detail_connect:
                AppTracker.trackerButton(activity, "shortcut_connect");
                connect();
                break;
            case R.id.app_detail_change_location:
                AppTracker.trackerButton(activity, "shortcut_changelocation");
                changeLocation();
                break;
            case R.id.app_detail_create_shortcut:
                AppTracker.trackerButton(activity, "shortcut_create_shortcut");
                createShortcut();
                break;
            case R.id.app_detail_delete:
                AppTracker.trackerButton(activity, "shortcut_delete");
                delete();
                break;
        }
    }

    public void connect() {
        // The three extras pass the country and package for this app to ConnectVPN.
        Intent intent = new Intent(activity, ConnectVPN.class);
        intent.putExtra("countryShort", app.getCountryShort());
        intent.putExtra("countryLong", app.getCountryLong());
        intent.putExtra("packageName", app.getPackageName());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
        // Also asks MainActivity to show the connect details for the chosen country before the
        // sheet closes.
        activity.showConnectDetailFromShortcut(app.getCountryShort());
        dismiss();
    }

    public void changeLocation() {
        try {
            LocationObject locationObject = VpnStatus.getLocationObject();
            // Only the first group of servers is offered. A null location object or an empty group
            // list throws, which the catch below logs, so no dialog appears.
            final ArrayList<LocationObject.LocationDetail> list = locationObject.getData().get(0).getData();
            if(list != null) {
                String[] data = new String[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    data[i] = list.get(i).getCountryLong();
                }

                new AlertDialog.Builder(activity, R.style.AppTheme_Dialog)
                        .setAdapter(new ListServerAdapter(activity, list), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                LocationObject.LocationDetail locationDetail = list.get(which);
                                // The new country is saved to the database first and then pushed
                                // to the adapter, so the stored record and the list row agree
                                // before the sheet closes.
                                app.setCountryShort(locationDetail.getCountryShort());
                                app.setCountryLong(locationDetail.getCountryLong());
                                ApplicationHelper.updateApp(activity, app);
                                activity.listAppAdapter.update(app);
                                dismiss();
                            }
                        }).show();
            }
        } catch (Exception e) {
            AppTracker.log(this, Log.getStackTraceString(e));
        }
    }

    public void createShortcut() {
        // This uses the legacy launcher broadcast. "duplicate" false asks the launcher not to add
        // a second shortcut with the same name. The toast is shown whether or not any launcher
        // acts on it. An app that was uninstalled since it was saved has no label or icon to use.
        if (applicationInfo == null) {
            Toast.makeText(activity, R.string.unknown_error, Toast.LENGTH_SHORT).show();
            dismiss();
            return;
        }
        Intent shortcutintent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        // ショートカットの名前を設定
        shortcutintent.putExtra("duplicate", false);
        shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, applicationInfo.loadLabel(packageManager));
        shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON, createIcon());
        // The shortcut opens LoadingActivity rather than ConnectVPN, with DIRECT set to
        // DIRECT_CONNECT and the same three extras as connect(), so tapping it starts the
        // connection for this app.
        Intent targetIntent = new Intent(activity.getApplicationContext(), LoadingActivity.class);
        targetIntent.putExtra(LoadingActivity.DIRECT, LoadingActivity.DIRECT_CONNECT);
        targetIntent.putExtra("countryShort", app.getCountryShort());
        targetIntent.putExtra("countryLong", app.getCountryLong());
        targetIntent.putExtra("packageName", app.getPackageName());
        // SINGLE_TOP makes a LoadingActivity already on top of its task receive the intent instead
        // of a second copy being started.
        targetIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, targetIntent);
        // インテントを投げてショートカット生成
        activity.sendBroadcast(shortcutintent);
        Toast.makeText(activity, R.string.create_shortcut_success, Toast.LENGTH_SHORT).show();
        dismiss();
    }

    /**
     * Draws the country flag in the bottom-right corner of the app icon. An icon that is not a
     * BitmapDrawable, such as an adaptive or vector one, is first drawn at its own size. Both flag
     * dimensions come from the icon width. For example, a 96x96 icon gets a 48x32 flag drawn at
     * (48, 64).
     */
    public Bitmap createIcon() {
        Drawable d = applicationInfo.loadIcon(packageManager);
        Bitmap iconBitmap;
        if (d instanceof BitmapDrawable) {
            iconBitmap = ((BitmapDrawable) d).getBitmap();
        } else {
            iconBitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            d.setBounds(0, 0, iconBitmap.getWidth(), iconBitmap.getHeight());
            d.draw(new Canvas(iconBitmap));
        }
        // The flag is decoded from its resource at full size and then scaled to fit the icon.
        Bitmap flagBitmapTemp = BitmapFactory.decodeResource(activity.getResources(), ResourceUtil.getFlagFromCountryShort(activity, app.getCountryShort()));
        Bitmap flagBitmap = Bitmap.createScaledBitmap(flagBitmapTemp, iconBitmap.getWidth() / 2, (iconBitmap.getWidth() / 3), true);
        // A fresh bitmap of the icon's size and config is the drawing target, since a bitmap taken
        // from a resource drawable can be immutable and could not back a Canvas.
        Bitmap bitmap = Bitmap.createBitmap(iconBitmap.getWidth(), iconBitmap.getHeight(), iconBitmap.getConfig());
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(iconBitmap, 0, 0, null);
        // For a non-square 100x80 icon the flag is 50x33, because both sides come from the width,
        // and it is drawn at (50, 47).
        canvas.drawBitmap(flagBitmap, iconBitmap.getWidth() - flagBitmap.getWidth(), iconBitmap.getHeight() - flagBitmap.getHeight(), null);
        return bitmap;
    }

    public void delete() {
        // Cancel has a null listener, so it only closes the confirmation and the sheet stays open.
        new AlertDialog.Builder(activity, R.style.AppTheme_Dialog)
                .setMessage(R.string.delete_launcher)
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removes the record by id from the database, then the matching row from
                        // the list, then closes the sheet.
                        ApplicationHelper.removeApp(activity, app.getId());
                        activity.listAppAdapter.removeItem(app);
                        dismiss();
                    }
                }).show();
    }
}
