/*
 * Draws a centered horizontal row of gray dots, one per item, with the selected dot drawn larger.
 * setCount and setSelectedIndex update the state and trigger a redraw, and onDraw lays the dots
 * out across the measured width.
 */
package com.valletec.match.matchtemplate.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class DotsIndicatorView extends View {
    public static final String TAG = "DotsIndicatorView";

    private int count;
    private int selectedIndex;

    private int dotRadius = 6;
    private int selectedDotRadius = 15;
    private int margin = 18;
    /**
     * Each dot gets a 48-pixel slot. The value is computed once from the defaults above.
     */
    private int dotMaxSpace = margin * 2 + dotRadius * 2;

    private Paint paint;

    public DotsIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(Color.GRAY);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        int centerY = getMeasuredHeight() / 2;
        // With a width of 480 and 5 dots, the row spans 240, the padding is 120, and the first
        // center is at 120 + 24 = 144.
        int leftPadding = (getMeasuredWidth() - (count*dotMaxSpace))/2;
        for (int i = 0; i < count; i++) {
            int x = leftPadding + dotMaxSpace/2 + dotMaxSpace * i;
            int radius = (i == selectedIndex) ? selectedDotRadius : dotRadius;
            canvas.drawCircle(x, centerY, radius, paint);

        }
    }

    public void setSelectedIndex(int selectedIndex) {
        // The index is checked against the current count, so set the count first; any out-of-range
        // index falls back to 0.
        this.selectedIndex = (selectedIndex >= 0 && selectedIndex < count) ? selectedIndex : 0;
        invalidate();
        requestLayout();
    }

    public void setCount(int count) {
        this.count = count;
        invalidate();
        requestLayout();
    }
}
