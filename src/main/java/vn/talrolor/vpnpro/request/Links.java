/*
 * Backend endpoint URLs; those ending in "?" get a query string appended directly by
 * RequestLink.build.
 */
package vn.talrolor.vpnpro.request;

public class Links {
    /**
     * Mutable statics; the endpoints below are concatenated once at class load, so changing
     * root_domain later does not update them.
     */
    public static String root_domain = "https://backend.example";
    public static String domain = root_domain+ "/vpn/api/userData.htm?";
    public static String domain_check_share = root_domain+ "/vpn/api/checkShare.htm?";
    public static String domain_get_profile = root_domain+ "/vpn/api/getVpn.htm?";
    public static String domain_feedback = "https://feedback.example/download/services/app.htm?";
    public static String domain_list_location = root_domain+ "/vpn/api/listServer.htm";
}
