/*
 * Shows the first-run tutorial inside LoadingActivity: eight swipeable pages with a dot indicator
 * and two buttons. The free-user button continues the splash flow through loading(). The login
 * button starts sign-in through the activity's UserHelper, and LoadingActivity's login callbacks
 * then call loading().
 */
package vn.talrolor.vpnpro.loading;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.relex.circleindicator.CircleIndicator;

import vn.talrolor.vpnpro.AppTracker;
import vn.talrolor.vpnpro.R;

public class TutorialFragment extends Fragment implements View.OnClickListener {
    LoadingActivity activity;

    View freeuser;
    View loginButton;
    ViewPager viewPager;
    CircleIndicator indicator;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The cast ties this fragment to LoadingActivity; hosted by any other activity, it throws
        // ClassCastException.
        activity = ((LoadingActivity) getActivity());
        View view = inflater.inflate(R.layout.layout_turotial, container, false);
        freeuser = view.findViewById(R.id.tutorial_button_freeuser);
        loginButton = view.findViewById(R.id.tutorial_button_login);
        freeuser.setOnClickListener(this);
        loginButton.setOnClickListener(this);

        viewPager = (ViewPager) view.findViewById(R.id.tutorial_viewpager);
        // Uses the child fragment manager because the page fragments live inside this fragment,
        // not directly in the activity.
        viewPager.setAdapter(new SlideFragmentAdapter(getChildFragmentManager()));

        indicator = (CircleIndicator) view.findViewById(R.id.tutorial_pager_indicator);
        indicator.setViewPager(viewPager);

        return view;
    }

    @Override
    public void onClick(View v) {
        // Both buttons hand control back to LoadingActivity. Neither removes this fragment; it
        // stays until loading() replaces the content with LoadingFragment.
        switch (v.getId()) {
            case R.id.tutorial_button_freeuser:
                AppTracker.trackerButton(activity, "tutorial_free_user");
                activity.loading();
                break;
            case R.id.tutorial_button_login:
                AppTracker.trackerButton(activity, "login_tutorial");
                activity.getUserHelper().signIn();
                break;
        }
    }


    /**
     * Builds each page from three parallel arrays indexed by position. TOTAL_PAGE must equal their
     * length of 8: a larger count would make getItem index past the arrays, and a smaller one
     * would hide the last pages.
     */
    public class SlideFragmentAdapter extends FragmentPagerAdapter {
        private static final int TOTAL_PAGE = 8;

        private final int[] ICON = {
                R.drawable.tutorial_icon_free,
                R.drawable.tutorial_icon_entertainment,
                R.drawable.tutorial_icon_privacy,
                R.drawable.tutorial_icon_restricted_site,
                R.drawable.tutorial_icon_download,
                R.drawable.tutorial_icon_incornitor,
                R.drawable.tutorial_icon_retricted_site_work,
                R.drawable.tutorial_icon_multi_device
        };

        private final int[] TITLE = {
                R.string.tutorial_1_title_free,
                R.string.tutorial_2_title_entertainment,
                R.string.tutorial_3_title_anonymity,
                R.string.tutorial_4_title_restricted,
                R.string.tutorial_5_title_restricted,
                R.string.tutorial_6_title_incornitor,
                R.string.tutorial_7_title_restricted,
                R.string.tutorial_8_title_multi_device
        };

        private final int[] DESCRIPTION = {
                R.string.tutorial_1_description_free,
                R.string.tutorial_2_description_entertainment,
                R.string.tutorial_3_description_anonymity,
                R.string.tutorial_4_description_restricted,
                R.string.tutorial_5_description_restricted,
                R.string.tutorial_6_description_incornitor,
                R.string.tutorial_7_description_restricted,
                R.string.tutorial_8_description_multi_device
        };

        public SlideFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Example: position 2 gives the privacy icon with the anonymity title and description.
            return TutorialPageFragment.newInstance(ICON[position], TITLE[position], DESCRIPTION[position]);
        }

        @Override
        public int getCount() {
            return TOTAL_PAGE;
        }
    }
}
