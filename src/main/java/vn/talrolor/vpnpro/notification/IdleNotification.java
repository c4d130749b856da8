/*
 * Started service that reminds the user when the VPN has been left disconnected. A stop-connect
 * action schedules a repeating alarm that sends the show action back to this service once a day.
 * The show action posts a notification with a count taken from the user manager and a protect
 * button. Start-connect, cancel and protect each clear the counter, the notification and the
 * alarm, and protect then opens the loading screen to connect automatically. The notification
 * manager and isAlarming live only as long as this service instance.
 */
package vn.talrolor.vpnpro.notification;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v7.app.NotificationCompat;
import android.widget.RemoteViews;

import de.blinkt.openvpn.core.VPNApplication;

import java.text.DateFormat;
import java.util.Date;

import vn.talrolor.vpnpro.AppTracker;
import vn.talrolor.vpnpro.R;
import vn.talrolor.vpnpro.loading.LoadingActivity;
import vn.talrolor.vpnpro.user.UserManager;

public class IdleNotification extends Service {

    public static final int NOTIFICATION_ID = 3365;
    public static final String ACTION_SHOW_NOTIFICATION = "vn.talrolor.vpnpro.notification.action.shownotification";
    public static final String ACTION_CANCEL_NOTIFICATION = "vn.talrolor.vpnpro.notification.action.cancelnotification";
    public static final String ACTION_PROTECT_NOTIFICATION = "vn.talrolor.vpnpro.notification.action.protectnotification";
    public static final String ACTION_START_CONNECT_VPN = "vn.talrolor.vpnpro.notification.action.startconnect";
    public static final String ACTION_STOP_CONNECT_VPN = "vn.talrolor.vpnpro.notification.action.stopconnect";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; used both as the first delay and as the repeat interval
     * of the alarm.
     */
    private static final long DURATION_ONE_DAY = 24l * 60l * 60l * 1000l;//one day
    /**
     * Keeps idleConnect from rescheduling on repeated stop actions; only cancelNotification clears
     * it, and it starts false again if the service instance is recreated.
     */
    private boolean isAlarming = false;

    RemoteViews remoteviews;
    NotificationManager notificationManager;
    NotificationCompat.Builder notifiBuilder;

    public IdleNotification() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // With START_STICKY the system may restart the service with a null intent, so nothing is
        // done then; a missing or unknown action is ignored too.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                AppTracker.log(this, "Idle Notification Action : " + action);
                switch (action) {
                    case ACTION_START_CONNECT_VPN:
                        cancelNotification();
                        break;
                    case ACTION_STOP_CONNECT_VPN:
                        idleConnect();
                        break;
                    case ACTION_SHOW_NOTIFICATION:
                        showNotification();
                        break;
                    case ACTION_PROTECT_NOTIFICATION:
                        protectNotification();
                        break;
                    case ACTION_CANCEL_NOTIFICATION:
                        cancelNotification();
                        break;
                }
            }
        }

        return START_STICKY;
    }

    private void idleConnect() {
        if (!isAlarming) {
            AppTracker.log(this, "idle Connect");
            isAlarming = true;
            Intent mainIntent = new Intent(getApplicationContext(), IdleNotification.class);
            mainIntent.setAction(ACTION_SHOW_NOTIFICATION);
            // Request code 0 with the same component and action as in cancelNotification, so that
            // method can match and cancel this alarm.
            PendingIntent mainPendingIntent = PendingIntent.getService(getApplicationContext(), 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME counts from boot including sleep but does not wake the device;
            // first fire is one day from now, then every day after.
            am.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + DURATION_ONE_DAY, DURATION_ONE_DAY, mainPendingIntent);
        }
    }

    private void showNotification() {

        // Called before the preference check, so it runs on every alarm even when idle
        // notifications are turned off; its result fills the description text.
        int time = VPNApplication.getInstance().getUserManager().addIdleTimeConnectVPN();

        // A preference that was never set counts as showing.
        boolean isShow = VPNApplication.getInstance().getPreferences().getBoolean(UserManager.TAG_NOTIFICATION_IDLE, true);
        if (isShow) {
            AppTracker.log(this, "show Notification at time : " + DateFormat.getTimeInstance().format(new Date()));

            if (notificationManager == null) {
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            }


            Intent loadingIntent = new Intent(getApplicationContext(), LoadingActivity.class);
            PendingIntent returnUiItent = PendingIntent.getActivity(getApplicationContext(), 0, loadingIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            remoteviews = new RemoteViews(getPackageName(), R.layout.layout_notification);
            notifiBuilder = new NotificationCompat.Builder(this);
            // Tapping the body opens LoadingActivity, and auto-cancel removes the notification at
            // the same time.
            notifiBuilder.setSmallIcon(R.mipmap.ic_launcher).setContentIntent(returnUiItent).setAutoCancel(true).setContent(remoteviews);

            Intent protectIntent = new Intent(this, IdleNotification.class);
            protectIntent.setAction(IdleNotification.ACTION_PROTECT_NOTIFICATION);
            // The protect button is routed back into this service as ACTION_PROTECT_NOTIFICATION
            // rather than opening an activity directly.
            PendingIntent resetPendingIntent = PendingIntent.getService(getApplicationContext(), 0, protectIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            remoteviews.setOnClickPendingIntent(R.id.notification_protect, resetPendingIntent);

            remoteviews.setTextViewText(R.id.notification_text, getString(R.string.notification_idle_description, time));
            // A fixed id, so each daily showing replaces the previous notification instead of
            // adding another.
            notificationManager.notify(NOTIFICATION_ID, notifiBuilder.build());
        }
    }

    private void cancelNotification() {

        VPNApplication.getInstance().getUserManager().removeIdleTimeConnectVPN();
        // Cleared here so the next stop action can schedule a fresh alarm.
        isAlarming = false;

        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        AppTracker.log(this, "cancel Notification");
        notificationManager.cancel(NOTIFICATION_ID);

        Intent mainIntent = new Intent(getApplicationContext(), IdleNotification.class);
        mainIntent.setAction(ACTION_SHOW_NOTIFICATION);
        // Same component, action and request code as in idleConnect, so AlarmManager.cancel finds
        // the scheduled alarm.
        PendingIntent mainPendingIntent = PendingIntent.getService(getApplicationContext(), 0, mainIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.cancel(mainPendingIntent);
    }

    private void protectNotification() {
        // Clears counter, notification and alarm before leaving, so the daily reminder stops once
        // the user acts on it.
        cancelNotification();
        AppTracker.log(this, "protect Notification");

        Intent loadingIntent = new Intent(getApplicationContext(), LoadingActivity.class);
        loadingIntent.putExtra(LoadingActivity.DIRECT, LoadingActivity.DIRECT_MAIN_AUTO_CONNECT);
        // Needed because the activity is started from a service context, which has no task of its
        // own.
        loadingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(loadingIntent);
    }
}
