/*
 * Broadcast receiver whose onReceive does nothing with any broadcast it gets.
 */
package vn.talrolor.vpnpro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
