/*
 * Lists three VIP plans, buys the tapped one through the billing library, then has the server
 * confirm the purchase. onCreate puts the SKU set and the matching titles in the same order, so a
 * list position indexes both. onItemClick starts a subscription or a purchase. The billing library
 * then calls onProductPurchased, which sends uuid, login key, SKU and token in an encrypted GET
 * and stores the returned detail. onActivityResult has to pass results on to the billing
 * processor, and onDestroy releases it.
 */
package vn.talrolor.vpnpro.payment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.gson.Gson;

import de.blinkt.openvpn.core.VPNApplication;

import vn.talrolor.vpnpro.AppTracker;
import vn.talrolor.vpnpro.R;
import vn.talrolor.vpnpro.database.UserObject;
import vn.talrolor.vpnpro.request.Links;
import vn.talrolor.vpnpro.request.RequestLink;
import vn.talrolor.vpnpro.request.RequestListener;
import vn.talrolor.vpnpro.request.RequestStringGet;
import vn.talrolor.vpnpro.user.UserManager;

/**
 * VIP plans bought through Play billing. A user on sale (20 or 40) is offered the sale-off plans,
 * a VIP with an expiry the renew plans, everybody else the normal ones. A purchase is confirmed by
 * the server, and the user detail it returns is stored unsynced, so the main screen refreshes on
 * resume.
 */
public class PaymentActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler, AdapterView.OnItemClickListener {
    private static final String LICENSE_KEY = "YOUR_BILLING_LICENSE_KEY";

    /**
     * Created at the end of onCreate and released in onDestroy. Both the tap handler and the
     * purchase callback use it.
     */
    private BillingProcessor billingProcessor;
    private TextView message;
    /**
     * Each branch of onCreate sets three SKUs in the same order as the titles shown, so row i buys
     * skus[i].
     */
    private String[] skus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppTracker.trackerScreen(this);
        setContentView(R.layout.activity_payment);
        message = (TextView) findViewById(R.id.payment_message);

        UserManager user = VPNApplication.getInstance().getUserManager();
        // A missing user detail counts as no sale, so the sale branch is skipped.
        int sale = user.getUserDetail() == null ? 0 : user.getUserDetail().getSale();
        String[] titles;
        // Sale is checked before VIP type, so a VIP with sale 40 still sees the sale-off plans.
        // The percentage goes into each title; the tests expect "1 month (40% off)".
        if (sale == 20 || sale == 40) {
            skus = new String[]{Payment.SKU_CONSUME_1MONTH_SALEOFF, Payment.SKU_CONSUME_3MONTH_SALEOFF, Payment.SKU_SUBSCRIBE_MONTHLY_SALEOFF};
            titles = new String[]{getString(R.string.payment_plan_sale, getString(R.string.payment_plan_1_month), sale),
                    getString(R.string.payment_plan_sale, getString(R.string.payment_plan_3_month), sale),
                    getString(R.string.payment_plan_sale, getString(R.string.payment_plan_monthly), sale)};
        } else if (user.getVipType() == UserManager.USER_VIP_EXPIRE) {
            skus = new String[]{Payment.SKU_CONSUME_1MONTH_RENEW, Payment.SKU_CONSUME_3MONTH_RENEW, Payment.SKU_SUBSCRIBE_MONTHLY};
            titles = new String[]{getString(R.string.payment_plan_renew_1_month), getString(R.string.payment_plan_renew_3_month),
                    getString(R.string.payment_plan_monthly)};
        } else {
            skus = new String[]{Payment.SKU_CONSUME_1MONTH, Payment.SKU_CONSUME_3MONTH, Payment.SKU_SUBSCRIBE_MONTHLY};
            titles = new String[]{getString(R.string.payment_plan_1_month), getString(R.string.payment_plan_3_month),
                    getString(R.string.payment_plan_monthly)};
        }

        ListView plans = (ListView) findViewById(R.id.payment_plans);
        plans.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        plans.setOnItemClickListener(this);

