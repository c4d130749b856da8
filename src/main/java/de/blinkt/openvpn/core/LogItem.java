/*
 * A log message stamped with its creation time and printed as one line of text.
 */
package de.blinkt.openvpn.core;

import java.text.DateFormat;
import java.util.Date;

/**
 * One line of the VPN log.
 */
public class LogItem {
    private final long logtime;
    private final String message;

    public LogItem(String message) {
        // Stamped when the item is built, not when it is printed.
        this.logtime = System.currentTimeMillis();
        this.message = message;
    }

    @Override
    public String toString() {
        return DateFormat.getDateTimeInstance().format(new Date(logtime)) + " " + message;
    }
}
