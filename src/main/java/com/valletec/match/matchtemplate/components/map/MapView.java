/*
 * Shows a map image loaded from a file in a pannable, zoomable TouchImageView and overlays
 * ShapeView highlights for rectangular MapShape areas. Each touch-up is hit-tested against the
 * shape contours: hitting a shape outside the current highlight makes a new active ShapeView,
 * while a miss or a different shape moves the old one to the inactive list, where it fades out and
 * removes itself. Every matrix the image view reports is pushed to the active and all inactive
 * highlights so they follow pan and zoom. A shape given to setShapeToFocus is zoomed to once the
 * image has loaded, and the active shape survives a saved instance state.
 */
package com.valletec.match.matchtemplate.components.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.map.MapShape;
import com.valletec.match.matchtemplate.components.TouchImageView;

import java.io.File;
import java.util.ArrayList;

public class MapView extends RelativeLayout implements ShapeView.ShapeViewListener {
    private static final String TAG = "MapView";
    private static final String TAG_EXCEPTION = "MapViewException";

    private TouchImageView touchImageView;

    private ViewGroup rootView;
    /**
     * The one highlighted shape view, or null when nothing is selected; replaced rather than
     * reused when another shape is picked.
     */
    private ShapeView activeShapeView;
    /**
     * Hit-tested in list order, so where contours overlap the earlier shape wins; null means no
     * touch ever selects a shape.
     */
    private ArrayList<MapShape> shapes;
    /**
     * Views that were active and are fading out; each one leaves this list through
     * onShapeViewDetachedFromWindow once its fade-out removes it from the layout.
     */
    private ArrayList<ShapeView> inactiveShapeViews;

    /**
     * Latest matrix from the image view; null until the first change, and views made while it is
     * null draw with no transform.
     */
    public Matrix matrix;
    /**
     * Held until the next successful image load and then cleared; a failed load leaves it pending.
     */
    private MapShape shapeToFocus;

    private MapViewListener listener;


    /**
     * Set to the library's shared singleton by initImageLoader; options is built at the same time.
     */
    ImageLoader imageLoader;
    DisplayImageOptions options;

    public interface MapViewListener {
        void onImageLoadSuccess();
        void onImageLoadError();
        void onShapeActive(ShapeView shapeView);
        void onShapeInactive(ShapeView shapeView);
    }

    public MapView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = (ViewGroup) inflater.inflate(R.layout.map_layout, this, true);
        touchImageView = (TouchImageView) findViewById(R.id.touch_image_view);
        inactiveShapeViews = new ArrayList<>();

