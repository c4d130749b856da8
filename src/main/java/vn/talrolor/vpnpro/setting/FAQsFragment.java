/*
 * Shows a list of FAQ entries from an XML preference resource and, when one is tapped, passes its
 * title and a matching detail string to the host activity. onCreate loads the resource and
 * registers this fragment as the click listener on fifteen entries, looked up by key.
 * onPreferenceClick maps the tapped entry's key to a detail string resource and hands both texts
 * to FAQActivity.showDetail. The keys in onCreate, the switch cases and the XML resource must stay
 * in step; a key missing from the XML makes onCreate throw.
 */
package vn.talrolor.vpnpro.setting;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import vn.talrolor.vpnpro.R;

public class FAQsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
    public FAQsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The resource has to be loaded before the lookups below, since findPreference only finds
        // entries that are already in the hierarchy; a null result would throw on
        // setOnPreferenceClickListener.
        addPreferencesFromResource(R.xml.app_faqs);

        // Each key registered here needs a case in onPreferenceClick, or a tap on that entry sends
        // a null detail.
        findPreference("faq_what_is_vpn").setOnPreferenceClickListener(this);
        findPreference("faq_how_does_it_work").setOnPreferenceClickListener(this);
        findPreference("faq_how_do_i_use_vpn_pro").setOnPreferenceClickListener(this);
        findPreference("faq_does_vpn_pro_protect_my_persional_information").setOnPreferenceClickListener(this);
        findPreference("faq_where_can_i_browse_from").setOnPreferenceClickListener(this);
        findPreference("faq_why_is_my_city_not_in_the_list_of_location").setOnPreferenceClickListener(this);
        findPreference("faq_the_app_shows_me_in_the_wrong_location").setOnPreferenceClickListener(this);
        findPreference("faq_do_i_need_an_internet_connection_to_use_VPN_Pro").setOnPreferenceClickListener(this);
        findPreference("faq_will_bandwidth_i_use_when").setOnPreferenceClickListener(this);
        findPreference("faq_how_much_data_is_included_in_the_free").setOnPreferenceClickListener(this);
        findPreference("faq_i_used_the_500").setOnPreferenceClickListener(this);
        findPreference("faq_why_do_the_VPN_Pro_app_need_permission_to_access").setOnPreferenceClickListener(this);
        findPreference("faq_why_does_VPN_Pro_need_permission_to_access_my_location").setOnPreferenceClickListener(this);
        findPreference("faq_how_do_i_become_a_premium_user").setOnPreferenceClickListener(this);
        findPreference("faq_can_i_use_the_same_account_on_other_devices").setOnPreferenceClickListener(this);
    }


    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The title comes from the tapped entry itself, so the detail screen heading matches the
        // list row without a second string lookup.
        String title = preference.getTitle().toString();
        // Stays null for any key without a case below, and is passed on unchanged in that case.
        String detail = null;
        // Only entries registered in onCreate reach this listener, and each was found by key, so
        // the key is not null here; a null String in a switch would throw a NullPointerException.
        switch (preference.getKey()) {
            case "faq_what_is_vpn":
                detail = getString(R.string.faq_what_is_vpn_detail);
                break;
            case "faq_how_does_it_work":
                detail = getString(R.string.faq_how_does_it_work_detail);
                break;
            case "faq_how_do_i_use_vpn_pro":
                detail = getString(R.string.faq_how_do_i_use_vpn_pro_detail);
                break;
            case "faq_does_vpn_pro_protect_my_persional_information":
                detail = getString(R.string.faq_does_vpn_pro_protect_my_persional_information_detail);
                break;
            case "faq_where_can_i_browse_from":
                detail = getString(R.string.faq_where_can_i_browse_from_detail);
                break;
            case "faq_why_is_my_city_not_in_the_list_of_location":
                detail = getString(R.string.faq_why_is_my_city_not_in_the_list_of_location_detail);
                break;
            case "faq_the_app_shows_me_in_the_wrong_location":
                detail = getString(R.string.faq_the_app_shows_me_in_the_wrong_location_detail);
                break;
            case "faq_do_i_need_an_internet_connection_to_use_VPN_Pro":
                detail = getString(R.string.faq_do_i_need_an_internet_connection_to_use_VPN_Pro_detail);
                break;
            case "faq_will_bandwidth_i_use_when":
                detail = getString(R.string.faq_will_bandwidth_i_use_when_detail);
                break;
            case "faq_how_much_data_is_included_in_the_free":
                detail = getString(R.string.faq_how_much_data_is_included_in_the_free_detail);
                break;
            case "faq_i_used_the_500":
                detail = getString(R.string.faq_i_used_the_500_detail);
                break;
            case "faq_why_do_the_VPN_Pro_app_need_permission_to_access":
                detail = getString(R.string.faq_why_do_the_VPN_Pro_app_need_permission_to_access_detail);
                break;
            case "faq_why_does_VPN_Pro_need_permission_to_access_my_location":
                detail = getString(R.string.faq_why_does_VPN_Pro_need_permission_to_access_my_location_detail);
                break;
            case "faq_how_do_i_become_a_premium_user":
                detail = getString(R.string.faq_how_do_i_become_a_premium_user_detail);
                break;
            case "faq_can_i_use_the_same_account_on_other_devices":
                detail = getString(R.string.faq_can_i_use_the_same_account_on_other_devices_detail);
                break;
        }

        ((FAQActivity) getActivity()).showDetail(title, detail);
        // Returning false leaves the click unhandled for the framework, so an entry that also
        // defines an intent would still launch it after the detail is shown.
        return false;
    }
}
