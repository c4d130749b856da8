/*
 * URL-encodes text as UTF-8 for use in a query; on an exception it logs the stack trace and
 * returns null.
 */
package vn.talrolor.vpnpro.request;

import android.util.Log;

import java.net.URLEncoder;

import vn.talrolor.vpnpro.AppTracker;

public class RequestHelper {

    public static String parse(String plantext){
        String parse = null;
        try {
            parse = URLEncoder.encode(plantext, "UTF-8");
        }catch(Exception e){
            AppTracker.error("Parse URI", Log.getStackTraceString(e));
        }
        return parse;
    }


}
