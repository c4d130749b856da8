package vn.talrolor.vpnpro.database;

/**
 * The share check answer: {"error":0}.
 */
public class CheckShareObject {
    private int error;

    public int getError() {
        return error;
    }
}
