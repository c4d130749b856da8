package de.blinkt.openvpn.core;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

import vn.talrolor.vpnpro.R;
import vn.talrolor.vpnpro.database.LocationObject;
import vn.talrolor.vpnpro.user.TrafficCount;
import vn.talrolor.vpnpro.user.UserManager;

/**
 * Shared VPN state: the VPN engine reports its state, log lines and byte counts here, and screens
 * listen. It also keeps the last server list.
 */
public class VpnStatus {
    private static final String LOGFILE_NAME = "vpnlog.txt";

    private static final Vector<LogListener> logListener = new Vector<>();
    private static final Vector<StateListener> stateListener = new Vector<>();
    private static final Vector<ByteCountListener> byteCountListener = new Vector<>();

    private static String mLaststate = "NOPROCESS";
    private static String mLaststatemsg = "";
    private static int mLastStateresid = R.string.state_noprocess;
    private static ConnectionStatus mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static long[] mlastByteCount = {0, 0};
    private static File mLogFile;

    private static LocationObject locationObject;

    public enum ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_CONNECTING_SERVER_REPLIED,
        LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
        LEVEL_NOTCONNECTED,
        UNKNOWN_LEVEL
    }

    public interface LogListener {
        void newLog(LogItem logItem);
    }

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    /**
     * Log lines are appended to a file in this folder.
     */
    public static synchronized void initLogCache(File cacheDir) {
        mLogFile = new File(cacheDir, LOGFILE_NAME);
    }

    public static synchronized void logInfo(String message) {
        LogItem item = new LogItem(message);
        if (mLogFile != null) {
            try (FileWriter writer = new FileWriter(mLogFile, true)) {
                writer.write(item.toString() + "\n");
            } catch (IOException ignored) {
            }
        }
        for (LogListener listener : new Vector<>(logListener)) {
            listener.newLog(item);
        }
    }

    /**
     * A connecting tunnel counts as active, so it can be cancelled.
     */
    public static boolean isVPNActive() {
        return mLastLevel != ConnectionStatus.LEVEL_NOTCONNECTED && mLastLevel != ConnectionStatus.UNKNOWN_LEVEL;
    }

    public static synchronized void updateStateString(String state, String msg, int resid, ConnectionStatus level) {
        mLaststate = state;
        mLaststatemsg = msg;
        mLastStateresid = resid;
        mLastLevel = level;
        // Byte counts are per connection: the next one starts from zero.
        if (level != ConnectionStatus.LEVEL_CONNECTED) {
            mlastByteCount = new long[]{0, 0};
        }
        for (StateListener listener : new Vector<>(stateListener)) {
            listener.updateState(state, msg, resid, level);
        }
    }

    /**
     * in and out are the engine's totals for this connection. The difference to the last report
     * counts as used traffic.
     */
    public static synchronized void updateByteCount(long in, long out) {
        long diffIn = in - mlastByteCount[0];
        long diffOut = out - mlastByteCount[1];
        mlastByteCount = new long[]{in, out};

        TrafficCount.addTraffic(diffIn + diffOut);
        TrafficCount.pushTrafficUsed(false);

        for (ByteCountListener listener : new Vector<>(byteCountListener)) {
            listener.updateByteCount(in, out, diffIn, diffOut);
        }
    }

    /**
     * The new listener is told the current state at once.
     */
    public static synchronized void addStateListener(StateListener listener) {
        if (!stateListener.contains(listener)) {
            stateListener.add(listener);
            listener.updateState(mLaststate, mLaststatemsg, mLastStateresid, mLastLevel);
        }
    }

    public static void removeStateListener(StateListener listener) {
        stateListener.remove(listener);
    }

    public static void addLogListener(LogListener listener) {
        logListener.add(listener);
    }

    public static void removeLogListener(LogListener listener) {
        logListener.remove(listener);
    }

    public static void addByteCountListener(ByteCountListener listener) {
        byteCountListener.add(listener);
    }

    public static void removeByteCountListener(ByteCountListener listener) {
        byteCountListener.remove(listener);
    }

    public static void setLocation(LocationObject location) {
        locationObject = location;
    }

    public static LocationObject getLocationObject() {
        return locationObject;
    }

    /**
     * The server of the running connection, as UserManager last recorded it; null while no VPN is
     * active.
     */
    public static LocationObject.LocationDetail getCurrentVPNConnected(Context context) {
        if (!isVPNActive()) {
            return null;
        }
        UserManager user = VPNApplication.getInstance().getUserManager();
        if (user.getLastConnectedLocation().isEmpty()) {
            return null;
        }
        return new LocationObject.LocationDetail(user.getLastConnectedLocation(), user.getLastVpnConnectedCountryLong());
    }
}
