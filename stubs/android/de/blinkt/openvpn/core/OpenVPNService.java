// Stand-in for OpenVPN's engine service: there is no engine or tun device here, so it only
// simulates a tunnel to the profile's first server and reports state and traffic to VpnStatus.
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;

import vn.talrolor.vpnpro.R;

public class OpenVPNService extends VpnService {
    public static final String EXTRA_PROFILE = "de.blinkt.openvpn.PROFILE";
    public static final String EXTRA_NAME = "de.blinkt.openvpn.NAME";
    public static final String ACTION_DISCONNECT = "de.blinkt.openvpn.DISCONNECT_VPN";

    private static final long STEP_MS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running = false;
    private long baseRx;
    private long baseTx;
    private long lastIn;
    private long lastOut;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        if (ACTION_DISCONNECT.equals(intent.getAction())) {
            stopConnection();
            stopSelf();
        } else if (intent.hasExtra(EXTRA_PROFILE)) {
            // A new profile replaces the running tunnel: its state goes straight to connecting.
            handler.removeCallbacksAndMessages(null);
            connect(intent.getStringExtra(EXTRA_PROFILE), intent.getStringExtra(EXTRA_NAME));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopConnection();
        super.onDestroy();
    }

    private void connect(String profile, String name) {
        // Only the first remote line is used, and it is never contacted, whereas OpenVPN can try
        // each remote in turn.
        final String remote = firstRemote(profile);
        String label = name == null ? "profile" : "profile " + name;
        if (remote == null) {
            running = false;
            VpnStatus.logInfo("No server in " + label);
            VpnStatus.updateStateString("NOPROCESS", "No server in profile", R.string.state_no_server,
                    VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
            stopSelf();
            return;
        }
        running = true;
        VpnStatus.logInfo("Connecting to " + remote + " from " + label);
        VpnStatus.updateStateString("CONNECTING", "", R.string.state_connecting,
                VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        // The states follow fixed one-second timers, not server replies as in OpenVPN: connecting,
        // then wait, then connected two seconds after the start.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                VpnStatus.updateStateString("WAIT", "", R.string.state_wait,
                        VpnStatus.ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connected(remote);
                    }
                }, STEP_MS);
            }
        }, STEP_MS);
    }

    private void connected(String remote) {
        // An unsupported counter at the start counts from zero.
        baseRx = Math.max(0, TrafficStats.getTotalRxBytes());
        baseTx = Math.max(0, TrafficStats.getTotalTxBytes());
        lastIn = 0;
        lastOut = 0;
        VpnStatus.logInfo("Connected to " + remote);
        VpnStatus.updateStateString("CONNECTED", remote, R.string.state_connected,
                VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        handler.postDelayed(countTraffic, STEP_MS);
    }

    /** Reports the device's traffic since the connection started, when it changed. */
    private final Runnable countTraffic = new Runnable() {
        @Override
        public void run() {
            // Unlike OpenVPN, which counts the tunnel's bytes, these are the whole device's totals
            // since connecting, as no tunnel is ever opened here.
            long in = since(TrafficStats.getTotalRxBytes(), baseRx, lastIn);
            long out = since(TrafficStats.getTotalTxBytes(), baseTx, lastOut);
            if (in != lastIn || out != lastOut) {
                lastIn = in;
                lastOut = out;
                VpnStatus.updateByteCount(in, out);
            }
            handler.postDelayed(this, STEP_MS);
        }
    };

    /** Bytes since base; an unsupported reading keeps the last total, and totals never shrink. */
    private static long since(long now, long base, long last) {
        if (now == TrafficStats.UNSUPPORTED) {
            return last;
        }
        return Math.max(last, now - base);
    }

    private void stopConnection() {
        handler.removeCallbacksAndMessages(null);
        if (running) {
            running = false;
            VpnStatus.logInfo("Disconnected");
            VpnStatus.updateStateString("NOPROCESS", "", R.string.state_noprocess,
                    VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        }
    }

    /** "host:port" of the profile's first "remote <host> <port> [proto]" line, or null. */
    private static String firstRemote(String profile) {
        if (profile == null) {
            return null;
        }
        for (String line : profile.split("\n")) {
            String[] words = line.trim().split("\\s+");
            if (words.length >= 3 && words[0].equals("remote")) {
                return words[1] + ":" + words[2];
            }
        }
        return null;
    }
}
