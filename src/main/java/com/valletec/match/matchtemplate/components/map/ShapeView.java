/*
 * Draws one MapShape's contour as a stroked rectangle, mapped through a matrix supplied by its
 * owner so the outline follows the image's pan and zoom. fadeIn raises alpha while growing the
 * rectangle from half size to the full contour around its center; fadeOut lowers alpha to zero and
 * then removes the view from its parent. Removal leads to onDetachedFromWindow, which reports the
 * view to its listener so the owner can stop tracking it.
 */
package com.valletec.match.matchtemplate.components.map;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.map.MapShape;

public class ShapeView extends View {

    MapShape shape;
    Matrix matrix;
    ShapeDrawable shapeDrawable;
    ObjectAnimator fadeInAnimator;
    ObjectAnimator fadeOutAnimator;
    AnimatorSet fadeInAnimatorSet;
    ShapeViewListener listener;


    public interface ShapeViewListener {
        void onShapeViewDetachedFromWindow(ShapeView shapeView);
    }

    public ShapeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Starts almost transparent with bounds equal to the whole contour; the stroke width is in the
     * same units as the contour, so it scales with the owner's matrix.
     */
    public ShapeView(Context context, MapShape shape) {
        super(context);
        init();
        this.shape = shape;
        Rect contour = shape.getContour();
        shapeDrawable = new ShapeDrawable(new RectShape());
        shapeDrawable.getPaint().setColor(getResources().getColor(R.color.map_highlight_color));
        shapeDrawable.getPaint().setStyle(Paint.Style.STROKE);
        shapeDrawable.getPaint().setStrokeWidth(6);
        shapeDrawable.setBounds(contour);
        setAlpha(0.01f);
    }

    private void init() {
        // Fade in while scaling the shape up from half size around its center
        fadeInAnimatorSet = new AnimatorSet();
        fadeInAnimatorSet.setDuration(150);
        // Both animators share the set's 150 ms duration, so the fade and the growth end together.
        fadeInAnimator = ObjectAnimator.ofFloat(this, "alpha", 0.99f);
        fadeInAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });
        // Worked example: contour (100,200)-(300,300) at value 0.5 gives width 100 and height 50,
        // left 150 and top 225, so bounds (150,225)-(250,275), centered on the contour; results
        // are truncated to int.
        final ValueAnimator shapeScaleAnimator = ValueAnimator.ofFloat(0.5f, 1.0f);
        shapeScaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Rect oldRect = shape.getContour();
                float width = oldRect.width();
                float height = oldRect.height();
                float value = (float)animation.getAnimatedValue();
                float newWidth = width * value;
                float newHeight = height * value;
                float left = oldRect.left;
                float top = oldRect.top;
                left = left + ((oldRect.width() - newWidth) / 2);
                top = top + ((oldRect.height() - newHeight) / 2);
                float right = left + newWidth;
                float bottom = top + newHeight;
                Rect newRect = new Rect(
                        (int)left,
                        (int)top,
                        (int)right,
                        (int)bottom);
                shapeDrawable.setBounds(newRect);
                invalidate();
            }
        });
        fadeInAnimatorSet.playTogether(fadeInAnimator, shapeScaleAnimator);

        // Takes 200 ms; alpha starts from wherever the view currently is.
        fadeOutAnimator = ObjectAnimator.ofFloat(this, "alpha", 0.0f).setDuration(200);
        fadeOutAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });
        fadeOutAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Runs only when the fade-out ends; a cancelled fade-out leaves the view attached.
                ViewParent parent = getParent();
                if (parent != null) {
                    ViewGroup parentViewGroup = (ViewGroup)parent;
                    parentViewGroup.removeView(ShapeView.this);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (matrix != null) {
            // setMatrix replaces the canvas transform instead of adding to it, so the drawable's
            // bounds are mapped by the owner's matrix alone.
            canvas.setMatrix(matrix);
        }
        shapeDrawable.draw(canvas);
    }

    public void setMatrix(Matrix m) {
        this.matrix = m;
        invalidate();
    }

    public boolean contains(Point p) {
        // Tests the current drawable bounds, which are smaller than the contour while fadeIn is
        // running, so a point near the edge can miss then.
        return shapeDrawable.getBounds().contains(p.x, p.y);
    }

    public void fadeIn() {
        // The guard stops a running fade-in from restarting; once it has finished, calling again
        // replays it from half size.
        if (!fadeInAnimatorSet.isStarted()) {
            fadeInAnimatorSet.start();
        }
    }

    public void fadeOut() {
        if (!fadeOutAnimator.isStarted()) {
            fadeOutAnimator.start();
        }
    }

    public MapShape getShape() {
        return shape;
    }

    public void setListener(ShapeViewListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Also fires when the whole window goes away, not only after fadeOut removes the view.
        super.onDetachedFromWindow();
        if (listener != null) {
            listener.onShapeViewDetachedFromWindow(this);
        }
    }
}