        touchImageView.setOnTouchImageViewListener(new TouchImageView.OnTouchImageViewListener() {
            @Override
            public void onMove() {}

            @Override
            public void onMatrixChange(Matrix matrix) {
                MapView.this.setMatrix(matrix);
            }

            @Override
            public void onTouchUp(Point point) {
                // For example, with the same shape already highlighted and the point inside its
                // bounds, nothing changes; a point on another shape replaces the highlight, and a
                // point on no shape only clears it.
                MapShape shape = MapView.this.getShapeAtPoint(point);
                boolean shouldCreateNewShape = false;
                if (shape != null) {
                    if (activeShapeView != null) {
                        if (MapView.this.activeShapeView.contains(point)) {
                            shouldCreateNewShape = false;
                        } else {
                            // Moves the old highlight to the inactive list so the loop below fades
                            // it out.
                            makeActiveShapeViewInactive();
                            shouldCreateNewShape = true;
                        }
                    } else {
                        shouldCreateNewShape = true;
                    }
                } else {
                    makeActiveShapeViewInactive();
                }

                if (shouldCreateNewShape) {
                    // Each selection gets a fresh view; a matrix set before the view exists is
                    // copied in so it appears at the current zoom at once.
                    activeShapeView = new ShapeView(context, shape);
                    activeShapeView.setListener(MapView.this);
                    if (matrix != null) {
                        activeShapeView.setMatrix(matrix);
                    }
                    rootView.addView(activeShapeView);
                    activeShapeView.fadeIn();
                    if (listener != null) {
                        listener.onShapeActive(activeShapeView);
                    }
                }
                // Runs on every touch-up; fadeOut ignores views already fading, so repeated taps
                // do not restart their animations.
                for (ShapeView shapeView : inactiveShapeViews) {
                    shapeView.fadeOut();
                }
            }

            @Override
            public void onSingleTap(Point point) {

            }
        });

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

            }
        });
    }

    /**
     * Dereferences file at once, so it must not be null; on success the listener is told before
     * any pending focus shape is zoomed to.
     */
    public void setImageFile(final File file) {
        boolean isImageLoaderInited = initImageLoader();
        Log.d(TAG, "setImageFile: " + file.getName());
        if (!isImageLoaderInited) {
            Log.e(TAG_EXCEPTION, "Unable to init UniversalImageLoader library. Image file not set");
        } else {
            // The loader takes a URI, so the absolute path is given the file scheme.
            String location = "file://" + file.getAbsolutePath();
            imageLoader.displayImage(location, touchImageView, options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    Log.e(TAG, "onLoadingFailed: " + file.getName());
                    if (listener != null) {
                        listener.onImageLoadError();
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    Log.d(TAG, "onLoadingComplete: " + file.getName());
                    if (listener != null) {
                        listener.onImageLoadSuccess();
                    }
                    if (shapeToFocus != null) {
                        focusShape(shapeToFocus);
                        shapeToFocus = null;
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    Log.d(TAG, "onLoadingCancelled: " + file.getName());
                }
            });
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Keeps the matrix for views created later and applies it to every existing highlight,
     * including those still fading out.
     */
    public void setMatrix(Matrix m) {
        this.matrix = m;
        if (activeShapeView != null) {
            activeShapeView.setMatrix(m);
        }
        for (ShapeView shapeView : inactiveShapeViews) {
            shapeView.setMatrix(m);
        }
    }

    public void setShapes(ArrayList<MapShape> shapes) {
        this.shapes = shapes;
    }

    /**
     * Returns the first shape whose contour contains the point, or null if none does or no shapes
     * are set; contour right and bottom edges count as outside.
     */
    private MapShape getShapeAtPoint(Point p) {
        if (shapes != null) {
            for (MapShape shape : shapes) {
                Rect contour = shape.getContour();
                if (contour.contains(p.x, p.y)) {
                    return shape;
                }
            }
        }
        return null;
    }

    /**
     * Only moves the view to the inactive list and notifies the listener; the fade-out itself
     * happens where onTouchUp walks that list.
     */
    private void makeActiveShapeViewInactive() {
        // The index check keeps a view from being listed or reported inactive twice.
        if (activeShapeView != null && (inactiveShapeViews.indexOf(activeShapeView) == -1)) {
            inactiveShapeViews.add(activeShapeView);
            if (listener != null) {
                listener.onShapeInactive(activeShapeView);
            }
            activeShapeView = null;
        }
    }

    // Callback from ShapeView. If it was on the list of inactive shape views, remove it from the list
    @Override
    public void onShapeViewDetachedFromWindow(ShapeView shapeView) {
        if (inactiveShapeViews != null && inactiveShapeViews.contains(shapeView)) {
            // Dropping the listener stops further callbacks from a view this layout no longer
            // tracks.
            shapeView.listener = null;
            inactiveShapeViews.remove(shapeView);
        }
    }

    /**
     * Called after the image loads; the Handlers use the calling thread's Looper, and both delays
     * count from this call, so the fade-in starts about 350 ms after the zoom is posted.
     */
    private void focusShape(final MapShape shape) {
        // The new view starts fully transparent, and it is not reported through onShapeActive.
        makeActiveShapeViewInactive();
        activeShapeView = new ShapeView(getContext(), shape);
        activeShapeView.setListener(this);
        activeShapeView.setAlpha(0.0f);
        if (matrix != null) {
            activeShapeView.setMatrix(matrix);
        }
        rootView.addView(activeShapeView);
        // Zoom to the shape after a short delay, then fade it in
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (touchImageView != null) {
                    touchImageView.zoomToCoordinate(shape.getCenter());
                }
            }
        }, 350);

        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reads the field when it runs, so if a touch has cleared or replaced the
                // highlight in the meantime, the view that was added here is not faded in by this
                // step.
                if (activeShapeView != null) {
                    activeShapeView.fadeIn();
                }
            }
        }, 700);

    }
    /**
     * Only stores the shape; it takes effect in setImageFile's completion callback.
     */
    public void setShapeToFocus(MapShape shape) {
        shapeToFocus = shape;
    }

    public TouchImageView getTouchImageView() {
        return touchImageView;
    }

    public void setListener(MapViewListener listener) {
        this.listener = listener;
    }

    /**
     * Destroys the shared loader, so a later setImageFile builds a new configuration through
     * initImageLoader.
     */
    public void cleanup() {
        listener = null;

        if (imageLoader != null && imageLoader.isInited()) {
            imageLoader.clearMemoryCache();
            imageLoader.clearDiskCache();
            imageLoader.destroy();
        }
        if (touchImageView != null) {
            try {
                // A missing drawable throws on getBitmap and is caught below, leaving nothing to
                // recycle.
                Bitmap bitmap = ((BitmapDrawable)touchImageView.getDrawable()).getBitmap();
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            } catch (NullPointerException e) {
                Log.d(TAG, "NPE for touchImageView recycle()");
            }
            // Clears the view's reference so it does not try to draw the recycled bitmap.
            touchImageView.setImageBitmap(null);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        if (activeShapeView != null) {
            ss.activeShape = activeShapeView.getShape();
        }
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // State that did not come from this class is passed straight to the superclass.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState)state;
        super.onRestoreInstanceState(ss.getSuperState());
        if (ss.activeShape != null) {
            // The restored view has no matrix until the next setMatrix call.
            activeShapeView = new ShapeView(getContext(), ss.activeShape);
            activeShapeView.setListener(this);
            rootView.addView(activeShapeView);
            activeShapeView.fadeIn();
        }

    }

    /**
     * The set of saved view states.  Note that these are only saved
     * if the view explicitly allows it and provides an ID.
     */
    static class SavedState extends BaseSavedState {
        /**
         * May be null when nothing was highlighted; Parcel writes and reads null Parcelables as
         * null.
         */
        MapShape activeShape;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            activeShape = in.readParcelable(MapShape.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeParcelable(activeShape, flags);
        }

        /**
         * Lets the framework rebuild the state from a Parcel through the private constructor.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

    }

    /**
     * Returns false only when there is no Context; otherwise it returns whether the singleton
     * ended up initialized, configuring it with a weak memory cache, one cached size per image and
     * newest-first task order.
     */
    private boolean initImageLoader() {
        if (imageLoader == null || !imageLoader.isInited()) {
            Context context = getContext();
            if (context == null) {
                return false;
            }
            // It doesn't appear we have the ImageLoader instance. initialize it
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getContext())
                    .memoryCache(new WeakMemoryCache())
                    .denyCacheImageMultipleSizesInMemory()
                    .tasksProcessingOrder(QueueProcessingType.LIFO)
                    .build();

            // No scaling keeps the bitmap at its file size, with a 300 ms fade on display and disk
            // caching enabled.
            options = new DisplayImageOptions.Builder()
                    .imageScaleType(ImageScaleType.NONE)
                    .bitmapConfig(Bitmap.Config.ARGB_8888)
                    .displayer(new FadeInBitmapDisplayer(300))
                    .cacheOnDisk(true)
                    .build();

            imageLoader = ImageLoader.getInstance();
            imageLoader.init(config);
            return imageLoader.isInited();
        }
        return true;
    }
}
