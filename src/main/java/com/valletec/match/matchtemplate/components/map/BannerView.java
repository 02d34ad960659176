/*
 * A banner that slides down from above its parent by animating its top margin between minus its
 * height and zero. It shows a title, a description and an image for a resource id and type. show
 * and hide each cancel the other's running animation before starting their own. Saved state
 * carries the texts, the image path and the resource, and a restore reshows the banner when a
 * resource was set. The shownOnRestore flag links onRestoreInstanceState to onAttachedToWindow so
 * that a banner restored before attach is not pushed back out of view.
 */
package com.valletec.match.matchtemplate.components.map;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.ResourceType;
import com.squareup.picasso.Picasso;

import java.io.File;

public class BannerView extends FrameLayout {

    private String imageFilePath;
    private TextView titleTextView;
    private TextView descriptionTextView;
    private ImageView imageView;
    private Context context;
    private int resourceId;
    private ResourceType resourceType;
    private ValueAnimator hideAnimator;
    private ValueAnimator showAnimator;
    /**
     * Set only when a restore shows the banner before it is attached, and cleared after the next
     * attach.
     */
    private boolean shownOnRestore;

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching the layout to this view makes the returned root this view itself.
        ViewGroup mainView = (ViewGroup) inflater.inflate(R.layout.map_banner_layout,
                this, true);

        titleTextView = (TextView) mainView.findViewById(R.id.title);
        descriptionTextView = (TextView) mainView.findViewById(R.id.description);
        imageView = (ImageView) mainView.findViewById(R.id.image_view);
        // Kept for Picasso image loading.
        this.context = context;
    }

    @Override
    protected void onAttachedToWindow () {
        super.onAttachedToWindow();
        // Starts hidden by shifting up one full height. This needs an exact height in the layout
        // params, because MATCH_PARENT and WRAP_CONTENT are negative constants and would give a
        // small positive margin. A banner already shown by a restore before attach is kept shown.
        final LayoutParams params = (LayoutParams) this.getLayoutParams();
        if (!shownOnRestore) {
            params.topMargin = -params.height;
            setLayoutParams(params);
        }
        shownOnRestore = false;
    }

    public void setImage(File file) {
        // The path is stored so that saved state can reload the same image.
        imageFilePath = file.getAbsolutePath();
        Picasso.with(context).load(file).into(imageView);
    }

    public void setTitle(String title) {
        titleTextView.setText(title);
    }

    public void setDescription(String description) {
        descriptionTextView.setText(description);
    }

    public void setResource(Integer resourceId, ResourceType resourceType) {
        this.resourceId = resourceId;
        this.resourceType = resourceType;
    }

    public Integer getResourceId() {
        return resourceId;
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public void clear() {
        imageView.setImageDrawable(null);
        titleTextView.setText("");
        descriptionTextView.setText("");
        resourceType = null;
        // A resource id of -1 fails the resourceId > 0 check in the restore, so a cleared banner
        // is not reshown. clear does not hide the view.
        resourceId = -1;
    }

    public void show(boolean animated) {
        // The params object is changed in place and passed back through setLayoutParams, so each
        // margin change triggers a new layout.
        final LayoutParams params = (LayoutParams) this.getLayoutParams();

        if (hideAnimator != null && (hideAnimator.isStarted() || hideAnimator.isRunning() )) {
            hideAnimator.cancel();
            // A cancelled animator leaves the margin where it stopped, so the banner is snapped
            // fully up first and the show animation then runs from fully hidden.
            params.topMargin = -params.height;
            setLayoutParams(params);
        }

        if (animated) {
            // With a height of 120, the margin runs from -120 to 0 over 200 ms, using the default
            // interpolator.
            showAnimator = ValueAnimator.ofInt(params.topMargin, 0);
            showAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    params.topMargin = (Integer) valueAnimator.getAnimatedValue();
                    setLayoutParams(params);
                }
            });
            showAnimator.setDuration(200);
            showAnimator.start();
        } else {
            params.topMargin = 0;
            setLayoutParams(params);
        }
    }

    public void hide(boolean animated) {
        final LayoutParams params = (LayoutParams) this.getLayoutParams();
        if (showAnimator != null && (showAnimator.isStarted() || showAnimator.isRunning())) {
            // The margin is left where the show stopped, so the hide below starts from that point,
            // for example from -50 to -120.
            showAnimator.cancel();
        }
        if (!animated) {
            params.topMargin = -params.height;
            setLayoutParams(params);
            return;
        }
        // A null interpolator makes the hide animation linear.
        hideAnimator = ValueAnimator.ofInt(params.topMargin, -params.height);
        hideAnimator.setInterpolator(null);
        hideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                params.topMargin = (Integer) valueAnimator.getAnimatedValue();
                setLayoutParams(params);
            }
        });
        hideAnimator.setDuration(200);
        hideAnimator.start();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // The framework calls this only for views that have an id.
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.title = titleTextView.getText().toString();
        ss.description = descriptionTextView.getText().toString();
        ss.imageFilePath = imageFilePath;
        ss.resourceId = resourceId;
        ss.resourceType = resourceType;
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // State that this class did not produce goes straight to the superclass.
        if(!(state instanceof BannerView.SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        BannerView.SavedState ss = (BannerView.SavedState)state;
        super.onRestoreInstanceState(ss.getSuperState());
        setTitle(ss.title);
        setDescription(ss.description);
        resourceId = ss.resourceId;
        resourceType = ss.resourceType;
        imageFilePath = ss.imageFilePath;
        // An image is loaded only if a path was saved.
        if (imageFilePath != null) {
            setImage(new File(imageFilePath));
        }
        // Only a banner holding a resource is reshown; a cleared or never-set banner stays hidden.
        if (resourceId > 0 && resourceType != null) {
            // A null window token means the view is not attached yet. The flag then stops the
            // coming onAttachedToWindow from moving the banner back to a hidden margin.
            shownOnRestore = getWindowToken() == null;
            show(false);
        }
    }

    /**
     * The fields are written and read back in the same order. The superclass part comes first in
     * both.
     */
    static class SavedState extends View.BaseSavedState {
        String title;
        String description;
        String imageFilePath;
        int resourceId;
        ResourceType resourceType;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            this.title = in.readString();
            this.description = in.readString();
            this.imageFilePath = in.readString();
            this.resourceId = in.readInt();
            // -1 marks a missing resource type
            int resourceTypeOrdinal = in.readInt();
            // The type is stored as an ordinal, so reordering the ResourceType constants would
            // restore a different type from an existing saved state.
            this.resourceType = resourceTypeOrdinal >= 0 ? ResourceType.values()[resourceTypeOrdinal] : null;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeString(this.title);
            out.writeString(this.description);
            out.writeString(this.imageFilePath);
            out.writeInt(this.resourceId);
            if (this.resourceType != null) {
                out.writeInt(this.resourceType.ordinal());
            } else {
                out.writeInt(-1);
            }
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
