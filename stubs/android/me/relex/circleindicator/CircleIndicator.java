/*
 * Builds one oval dot per adapter page when setViewPager runs and recolours the dots on each page
 * selection; unlike the library, whose indicator reads its own size, margin, drawable and animator
 * attributes from XML, this stub passes the attributes only to LinearLayout and uses fixed sizes
 * and colours.
 */
package me.relex.circleindicator;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the circleindicator library's pager indicator: a horizontal row of small round dots,
 * one per page of the ViewPager's adapter, usable from XML. The current page's dot is selected and
 * white; the others are half-transparent white. It follows the pager's page changes.
 */
public class CircleIndicator extends LinearLayout {
    private static final int COLOR_CURRENT = 0xFFFFFFFF;
    private static final int COLOR_OTHER = 0x80FFFFFF;
    private static final int DOT_SIZE_DP = 6;
    private static final int DOT_MARGIN_DP = 4;

    private ViewPager viewPager;

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            markCurrent(position);
        }
    };

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setViewPager(ViewPager viewPager) {
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        this.viewPager = viewPager;
        removeAllViews();
        if (viewPager == null) {
            return;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        float density = getResources().getDisplayMetrics().density;
        int size = Math.round(DOT_SIZE_DP * density);
        int margin = Math.round(DOT_MARGIN_DP * density);
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            dot.setBackground(circle);
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(margin, 0, margin, 0);
            addView(dot, params);
        }
        markCurrent(viewPager.getCurrentItem());
        viewPager.addOnPageChangeListener(pageChangeListener);
    }

    private void markCurrent(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            View dot = getChildAt(i);
            boolean current = i == position;
            dot.setSelected(current);
            ((GradientDrawable) dot.getBackground()).setColor(current ? COLOR_CURRENT : COLOR_OTHER);
        }
    }
}
