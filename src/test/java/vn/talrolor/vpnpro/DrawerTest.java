/*
 * Tests the drawer and toolbar entry points of the main screen against the backend: login and
 * logout, the VIP plan lists and a confirmed purchase, VIP display, sharing credit, outside links,
 * feedback, settings, FAQ, ads and leaving the app. Screens are reached by clicking ids on the top
 * activity. External intents are answered or inspected on the host, and list screens are driven
 * through the helpers below.
 */
package vn.talrolor.vpnpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import vn.talrolor.vpnpro.payment.Payment;
import vn.talrolor.vpnpro.payment.PaymentActivity;
import vn.talrolor.vpnpro.setting.FAQActivity;
import vn.talrolor.vpnpro.setting.SettingsActivity;
import vn.talrolor.vpnpro.util.FANHelper;

public class DrawerTest extends AppCase {
    private String[] plans(Activity payment) {
        ListView list = (ListView) payment.findViewById(R.id.payment_plans);
        // Reads the adapter's items rather than the row views, so titles that are off screen are
        // included.
        String[] titles = new String[list.getAdapter().getCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = list.getAdapter().getItem(i).toString();
        }
        return titles;
    }

    /** Taps a row of the hosted preference screen's list. */
    private void tapPreference(int position) {
        ListView list = (ListView) host.top().findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        host.step();
    }

