/*
 * Builds and sends a GET that expects a JSON object reply, configured fluently and started with
 * request(). It can answer from the shared Volley cache first and can show a progress dialog. It
 * reports start, success and failure to a listener that must be set, because every call to it is
 * made without a null check.
 */
package vn.talrolor.vpnpro.request;

import android.app.ProgressDialog;
import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.blinkt.openvpn.core.VPNApplication;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

import vn.talrolor.vpnpro.AppTracker;

public class RequestStringGet {
    private Context context;
    private String message;
    private RequestListener requestListener;
    private String tag;
    private String link;
    private ProgressDialog progressDialog;
    private boolean requestCache;
    /**
     * -1 keeps Volley's default retry policy; only a positive value set through timeout() replaces
     * it.
     */
    private int timeout = -1;
    private boolean isShowProgressDialog = false;
    private boolean isCancelable = false;

    /**
     * Calls build, so parameters must be set first; after buildEncrypt the URL carries just the
     * encrypted data parameter.
     */
    public static final RequestStringGet newRequest(RequestLink request, boolean requestInCache,
                                                    String mTag, RequestListener mRequestListener){
        return  newRequest(request.build(), requestInCache, mTag, mRequestListener);
    }

    public static final RequestStringGet newRequest(String mLink, boolean requestInCache,
                                                    String mTag, RequestListener mRequestListener){
        RequestStringGet stringGet = new RequestStringGet();
        stringGet.setLink(mLink);
        stringGet.setRequestCache(requestInCache);
        stringGet.setTag(mTag);
        stringGet.setRequestListener(mRequestListener);
        return stringGet;
    }

    public RequestStringGet timeout(int millisecond){
        timeout = millisecond;
        return this;
    }

    /**
     * Only records the settings; the dialog is created in requestNotInCache, and only if context
     * is non-null.
     */
    public RequestStringGet progressDialog(Context context, String message, boolean isCancelable){
        this.context = context;
        isShowProgressDialog = true;
        this.isCancelable = isCancelable;
        this.message = message;
        return this;
    }

    /**
     * Chooses the cache-first or network path from the flag given to newRequest.
     */
    public void request(){
         if(requestCache){
             requestInCache();
         }else{
             requestNotInCache();
         }
    }

    /**
     * Looks up the cached response by the full link. On a hit it calls requestSuccess
     * synchronously with the raw bytes read as UTF-8, skipping requestStart and the dialog; on a
     * miss it falls through to the network path.
     */
    protected void requestInCache(){
        RequestQueue queue = VPNApplication.getInstance().getRequestQueue();
        Cache mCache = queue.getCache();
        Cache.Entry entry = mCache.get(link);
        if (entry != null) {
            try {
                String result = new String(entry.data, "UTF-8");
                requestListener.requestSuccess(tag, result);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            requestNotInCache();
        }
    }

    protected void requestNotInCache(){
        AppTracker.log(this, "Link request : " + link);
        RequestQueue queue = VPNApplication.getInstance().getRequestQueue();
        if(isShowProgressDialog && context != null) {
            progressDialog =  new ProgressDialog(context);
            progressDialog.setCancelable(isCancelable);
            progressDialog.setMessage(message);
        }
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, link,null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Exceptions thrown by the listener are caught and printed here, so they
                        // do not propagate into Volley's response delivery.
                        try {

                            if(progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            // The parsed JSON object is handed back re-serialized as a string, so
                            // callers parse it again.
                            requestListener.requestSuccess(tag, response.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(progressDialog != null) {
                    progressDialog.dismiss();
                }
                requestListener.requestFail(tag, error);
            }
        });

        if(timeout > 0){
            // Each attempt waits timeout ms, with one retry allowed and a backoff multiplier of
            // 1.0.
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(timeout, 1, 1.0f));
        }

        queue.add(jsonRequest);
        // requestStart is called after queueing, and the dialog is shown after it, both on the
        // calling thread.
        requestListener.requestStart(tag);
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

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public boolean isRequestCache() {
        return requestCache;
    }

    public void setRequestCache(boolean requestCache) {
        this.requestCache = requestCache;
    }
}
