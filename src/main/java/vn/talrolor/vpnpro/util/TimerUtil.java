/*
 * Measures elapsed wall-clock time in milliseconds, adds each paused segment to a running total,
 * and computes whole days left until an expiry time.
 */
package vn.talrolor.vpnpro.util;

public class TimerUtil {
    private long lastCheckTime;
    private long sumTime = 0;

    public void startCheck() {
        lastCheckTime = System.currentTimeMillis();
    }

    public void pauseCheck() {
        sumTime += stopCheck();
        lastCheckTime = 0;
    }

    public void resumeCheck() {
        startCheck();
    }

    /**
     * Returns the milliseconds since the last startCheck or resumeCheck without changing any
     * state.
     */
    public long stopCheck() {
        return System.currentTimeMillis() - lastCheckTime;
    }

    public long totalTime() {
        return sumTime;
    }

    /**
     * Rounds partial days up: an expiry 36 hours ahead gives 1.5, so 2; one 36 hours past gives
     * -1.5, so -1.
     */
    public static final int daysLeft(long expireTime) {
        return (int) Math.ceil((expireTime - System.currentTimeMillis()) / (1000 * 3600 * 24f));
    }
}
