/*
 * Sends the parameters of a RequestLink as an encrypted form POST to its root URL. Setup, progress
 * dialog and the cache-first option work as in the GET helper. Unlike that helper, every listener
 * call is null-checked, so a request may be fired without a listener, and refreshRequest forces
 * the network path.
 */
package vn.talrolor.vpnpro.request;

import android.app.ProgressDialog;
import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import de.blinkt.openvpn.core.VPNApplication;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONObject;

import vn.talrolor.vpnpro.AppTracker;

public class RequestStringPost {
    private Context context;
    private String message;
    private ProgressDialog progressDialog;
    private RequestListener requestListener;
    private String tag;
    private RequestLink requestLink;
    private boolean requestCache;
    private int timeout = -1;
    private boolean isShowProgressDialog = false;
    private boolean isCancelable = false;

    public static final RequestStringPost newRequest(RequestLink request, boolean requestInCache,
                                                     String mTag, RequestListener mRequestListener){
        RequestStringPost stringPost = new RequestStringPost();
        stringPost.setRequestLink(request);
        stringPost.setRequestCache(requestInCache);
        stringPost.setTag(mTag);
        stringPost.setRequestListener(mRequestListener);
        return stringPost;
    }

    public RequestStringPost timeout(int millisecond){
        timeout = millisecond;
        return this;
    }

    public RequestStringPost progressDialog(Context context, String message, boolean isCancelable){
        this.context = context;
        isShowProgressDialog = true;
        this.isCancelable = isCancelable;
        this.message = message;
        return this;
    }

    public void request(){
        if(requestCache){
            requestInCache();
        }else{
            requestNotInCache();
        }
    }

    /**
     * Skips the cache lookup even when requestCache is set.
     */
    public void refreshRequest(){
        requestNotInCache();
    }

    protected void requestInCache(){
        RequestQueue queue = VPNApplication.getInstance().getRequestQueue();
        Cache mCache = queue.getCache();
        // The key is the numeric POST method constant, a hyphen and the root URL, so it does not
        // depend on the parameters sent.
        Cache.Entry entry = mCache.get(Request.Method.POST + "-" + requestLink.getRoot());
        mCache.get(tag);
        // On a hit the listener gets requestSuccess synchronously; requestStart is not called and
        // no dialog is shown.
        if (entry != null) {
            try {
                String result = new String(entry.data, "UTF-8");
                if(requestListener != null){
                    requestListener.requestSuccess(tag, result);
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            requestNotInCache();
        }
    }

    protected void requestNotInCache(){
        RequestQueue queue = VPNApplication.getInstance().getRequestQueue();

        // The flag is set only by progressDialog(), which also stores the context the dialog is
        // built with.
        if(isShowProgressDialog) {
            progressDialog =  new ProgressDialog(context);
            progressDialog.setCancelable(isCancelable);
            progressDialog.setMessage(message);
        }
        // Encrypts in place before the request is built; if the link is already encrypted it is
        // left as is, so refreshRequest resends the same data value.
        requestLink.buildEncrypt();
        // Only for logging; the body actually sent comes from getParams below.
        JSONObject json = new JSONObject(requestLink.getParams());
        AppTracker.log(this, json.toString());

        StringRequest stringRequest = new StringRequest(Request.Method.POST, requestLink.getRoot(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        if(progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        if(requestListener != null){
                            requestListener.requestSuccess(tag, response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if(progressDialog != null) {
                    progressDialog.dismiss();
                }

                if(requestListener != null){
                    requestListener.requestFail(tag, error);
                }
            }

        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley form-encodes this map as the request body; after buildEncrypt it holds
                // just the data entry.
                return requestLink.getParams();
            }
        };

        if(timeout > 0){
            // Each attempt waits timeout ms, with one retry allowed and a backoff multiplier of
            // 1.0; zero or less keeps Volley's default.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeout, 1, 1.0f));
        }

        queue.add(stringRequest);
        if(requestListener != null){
            // Called after the request is queued and before the dialog is shown.
            requestListener.requestStart(tag);
        }

        if(progressDialog != null) {
            progressDialog.show();
        }
    }

    public RequestListener getRequestListener() {
        return requestListener;
    }

    public void setRequestListener(RequestListener requestListener) {
        this.requestListener = requestListener;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public boolean isRequestCache() {
        return requestCache;
    }

    public void setRequestCache(boolean requestCache) {
        this.requestCache = requestCache;
    }

    public void setRequestLink(RequestLink requestLink){
        this.requestLink = requestLink;
    }

    public RequestLink getRequestLink(){
        return requestLink;
    }
}
