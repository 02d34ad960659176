package com.valletec.match.matchtemplate.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView with its own GridLayoutManager whose span count is as many columns of
 * android:columnWidth (default 150dp) as fit in the measured width, at least one.
 */
public class AutofitRecyclerView extends RecyclerView {
    private static final int DEFAULT_COLUMN_WIDTH_DP = 150;

    private GridLayoutManager manager;
    private int columnWidth;

    public AutofitRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.columnWidth});
        columnWidth = array.getDimensionPixelSize(0,
                Math.round(DEFAULT_COLUMN_WIDTH_DP * context.getResources().getDisplayMetrics().density));
        array.recycle();
        manager = new GridLayoutManager(context, 1);
        setLayoutManager(manager);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        manager.setSpanCount(Math.max(1, getMeasuredWidth() / columnWidth));
    }
}
