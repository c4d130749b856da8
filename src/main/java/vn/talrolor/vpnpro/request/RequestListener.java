/*
 * Callbacks for a request's lifecycle; the tag given to the request is passed back with each one.
 */
package vn.talrolor.vpnpro.request;

import com.android.volley.VolleyError;

public interface RequestListener {

    public void requestStart(String tag);
    public void requestSuccess(String tag, String result);
    public void requestFail(String tag, VolleyError exception);
}
