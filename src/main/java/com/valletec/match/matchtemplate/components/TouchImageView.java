package com.valletec.match.matchtemplate.components;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * ImageView that fits its image to the view and lets the user pan it with one finger and zoom it
 * with two. Points given to the listener are in image coordinates; the matrix maps image to view
 * coordinates.
 */
public class TouchImageView extends ImageView {

    // Zoom limits and the zoom used by zoomToCoordinate, relative to the fitted scale.
    private static final float MAX_ZOOM = 4f;
    private static final float FOCUS_ZOOM = 2f;

    private Matrix matrix = new Matrix();
    private final float[] values = new float[9];
    private float fitScale = 1f;
    private final PointF lastTouch = new PointF();
    private final PointF downTouch = new PointF();
    // Set once the current gesture has dragged past the touch slop or used a second finger.
    private boolean moved;
    private int touchSlop;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private OnTouchImageViewListener listener;

    public interface OnTouchImageViewListener {
        void onMove();
        void onMatrixChange(Matrix matrix);
        void onTouchUp(Point point);
        void onSingleTap(Point point);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getCurrentScale();
                float newScale = Math.max(fitScale, Math.min(scale * detector.getScaleFactor(), fitScale * MAX_ZOOM));
                matrix.postScale(newScale / scale, newScale / scale, detector.getFocusX(), detector.getFocusY());
                fixTranslation();
                applyMatrix();
                if (listener != null) {
                    listener.onMove();
                }
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (listener != null) {
                    listener.onSingleTap(toImagePoint(e.getX(), e.getY()));
                }
                return true;
            }
        });
    }

    public void setOnTouchImageViewListener(OnTouchImageViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView's constructor may set a drawable before the fields here are initialised.
        if (matrix != null) {
            fitImageToView();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImageToView();
    }

    /**
     * Zooms in to at least FOCUS_ZOOM times the fitted scale and centres the given image point as
     * far as the image edges allow.
     */
    public void zoomToCoordinate(Point center) {
        float scale = Math.min(Math.max(getCurrentScale(), fitScale * FOCUS_ZOOM), fitScale * MAX_ZOOM);
        matrix.setScale(scale, scale);
        matrix.postTranslate(getWidth() / 2f - center.x * scale, getHeight() / 2f - center.y * scale);
        fixTranslation();
        applyMatrix();
    }

    /**
     * Moves the image by the offset in view pixels. The move is not limited to the image edges; the
     * next drag brings the image back inside them.
     */
    public void scrollByOffset(Point offset) {
        matrix.postTranslate(offset.x, offset.y);
        applyMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouch.set(x, y);
                downTouch.set(x, y);
                moved = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                moved = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    if (!moved && Math.hypot(x - downTouch.x, y - downTouch.y) > touchSlop) {
                        moved = true;
                    }
                    if (moved) {
                        matrix.postTranslate(x - lastTouch.x, y - lastTouch.y);
                        fixTranslation();
                        applyMatrix();
                        if (listener != null) {
                            listener.onMove();
                        }
                    }
                    lastTouch.set(x, y);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The drag goes on from the finger that stays down.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                lastTouch.set(event.getX(index), event.getY(index));
                break;
            case MotionEvent.ACTION_UP:
                if (!moved && listener != null) {
                    listener.onTouchUp(toImagePoint(x, y));
                }
                break;
        }
        return true;
    }

    private void fitImageToView() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        int imageWidth = drawable.getIntrinsicWidth();
        int imageHeight = drawable.getIntrinsicHeight();
        fitScale = Math.min((float) getWidth() / imageWidth, (float) getHeight() / imageHeight);
        matrix.setScale(fitScale, fitScale);
        matrix.postTranslate((getWidth() - imageWidth * fitScale) / 2f, (getHeight() - imageHeight * fitScale) / 2f);
        applyMatrix();
    }

    /**
     * Centres the image on an axis where it is smaller than the view, and otherwise keeps its
     * edges from moving inside the view.
     */
    private void fixTranslation() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        matrix.getValues(values);
        float scale = values[Matrix.MSCALE_X];
        float dx = fixTranslation(values[Matrix.MTRANS_X], getWidth(), drawable.getIntrinsicWidth() * scale);
        float dy = fixTranslation(values[Matrix.MTRANS_Y], getHeight(), drawable.getIntrinsicHeight() * scale);
        matrix.postTranslate(dx, dy);
    }

    private static float fixTranslation(float translation, float viewSize, float contentSize) {
        if (contentSize <= viewSize) {
            return (viewSize - contentSize) / 2f - translation;
        }
        if (translation > 0) {
            return -translation;
        }
        if (translation < viewSize - contentSize) {
            return viewSize - contentSize - translation;
        }
        return 0;
    }

    private float getCurrentScale() {
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private Point toImagePoint(float x, float y) {
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        float[] point = {x, y};
        inverse.mapPoints(point);
        return new Point((int) point[0], (int) point[1]);
    }

    private void applyMatrix() {
        setImageMatrix(matrix);
        if (listener != null) {
            listener.onMatrixChange(matrix);
        }
    }
}
