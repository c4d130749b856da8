/*
 * Product ids for in-app purchases: one- and three-month consumable plans, a monthly subscription,
 * renewal versions of the consumables, and discounted versions. The sale-off subscription id ends
 * in "monthly2" rather than "_saleoff", so code should match on the constant, not on a suffix.
 */
package vn.talrolor.vpnpro.payment;

public class Payment {
    public static final String SKU_CONSUME_1MONTH = "vn.talrolor.vpnpro.consume_1_month";
    public static final String SKU_CONSUME_3MONTH = "vn.talrolor.vpnpro.consume_3_month";
    public static final String SKU_SUBSCRIBE_MONTHLY = "vn.talrolor.vpnpro.subscribe_monthly";
    public static final String SKU_CONSUME_1MONTH_RENEW = "vn.talrolor.vpnpro.consume_1_month_renew";
    public static final String SKU_CONSUME_3MONTH_RENEW = "vn.talrolor.vpnpro.consume_3_month_renew";


    public static final String SKU_CONSUME_1MONTH_SALEOFF = "vn.talrolor.vpnpro.consume_1_month_saleoff";
    public static final String SKU_SUBSCRIBE_MONTHLY_SALEOFF = "vn.talrolor.vpnpro.subscribe_monthly2";
    public static final String SKU_CONSUME_3MONTH_SALEOFF = "vn.talrolor.vpnpro.consume_3_month_saleoff";

}
