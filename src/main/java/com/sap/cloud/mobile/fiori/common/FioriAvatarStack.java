package com.sap.cloud.mobile.fiori.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A row of avatars of one size, e.g. the detail image of an entity cell.
 */
public class FioriAvatarStack extends ViewGroup {

    private int mImageSize;

    public FioriAvatarStack(@NonNull Context context) {
        super(context);
    }

    /**
     * @return the avatar at the index, null if there is none
     */
    @Nullable
    public FioriAvatar getAvatar(int index) {
        return index >= 0 && index < getChildCount() ? (FioriAvatar) getChildAt(index) : null;
    }

    /**
     * @return the avatar at the index, made with those before it if they are missing
     */
    @NonNull
    FioriAvatar obtainAvatar(int index) {
        while (getChildCount() <= index) {
            FioriAvatar avatar = new FioriAvatar(getContext());
            avatar.setImageSize(mImageSize);
            addView(avatar);
        }
        return (FioriAvatar) getChildAt(index);
    }

    /**
     * @return whether one of the avatars shows an image
     */
    public boolean hasNonNullImage() {
        for (int i = 0; i < getChildCount(); i++) {
            if (((FioriAvatar) getChildAt(i)).getImage() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the size of each avatar, in pixels.
     */
    public void setImageSize(int size) {
        mImageSize = size;
        for (int i = 0; i < getChildCount(); i++) {
            ((FioriAvatar) getChildAt(i)).setImageSize(size);
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                measureAvatar(child);
                width += child.getMeasuredWidth();
                height = Math.max(height, child.getMeasuredHeight());
            }
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    private void measureAvatar(View child) {
        int spec = mImageSize > 0 ? MeasureSpec.makeMeasureSpec(mImageSize, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(spec, spec);
    }

    /**
     * Lays the avatars out side by side from the start edge; each fills the stack's height unless
     * it has a size of its own.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        int height = b - t;
        int x = rtl ? r - l : 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int spec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            child.measure(spec, spec);
            int size = child.getMeasuredWidth();
            if (rtl) {
                child.layout(x - size, 0, x, size);
                x -= size;
            } else {
                child.layout(x, 0, x + size, size);
                x += size;
            }
        }
    }
}
