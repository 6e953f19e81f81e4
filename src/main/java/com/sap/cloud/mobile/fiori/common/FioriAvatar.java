/*
 * Stacks a center-cropped image view and, once a character is set, a text view over it, then clips
 * both to an outline that the avatar's own provider draws: an oval, or a square whose corner
 * radius is a tenth of the shorter side. The image view is hidden while no drawable is set. The
 * text view is made on first use and afterwards only hidden and shown again. A size above 0 forces
 * both measure specs to exactly that size. A shape change or a drawable changed in place needs the
 * outline recomputed, which setImageOutlineShape and refreshViews do.
 */
package com.sap.cloud.mobile.fiori.common;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.sap.cloud.mobile.fiori.R;

/**
 * A picture of a person or an object, clipped to a circle or a rounded square.
 */
public class FioriAvatar extends FrameLayout {

    /** Outline shape: rounded square. */
    public static final int SHAPE_ROUNDED_RECT = 0;
    /** Outline shape: circle. */
    public static final int SHAPE_OVAL = 1;

    private final AvatarImage mAvatarImage;
    private int mImageSize;
    private TextView mImageTextView;
    /**
     * Read by the outline provider each time it runs; any value other than SHAPE_OVAL gives the
     * rounded square.
     */
    private int mOutlineShape = SHAPE_ROUNDED_RECT;

    public FioriAvatar(@NonNull Context context) {
        this(context, null);
    }

    public FioriAvatar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mAvatarImage = new AvatarImage(context);
        mAvatarImage.setScaleType(AppCompatImageView.ScaleType.CENTER_CROP);
        addView(mAvatarImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // Clipping to the outline is what cuts the image and the character view to the circle or
        // rounded square.
        setClipToOutline(true);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The size is read when the outline is requested, so the shape follows the current
                // bounds.
                int w = view.getWidth();
                int h = view.getHeight();
                if (mOutlineShape == SHAPE_OVAL) {
                    outline.setOval(0, 0, w, h);
                } else {
                    // For example, 60 x 40 pixels gives a corner radius of 40 / 10 = 4 pixels.
                    outline.setRoundRect(0, 0, w, h, Math.min(w, h) / 10f);
                }
            }
        });
    }

    /**
     * Sets the width and height of the avatar, in pixels; 0 leaves it to the layout.
     */
    public void setImageSize(int size) {
        mImageSize = size;
        // A new layout pass is needed so that onMeasure applies the new size.
        requestLayout();
    }

    /**
     * @param shape {@link #SHAPE_OVAL} or {@link #SHAPE_ROUNDED_RECT}
     */
    public void setImageOutlineShape(int shape) {
        mOutlineShape = shape;
        // The view keeps its last outline, so the provider must run again to pick up the new
        // shape.
        invalidateOutline();
    }

    public void setImage(@Nullable Drawable image) {
        mAvatarImage.setImageDrawable(image);
        // With a null drawable the image view is set to GONE, so nothing is drawn for it.
        mAvatarImage.setVisibility(image == null ? GONE : VISIBLE);
    }

    @Nullable
    public Drawable getImage() {
        return mAvatarImage.getDrawable();
    }

    /**
     * Shows a character, e.g. initials, centred over the avatar; null removes it.
     */
    public void setImageCharacter(@Nullable CharSequence character) {
        // Clearing keeps the text view so that a later character can reuse it.
        if (character == null) {
            if (mImageTextView != null) {
                mImageTextView.setText(null);
                mImageTextView.setVisibility(GONE);
            }
            return;
        }
        // Added after the image view, so it is drawn above it, and its filled background covers
        // the image.
        if (mImageTextView == null) {
            mImageTextView = new TextView(getContext());
            mImageTextView.setGravity(Gravity.CENTER);
            mImageTextView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.sap_ui_content_label_color));
            mImageTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorSurface));
            addView(mImageTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }
        mImageTextView.setText(character);
        mImageTextView.setVisibility(VISIBLE);
    }

    /**
     * @return the view of the avatar's character, null until one is set
     */
    @Nullable
    public TextView getImageTextView() {
        return mImageTextView;
    }

    @NonNull
    public AvatarImage getAvatarImage() {
        return mAvatarImage;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For example, a size of 48 makes both specs EXACTLY 48, whatever the parent asked for. A
        // size of 0 or less passes the parent's specs through unchanged.
        if (mImageSize > 0) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(mImageSize, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mImageSize, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The image view of an avatar.
     */
    public class AvatarImage extends AppCompatImageView {

        AvatarImage(@NonNull Context context) {
            super(context);
        }

        /**
         * Shows a drawable that changed, and the avatar's outline again.
         */
        public void refreshViews() {
            invalidate();
            // The outline and the clipping belong to the enclosing avatar, not to this image view,
            // so the avatar is invalidated as well.
            FioriAvatar.this.invalidateOutline();
            FioriAvatar.this.invalidate();
        }
    }
}