        // The processor is built after the list. A tap that comes before it initialises finds
        // isInitialized false and shows the unavailable message.
        billingProcessor = new BillingProcessor(this, LICENSE_KEY, this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppTracker.trackerButton(this, "buy_" + skus[position]);
        // Without the Play Store there is no billing service, and nothing can be bought.
        if (!BillingProcessor.isIabServiceAvailable(this) || !billingProcessor.isInitialized()) {
            message.setText(R.string.payment_billing_unavailable);
            return;
        }
        // Only the two monthly SKUs, normal and sale-off, are subscriptions; the one-month,
        // three-month and renew SKUs go through purchase.
        if (isSubscription(skus[position])) {
            billingProcessor.subscribe(this, skus[position]);
        } else {
            billingProcessor.purchase(this, skus[position]);
        }
    }

    /**
     * Billing reports a verified purchase here; the server records it and answers with the new
     * user detail.
     */
    @Override
    public void onProductPurchased(final String productId, TransactionDetails details) {
        UserManager user = VPNApplication.getInstance().getUserManager();
        RequestLink request = new RequestLink(Links.domain);
        request.put("uuid", VPNApplication.getUUID());
        request.put("loginkeys", user.getClientUserId());
        request.put("sku", productId);
        request.put("token", details.purchaseInfo.purchaseData.purchaseToken);
        // The parameters go through buildEncrypt rather than onto the URL as they are. The
        // callback uses productId, which is why the parameter is final.
        RequestStringGet.newRequest(request.buildEncrypt(), false, "purchase", new RequestListener() {
            @Override
            public void requestStart(String tag) {

            }

            @Override
            public void requestSuccess(String tag, String result) {
                try {
                    UserObject object = new Gson().fromJson(result, UserObject.class);
                    // A non-zero error shows the server's own message and leaves the activity
                    // open, with the purchase not consumed.
                    if (object.getError() != 0) {
                        showMessage(object.getMessage());
                        return;
                    }
                    // A missing list or entry throws here and is caught below, so the purchase is
                    // then neither consumed nor reported as a success.
                    VPNApplication.getInstance().getUserManager().setUserDetail(object.getData().get(0).getData().get(0), true);
                    // One-time plans are consumed so they can be bought again.
                    if (!isSubscription(productId)) {
                        billingProcessor.consumePurchase(productId);
                    }
                    Toast.makeText(PaymentActivity.this, R.string.payment_success, Toast.LENGTH_SHORT).show();
                    // Finishing returns to the main screen, which the purchase test waits for
                    // before it checks the VIP state.
                    finish();
                } catch (Exception e) {
                    AppTracker.error(PaymentActivity.this, e);
                    // Any parsing failure, including a body that is not JSON, ends in the generic
                    // error dialog.
                    showMessage(getString(R.string.unknown_error));
                }
            }

            @Override
            public void requestFail(String tag, VolleyError error) {
                showMessage(getString(R.string.user_request_fail));
            }
        }).request();
    }

    private static boolean isSubscription(String sku) {
        return sku.equals(Payment.SKU_SUBSCRIBE_MONTHLY) || sku.equals(Payment.SKU_SUBSCRIBE_MONTHLY_SALEOFF);
    }

    private void showMessage(String text) {
        new AlertDialog.Builder(this, R.style.AppTheme_Dialog)
                .setMessage(text)
                .setPositiveButton(R.string.button_ok, null)
                .show();
    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        // Any billing error turns the message line into the unavailable notice; the code itself is
        // only logged.
        AppTracker.log(this, "Billing error : " + errorCode);
        message.setText(R.string.payment_billing_unavailable);
    }

    @Override
    public void onBillingInitialized() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // handleActivityResult returns false for results that are not billing results, and those
        // go on to the default handler.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // The null check covers onCreate failing before the processor was built.
        if (billingProcessor != null) {
            billingProcessor.release();
        }
        super.onDestroy();
    }
}
