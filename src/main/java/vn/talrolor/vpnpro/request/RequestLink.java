/*
 * Collects query parameters for a root URL and turns them into either a plain query string or a
 * single encrypted data parameter. Callers put pairs, then call build for a GET URL or
 * buildEncrypt before sending. buildEncrypt replaces the map in place, so getParams and any later
 * build see only the encrypted form.
 */
package vn.talrolor.vpnpro.request;

import android.content.Context;

import de.blinkt.openvpn.core.VPNApplication;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import vn.talrolor.vpnpro.AppTracker;
import vn.talrolor.vpnpro.crypto.AESCrypt;

public class RequestLink {
    private String root;
    private HashMap<String, String> params;
    /**
     * Once true, later buildEncrypt calls return without re-encrypting; clear does not reset it.
     */
    private boolean isEncrypted = false;

    public RequestLink(String linkRoot){
        root = linkRoot;
        params = new HashMap<>();
    }

    public void clear(){
        params.clear();
    }

    public String getRoot() {
        return root;
    }

    /**
     * A duplicate key overwrites the earlier value; returns this so calls can be chained.
     */
    public RequestLink put(String key, String value){
        params.put(key, value);
        return this;
    }

    public String getParams(String key){
        return params.get(key);
    }

    public String build(){

        if(root == null){
            throw new NullPointerException("Root link cannot be Null");
        }

        AppTracker.log(this, buildParams());
        // No separator is inserted, so root must already end with "?" as Links.domain does; keys
        // and values are not URL-encoded.
        return  root + buildParams();
    }

    public RequestLink buildEncrypt(){
        if(!isEncrypted) {

            if (root == null) {
                throw new NullPointerException("Root link cannot be Null");
            }
            Context context = VPNApplication.getInstance().getApplicationContext();

            // The source entry is added before joining, so it ends up inside the encrypted text,
            // not beside it.
            addsource(context);
            String plainParams = buildParams();

            AppTracker.log(this, "Params before encrypt : " + plainParams);

            params.clear();
            // After the clear the map holds only this data entry until more keys are put.
            params.put("data", AESCrypt.encrypt(context, plainParams));
            isEncrypted = true;
        }
        return this;
    }

    /**
     * Joins pairs as key=value with "&" in HashMap order, which is unspecified. Example: {a=1,
     * b=2} gives "&a=1&b=2", trimmed to "a=1&b=2"; an empty map gives "".
     */
    private String buildParams(){
        String members = "";
        String member;
        String value;
        for(Map.Entry<String, String> objectEntry : params.entrySet()){
            member = objectEntry.getKey();
            value = objectEntry.getValue();
            members = members + "&" + member + "=" + value;
        }
        // drop the leading "&"
        return members.isEmpty() ? members : members.substring(1);
    }

    private void addsource(Context context){
        params.put("source", context.getPackageName());
    }

    /**
     * Same UTF-8 URL encoding as RequestHelper.parse; returns null and prints the trace on an
     * exception.
     */
    public static String parse(String plantext){
        String parse = null;
        try {
            parse = URLEncoder.encode(plantext, "UTF-8");
        }catch(Exception e){
            e.printStackTrace();
        }
        return parse;
    }

    /**
     * Returns the live map, not a copy; RequestStringPost hands it to Volley as the POST body.
     */
    public Map<String, String> getParams(){
        return params;
    }
}
