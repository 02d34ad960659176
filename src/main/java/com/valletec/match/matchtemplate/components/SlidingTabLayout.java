/*
 * Builds one bold, all-caps TextView per pager page inside a private TabStrip, keeps the tab row
 * scrolled toward the current page, and draws an indicator and dividers in colours from a
 * TabColorizer. setViewPager attaches the page-change listener and fills the strip; after that the
 * pager drives the tabs: onPageScrolled moves the indicator and the scroll in step with the drag,
 * onPageSelected marks the selected tab, and a tab click only asks the pager to change page. Until
 * a colourizer is set, the strip draws no indicator and no dividers.
 */
package com.valletec.match.matchtemplate.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Scrollable row of tabs for a ViewPager, one TextView per page title. A tap selects the page, and
 * the indicator under the tabs follows the pager as it scrolls.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Chooses colours by tab position: the indicator asks with the selected position, and each
     * divider with the position of the tab on its left.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
        int getDividerColor(int position);
    }

    private static final int TAB_PADDING_DIPS = 16;
    private static final int TAB_TEXT_SIZE_SP = 12;
    /**
     * Part of the previous tab, in dips, left on screen when scrolling to any tab after the first.
     */
    private static final int TITLE_OFFSET_DIPS = 24;
    private static final int INDICATOR_THICKNESS_DIPS = 3;
    private static final int DIVIDER_THICKNESS_DIPS = 1;

    private final TabStrip tabStrip;
    private final int titleOffset;
    private ViewPager viewPager;
    /**
     * Last state the pager reported; onPageSelected reads it to decide whether to move the
     * indicator itself.
     */
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Skips pages the strip has no tab for, for example when the pager reports a page
            // before the tabs have been rebuilt.
            if (position >= tabStrip.getChildCount()) {
                return;
            }
            tabStrip.setSelection(position, positionOffset);
            View tab = tabStrip.getChildAt(position);
            // The scroll grows with the current tab's width: 40% of the way past a 200 px tab
            // scrolls 80 px beyond its left edge.
            scrollToTab(position, (int) (positionOffset * tab.getWidth()));
        }

        @Override
        public void onPageSelected(int position) {
            // While the pager settles, onPageScrolled already moves the indicator.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.setSelection(position, 0f);
                scrollToTab(position, 0);
            }
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                // Every tab is updated so that only the tab at position is in the selected state.
                tabStrip.getChildAt(i).setSelected(i == position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // onPageSelected moves the indicator on its own only while this is SCROLL_STATE_IDLE.
            scrollState = state;
        }
    };

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to at least the scroll view's width when the tabs together are
        // narrower.
        setFillViewport(true);
        // At density 3, the 24 dip offset becomes 72 px.
        titleOffset = dipsToPixels(TITLE_OFFSET_DIPS);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        // Sets the inner class's field directly; nothing is drawn until this is non-null.
        tabStrip.colorizer = tabColorizer;
        tabStrip.invalidate();
    }

    /**
     * Rebuilds the tabs from the pager's current adapter. It may be called again after the
     * adapter or its pages change.
     */
    public void setViewPager(ViewPager viewPager) {
        if (this.viewPager != null) {
            // The old pager loses the listener so it no longer steers these tabs.
            this.viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        // Cleared even for a null pager, which leaves an empty strip.
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(pageChangeListener);
            populateTabStrip();
        }
    }

    public void setTab(int selectedTabPosition) {
        // Needs setViewPager to have been given a pager first; the tabs then follow through the
        // page-change listener.
        viewPager.setCurrentItem(selectedTabPosition);
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        final int current = viewPager.getCurrentItem();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tabView = createTabView();
            tabView.setText(adapter.getPageTitle(i));
            tabView.setSelected(i == current);
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The page comes from the tab's index at click time, so the listener needs no
                    // copy of the loop counter.
                    viewPager.setCurrentItem(tabStrip.indexOfChild(v));
                }
            });
            tabStrip.addView(tabView);
        }
        // Places the indicator on the current page before the pager reports any scroll.
        tabStrip.setSelection(current, 0f);
        // The tabs have no positions until they are laid out.
        post(new Runnable() {
            @Override
            public void run() {
                // Checked again because the strip could be rebuilt with fewer tabs before the
                // posted task runs.
                if (current < tabStrip.getChildCount()) {
                    scrollToTab(current, 0);
                }
            }
        });
    }

    private TextView createTabView() {
        TextView textView = new TextView(getContext());
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setAllCaps(true);
        int padding = dipsToPixels(TAB_PADDING_DIPS);
        textView.setPadding(padding, padding, padding, padding);
        TypedValue outValue = new TypedValue();
        // With resolveRefs true the attribute resolves to a drawable resource id, giving each tab
        // the theme's selectable-item background.
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        textView.setBackgroundResource(outValue.resourceId);
        return textView;
    }

    private void scrollToTab(int position, int offset) {
        View tab = tabStrip.getChildAt(position);
        if (tab == null) {
            return;
        }
        int x = tab.getLeft() + offset;
        // Past the first tab, a bit of the previous tab stays visible.
        if (position > 0 || offset > 0) {
            x -= titleOffset;
        }
        // HorizontalScrollView clamps scrollTo to its own range, so a negative x stays at 0.
        scrollTo(x, 0);
    }

    private int dipsToPixels(int dips) {
        // Rounds to the nearest pixel: 3 dips at density 1.5 give 4.5, which rounds to 5 px.
        return Math.round(dips * getResources().getDisplayMetrics().density);
    }

    /**
     * Row of tab views that draws the selection indicator below them and a divider between them.
     */
    private class TabStrip extends LinearLayout {
        TabColorizer colorizer;
        private int selectedPosition;
        private float selectionOffset;
        private final Paint paint = new Paint();

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; without this the indicator and dividers would
            // never appear.
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);
        }

        /**
         * offset lies in 0 to 1 as passed by onPageScrolled; 0 puts the indicator wholly under
         * position.
         */
        void setSelection(int position, float offset) {
            selectedPosition = position;
            selectionOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int childCount = getChildCount();
            // Also covers a selected position left over from a longer tab list.
            if (colorizer == null || childCount == 0 || selectedPosition >= childCount) {
                return;
            }
            int height = getHeight();

            // The indicator slides from the selected tab toward the next one as the pager scrolls.
            View selected = getChildAt(selectedPosition);
            float left = selected.getLeft();
            float right = selected.getRight();
            if (selectionOffset > 0f && selectedPosition < childCount - 1) {
                View next = getChildAt(selectedPosition + 1);
                // Linear interpolation: with the selected tab spanning 0 to 100 and the next 100
                // to 260, offset 0.5 gives an indicator from 50 to 180.
                left += selectionOffset * (next.getLeft() - left);
                right += selectionOffset * (next.getRight() - right);
            }
            paint.setColor(colorizer.getIndicatorColor(selectedPosition));
            // Drawn along the bottom edge of the strip, INDICATOR_THICKNESS_DIPS tall, across the
            // interpolated span.
            canvas.drawRect(left, height - dipsToPixels(INDICATOR_THICKNESS_DIPS), right, height, paint);

            // Dividers cover the middle half of the height.
            int dividerWidth = dipsToPixels(DIVIDER_THICKNESS_DIPS);
            for (int i = 0; i < childCount - 1; i++) {
                View child = getChildAt(i);
                paint.setColor(colorizer.getDividerColor(i));
                // Starts at the right edge of tab i and is DIVIDER_THICKNESS_DIPS wide; at a
                // height of 48 px it spans 12 to 36 px.
                canvas.drawRect(child.getRight(), height / 4, child.getRight() + dividerWidth, height * 3 / 4, paint);
            }
        }
    }
}