    /** Drawer rows are laid out even while the drawer is closed. */
    private boolean visible(int id) {
        // Checks the view's own visibility flag rather than isShown, which a row in a closed
        // drawer could fail.
        return host.top().findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void loginShowsTheAccountInTheDrawerAndLogoutHidesIt() {
        startMain();
        click(R.id.drawer_login_button);
        // The sign-in result carries a token, display name and e-mail as extras. The drawer is
        // then expected to show that e-mail and hide the login button.
        host.answer(host.external("com.google.android.gms.auth.GOOGLE_SIGN_IN"), Activity.RESULT_OK, new Intent()
                .putExtra("idToken", "drawer-" + uuid()).putExtra("displayName", "Hoa").putExtra("email", "hoa@example.com"));
        host.settle(() -> visible(R.id.drawer_user_layout));
        assertEquals("hoa@example.com", text(R.id.drawer_user_email));
        assertFalse(visible(R.id.drawer_login_button));

        click(R.id.drawer_logout);
        host.settle(() -> !visible(R.id.drawer_user_layout) && visible(R.id.drawer_login_button));
        assertFalse(user().isLogin());
    }

    @Test
    public void buyVipOffersThePlansAndBillingHereAnswersUnpaid() {
        startMain();
        click(R.id.main_vpn_buy_vip);
        PaymentActivity payment = waitFor(PaymentActivity.class);
        assertEquals("1 month", plans(payment)[0]);

        ListView list = (ListView) payment.findViewById(R.id.payment_plans);
        // The host has no billing service, so the tap stops at the unavailable message instead of
        // starting a purchase.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(host.app.getString(R.string.payment_billing_unavailable), text(R.id.payment_message));
    }

    @Test
    public void saleAndExpiringVipUsersAreOfferedTheirOwnPlans() {
        // PaymentActivity checks sale before VIP type, so the first title carries the 40 percent.
        backend.setSale(uuid(), 40);
        startMain();
        click(R.id.drawer_buy_vip);
        assertEquals("1 month (40% off)", plans(waitFor(PaymentActivity.class))[0]);

        // Closing the host ends the first run; the second start reads the changed account from the
        // backend.
        host.close();
        backend.setSale(uuid(), 0);
        // isvip 1 with an expiry three days ahead (3 × 24 × 3600 × 1000 ms) is expected to count
        // as an expiring VIP and get the renew plans.
        backend.setVip(uuid(), 1, System.currentTimeMillis() + 3 * 24 * 3600 * 1000L);
        startMain();
        click(R.id.main_upgrade_vip);
        assertEquals("Renew for 1 month", plans(waitFor(PaymentActivity.class))[0]);
    }

    @Test
    public void completedPurchaseIsConfirmedByTheBackendAndMainShowsVip() {
        startMain();
        click(R.id.buy_vip_toolbar);
        PaymentActivity payment = waitFor(PaymentActivity.class);
        // Calls the billing callback directly with purchase JSON holding the SKU and a token,
        // bypassing the store. PaymentActivity then confirms with the backend and finishes.
        payment.onProductPurchased(Payment.SKU_CONSUME_1MONTH, new TransactionDetails(new PurchaseInfo(
                "{\"productId\":\"" + Payment.SKU_CONSUME_1MONTH + "\",\"purchaseToken\":\"token-1\"}", "signature")));
        waitFor(MainActivity.class);

        assertEquals(1, backend.getAccount(uuid()).isvip);
        assertTrue(shown(R.id.main_uservip_detail));
        assertFalse(shown(R.id.main_userfree_detail));
        assertEquals("VIP: 30 days left", text(R.id.main_upgrade_vip));
    }

    @Test
    public void vipViewShowsTheSubscriptionHidesAdsAndTheSaleBadgeShows() {
        // isvip 2 with one day left is expected to show the subscription text instead of a day
        // count, and sale 20 the 20 percent badge.
        backend.setVip(uuid(), 2, System.currentTimeMillis() + 24 * 3600 * 1000L);
        backend.setSale(uuid(), 20);
        startMain();

        assertEquals(host.app.getString(R.string.vip_user_detail_subscription), text(R.id.main_upgrade_vip));
        assertFalse(shown(R.id.adsLayout));
        assertEquals(R.drawable.ic_saleoff_20, shadowOf(((ImageView) host.top().findViewById(R.id.item_sale_off)).getDrawable()).getCreatedFromResId());
        assertTrue(shown(R.id.item_sale_off));
    }

    @Test
    public void sharingForMoreStorageIsCreditedByTheBackend() {
        startMain();
        click(R.id.drawer_get_more_storage);
        host.answer(host.external(Intent.ACTION_SEND), Activity.RESULT_OK, null);
        // Passes once the backend's free traffic reaches 600 × 1024 × 1024 after the share is
        // answered.
        host.settle(() -> backend.getAccount(uuid()).totalFreeTraffic == 600L * 1024 * 1024);
    }

    @Test
    public void rateLikeInviteAndDiagnosisRows() {
        startMain();
        click(R.id.drawer_rate_us);
        click(R.id.drawer_like_us);
        click(R.id.drawer_invite_friend);
        click(R.id.drawer_diagnosis);

        // External intents are recorded in order: index 0 comes from the rate row and index 1 from
        // the like row.
        assertEquals("market://details?id=vn.talrolor.vpnpro", host.external.get(0).intent.getDataString());
        assertEquals("https://www.facebook.com/examplepage/", host.external.get(1).intent.getDataString());
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void feedbackRefusesAnEmptyMessageAndPostsTheRest() {
        startMain();
        click(R.id.drawer_improve);
        EditText message = (EditText) dialog().findViewById(R.id.feedback_message);
        dialog().findViewById(R.id.feedback_send).performClick();
        assertEquals(host.app.getString(R.string.feedback_empty), message.getError().toString());

        // The message holds & and =, which have to reach the backend unchanged.
        message.setText("Fast & good = 5 stars");
        dialog().findViewById(R.id.feedback_send).performClick();
        // The dialog closes only on an answer with error 0, so its disappearance marks a
        // successful post.
        host.settle(() -> dialog() == null);
        assertEquals(1, backend.getFeedback().size());
        assertEquals("Fast & good = 5 stars", backend.getFeedback().get(0).message);
        assertEquals(host.app.getString(R.string.feedback_thanks), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsShowAboutAndTheSwitchesStartOrCancelTheIdleCountdown() {
        startMain();
        click(R.id.drawer_setting);
        waitFor(SettingsActivity.class);
        tapPreference(0);
        // Row 0 is About, and its dialog has to contain the version name.
        assertTrue(dialogMessage().contains("1.0.4.220418"));
        dialog().dismiss();

        AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        // Row 1 toggles notification_idle, which reads as true by default here, so the first tap
        // turns it off.
        tapPreference(1);
        assertFalse(prefs().getBoolean("notification_idle", true));
        tapPreference(1);
        // Turning the switch back on schedules an alarm, and turning it off again cancels it, so
        // the countdown follows the switch.
        host.settle(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        tapPreference(1);
        host.settle(() -> shadowOf(alarms).peekNextScheduledAlarm() == null);

        tapPreference(2);
        // Row 2 turns on connect_when_boot_completed, which reads as false by default.
        assertTrue(prefs().getBoolean("connect_when_boot_completed", false));
    }

    @Test
    public void faqListsFifteenQuestionsAndATapShowsTheAnswer() {
        startMain();
        click(R.id.drawer_faq);
        waitFor(FAQActivity.class);
        // The FAQ screen is a list of fifteen rows, and row 0's answer is the what-is-VPN detail.
        assertEquals(15, ((ListView) host.top().findViewById(android.R.id.list)).getAdapter().getCount());

        tapPreference(0);
        assertEquals(host.app.getString(R.string.faq_what_is_vpn_detail), dialogMessage());
    }

    @Test
    public void adsFailQuietlyAndBackLeavesTheApp() {
        MainActivity main = startMain();
        // One extra step lets ad loading fail before both ad areas are checked as hidden.
        host.step();
        assertFalse(shown(R.id.adsLayout));
        assertFalse(shown(R.id.native_ad_container));
        // A fresh helper, with no ad loaded, reports that it showed nothing.
        assertFalse(new FANHelper(main, "placement", null).showAd());

        // Back on the main screen finishes the activity instead of moving to another screen.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
