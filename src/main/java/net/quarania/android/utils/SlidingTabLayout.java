/*
 * Shows a horizontally scrolling strip of tabs bound to a ViewPager. setViewPager builds one tab
 * per adapter page inside the strip and registers a page listener. That listener moves the
 * indicator, scrolls the strip to follow the pages, keeps the selected state in step and forwards
 * each event to an optional outside listener. Tab clicks map the clicked view's index back to a
 * pager page. distributeEvenly and the title settings only affect tabs built in populateTabStrip,
 * so they must be set before setViewPager.
 */
package net.quarania.android.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * The left margin kept before the selected tab when scrolling: 24 dp times density, so a
     * density of 2.0 gives 48 px.
     */
    private int scrollOffset;
    private boolean distributeEvenly;
    private int tabLayoutResId;
    private int tabTitleResId;
    private final TabIndicatorView tabStrip;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private SparseArray<String> tabTitles = new SparseArray<>();

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setHorizontalScrollBarEnabled(false);
        // fillViewport stretches the strip to the full width when the tabs are narrower than the
        // view, which the weights used by distributeEvenly rely on.
        setFillViewport(true);

        scrollOffset = (int) (24 * getResources().getDisplayMetrics().density);

        tabStrip = new TabIndicatorView(context);
        addView(tabStrip, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.setCustomTabColorizer(tabColorizer);
    }

    /**
     * Read only when tabs are built, so changing it later does not affect existing tabs.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setSelectedIndicatorColors(colors);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        // Old tabs are cleared first so binding again does not pile up duplicate tabs.
        tabStrip.removeAllViews();

        this.viewPager = viewPager;
        if (viewPager != null) {
            // Listen for page changes of the pager
            viewPager.addOnPageChangeListener(new PageChangeListener());
            populateTabStrip();
        }
    }

    protected TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(ContextCompat.getColor(context, android.R.color.white));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Gives the tab the theme's selectable-item touch feedback, on API 11 and up only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            TypedValue outValue = new TypedValue();
            getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            textView.setBackgroundResource(outValue.resourceId);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            textView.setAllCaps(true);
        }

        // Padding is 16 dp on every side, converted to pixels with the screen density.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);

        return textView;
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = viewPager.getAdapter();
        final TabClickListener tabClickListener = new TabClickListener();

        // Builds exactly one tab view per adapter page, in page order.
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView;
            TextView tabTitleView = null;

            if (tabLayoutResId != 0) {
                tabView = LayoutInflater.from(getContext()).inflate(tabLayoutResId, tabStrip, false);
                tabTitleView = (TextView) tabView.findViewById(tabTitleResId);
            } else {
                tabView = null;
            }

            if (tabView == null) {
                tabView = createDefaultTabView(getContext());
            }

            // A tab view that is itself a TextView is used as its own title.
            if (tabTitleView == null && TextView.class.isInstance(tabView)) {
                tabTitleView = (TextView) tabView;
            }

            if (distributeEvenly) {
                // A zero width with weight 1 makes every tab take an equal share of the strip's
                // width.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                lp.width = 0;
                lp.weight = 1;
            }

            if (tabTitleView != null) {
                // Each page must return a non-null title; it is uppercased with the default
                // locale.
                tabTitleView.setText(adapter.getPageTitle(i).toString().toUpperCase());
            }

            tabView.setOnClickListener(tabClickListener);

            // Set content description if one is set for this tab
            String desc = tabTitles.get(i, null);
            if (desc != null) {
                tabView.setContentDescription(desc);
            }

            tabStrip.addView(tabView);
            // Only the pager's current page starts out selected.
            if (i == viewPager.getCurrentItem()) {
                tabView.setSelected(true);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (viewPager != null) {
            // Brings the strip to the current page when the view is attached.
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = tabStrip.getChildCount();
        // Out-of-range indexes and an empty strip are ignored instead of throwing.
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }

        // Calculate the scroll amount
        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            // The target is the tab's left edge plus the drag offset, minus scrollOffset except at
            // the very start. A tab at left 300 with offset 0 and scrollOffset 48 scrolls to 252,
            // while tab 0 with no offset scrolls to 0 and stays flush left.
            int scrollAmountX = selectedChild.getLeft() + positionOffset;
            if (tabIndex > 0 || positionOffset > 0) {
                scrollAmountX -= scrollOffset;
            }

            scrollTo(scrollAmountX, 0);
        }
    }

    // ViewPager's OnPageChangeListener implementation
    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * The pager's last reported scroll state, which onPageSelected checks.
         */
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = tabStrip.getChildCount();
            if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount) {
                return;
            }

            tabStrip.setScrollPosition(position, positionOffset);

            View selectedTitle = tabStrip.getChildAt(position);
            // Scales the drag fraction by the tab width; halfway across a 200 px tab adds 100 px.
            int extraOffset = (selectedTitle != null)
                    ? (int) (positionOffset * selectedTitle.getWidth())
                    : 0;
            scrollToTab(position, extraOffset);

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        // Scroll state of the pager changed
        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }

        // A page was selected
        @Override
        public void onPageSelected(int position) {
            // While the pager is dragging or settling, onPageScrolled already moves the indicator,
            // so this only repositions it when the selection changes while idle.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.setScrollPosition(position, 0f);
                scrollToTab(position, 0);
            }

            // Set selected values
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setSelected(position == i);
            }

            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }
    }

    private class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // Finds the clicked tab by identity among the strip's children and moves the pager to
            // that index.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                if (v == tabStrip.getChildAt(i)) {
                    viewPager.setCurrentItem(i);
                    return;
                }
            }
        }
    }

    /**
     * Supplies a per-position indicator color for the strip.
     */
    interface TabColorizer {

        /**
         * @param position Position of the tab to get the selected color for.
         * @return Color to be used for the indicator.
         */
        int getIndicatorColor(int position);
    }
}
