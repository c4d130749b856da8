/*
 * When Firebase issues a new registration token, logs it and sends it to the backend's user-data
 * endpoint together with the device UUID as one encrypted GET request. The reply or error is only
 * written to the app log.
 */
package vn.talrolor.vpnpro.message;

import com.android.volley.VolleyError;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import de.blinkt.openvpn.core.VPNApplication;

import vn.talrolor.vpnpro.AppTracker;
import vn.talrolor.vpnpro.request.Links;
import vn.talrolor.vpnpro.request.RequestLink;
import vn.talrolor.vpnpro.request.RequestListener;
import vn.talrolor.vpnpro.request.RequestStringGet;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        //Get hold of the registration token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        //Log the token
        AppTracker.log(this, "Refreshed token: " + refreshedToken);


        // The token is forwarded as returned, even if null; nothing here retries the upload if it
        // fails.
        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String refreshedToken){
        RequestLink request = new RequestLink(Links.domain);
        request.put("uuid", VPNApplication.getUUID());
        request.put("notifykeys", refreshedToken);
        // buildEncrypt adds the package name as source and folds uuid, notifykeys and source into
        // one encrypted data parameter. newRequest then appends that parameter to the domain URL.
        // With the cache flag false the request always goes to the network.
        RequestStringGet.newRequest(request.buildEncrypt(), false, "update_token", new RequestListener() {
            @Override
            public void requestStart(String tag) {

            }

            @Override
            public void requestSuccess(String tag, String result) {
                AppTracker.log(MyFirebaseInstanceIDService.this, "Token sent : " + result);
            }

            @Override
            public void requestFail(String tag, VolleyError exception) {
                AppTracker.error(MyFirebaseInstanceIDService.this, exception);
            }
        }).request();
    }
}
