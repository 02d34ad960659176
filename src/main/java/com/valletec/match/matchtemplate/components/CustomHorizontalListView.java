/*
 * Measures each adapter item at its natural width, places the items left to right after the left
 * padding, and scrolls the row with scrollTo inside the range clampScroll allows. setAdapter and
 * every data-change callback run fillViews, which drops all children, asks the adapter for new
 * views and resets the scroll to the start. onLayout then records contentWidth, which clampScroll
 * and setSelection depend on, so scrolling is only bounded correctly once a layout pass has run.
 */
package com.valletec.match.matchtemplate.components;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Lays out every adapter view side by side in one row. When the row is wider than the view it
 * scrolls horizontally with the finger.
 */
public class CustomHorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    private int selectedPosition = INVALID_POSITION;
    /**
     * Padded total width of the children, set in onLayout; it stays 0 until the first layout, so
     * clampScroll pins every scroll to 0 until then.
     */
    private int contentWidth;
    private float lastTouchX;

    /**
     * Both callbacks rebuild every child, so any adapter change costs a full re-creation of the
     * item views.
     */
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillViews();
        }

        @Override
        public void onInvalidated() {
            fillViews();
        }
    };

    public CustomHorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old adapter is unregistered first so that its later changes no longer rebuild this
        // view.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        // Also runs for a null adapter, which leaves the row empty.
        fillViews();
    }

    @Override
    public View getSelectedView() {
        // Null when selectedPosition is INVALID_POSITION or past the last child, because
        // getChildAt returns null for such indexes.
        return getChildAt(selectedPosition);
    }

    @Override
    public void setSelection(int position) {
        selectedPosition = position;
        View child = getChildAt(position);
        if (child != null) {
            // Moves the chosen child's left edge to the view's left edge, as far as clampScroll
            // permits.
            scrollTo(clampScroll(child.getLeft()), 0);
        }
    }

    private void fillViews() {
        // Passing null as convertView below means no view is reused; each rebuild creates every
        // item view anew.
        removeAllViewsInLayout();
        // The old offset could exceed the new, possibly narrower, content, so the scroll starts
        // over at 0.
        scrollTo(0, 0);
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                View child = adapter.getView(i, null, this);
                LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    params = generateDefaultLayoutParams();
                }
                // Index -1 appends, so child index equals adapter position, which getSelectedView
                // and setSelection rely on.
                addViewInLayout(child, -1, params, true);
            }
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childHeightSpec = getChildMeasureSpec(heightMeasureSpec,
                    getPaddingTop() + getPaddingBottom(), child.getLayoutParams().height);
            // An UNSPECIFIED width lets each child take its natural width: children of 100, 150
            // and 80 px sum to 330 px plus horizontal padding, which resolveSize then caps under
            // an AT_MOST parent.
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), childHeightSpec);
            width += child.getMeasuredWidth();
            height = Math.max(height, child.getMeasuredHeight());
        }
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int x = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        // Three 100 px children with 10 px padding on each side end with x at 310 and contentWidth
        // at 320.
        contentWidth = x + getPaddingRight();
        // Re-clamps the current scroll in case the content or the view size changed.
        scrollTo(clampScroll(getScrollX()), 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                // The fraction left over from the int scroll is kept for the next move.
                int dx = (int) (lastTouchX - event.getX());
                // lastTouchX 100.0 and a move to 97.6 give dx 2 and leave lastTouchX at 98.0, so
                // the 0.4 px counts toward the next move.
                lastTouchX -= dx;
                scrollTo(clampScroll(getScrollX() + dx), 0);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private int clampScroll(int x) {
        // Range is 0 to contentWidth minus the view width: with 500 px of content in a 320 px
        // view, 400 becomes 180 and -20 becomes 0; content narrower than the view makes the upper
        // bound negative and Math.max holds the result at 0.
        return Math.max(0, Math.min(x, contentWidth - getWidth()));
    }
}
