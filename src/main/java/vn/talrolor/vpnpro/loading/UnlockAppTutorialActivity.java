/*
 * Shows the unlock-app tutorial as five swipeable pages with a dot indicator. Each page is an
 * UnlockAppPageFragment built from the adapter's paired image and description ids.
 */
package vn.talrolor.vpnpro.loading;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import me.relex.circleindicator.CircleIndicator;

import vn.talrolor.vpnpro.R;

public class UnlockAppTutorialActivity extends AppCompatActivity {
    ViewPager viewPager;
    CircleIndicator indicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unlock_app_tutorial);
        viewPager = (ViewPager) findViewById(R.id.tutorial_viewpager);
        // Uses the activity's support fragment manager, since the pages sit directly in this
        // activity.
        viewPager.setAdapter(new SlideFragmentAdapter(getSupportFragmentManager()));




        indicator = (CircleIndicator) findViewById(R.id.tutorial_pager_indicator);
        indicator.setViewPager(viewPager);
    }

    /**
     * RESOURCE_ID and DESCRIPTION_ID are paired by index, and TOTAL_PAGE must stay equal to their
     * length of 5; a larger count would make getItem index past the arrays.
     */
    public class SlideFragmentAdapter extends FragmentPagerAdapter {
        private static final int TOTAL_PAGE = 5;

        private final int[] RESOURCE_ID = {
            R.drawable.unlock_app_1,
            R.drawable.unlock_app_2,
            R.drawable.unlock_app_3,
            R.drawable.unlock_app_4,
            R.drawable.unlock_app_5
        };

        private final int[] DESCRIPTION_ID = {
            R.string.tutorial_unlock_app_1,
            R.string.tutorial_unlock_app_2,
            R.string.tutorial_unlock_app_3,
            R.string.tutorial_unlock_app_4,
            R.string.tutorial_unlock_app_5
        };

        public SlideFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Example: position 0 pairs unlock_app_1 with tutorial_unlock_app_1, the one page that
            // shows the extra detail view.
            return UnlockAppPageFragment.newInstance(RESOURCE_ID[position], DESCRIPTION_ID[position]);
        }

        @Override
        public int getCount() {
            return TOTAL_PAGE;
        }
    }
}
