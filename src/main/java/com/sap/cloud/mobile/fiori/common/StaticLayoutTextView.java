package com.sap.cloud.mobile.fiori.common;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A light text view that draws a prepared {@link Layout}; the entity cells build the layouts of
 * their text lines and hand them to one of these each.
 */
public class StaticLayoutTextView extends View {

    private Layout mLayout;
    private int mGravity = Gravity.TOP;

    public StaticLayoutTextView(@NonNull Context context) {
        super(context);
    }

    public void setStaticLayout(@Nullable Layout layout) {
        mLayout = layout;
        requestLayout();
        invalidate();
    }

    @Nullable
    public Layout getStaticLayout() {
        return mLayout;
    }

    /**
     * @param gravity placement of the text in a view larger than the text: vertically
     *                {@link Gravity#CENTER_VERTICAL}, {@link Gravity#BOTTOM} or top, and
     *                horizontally {@link Gravity#CENTER_HORIZONTAL}, the end or the start
     */
    public void setGravity(int gravity) {
        mGravity = gravity;
        invalidate();
    }

    /**
     * @return the height of one line of the text
     */
    public int getLineHeight() {
        if (mLayout == null || mLayout.getLineCount() == 0) {
            return 0;
        }
        return mLayout.getHeight() / mLayout.getLineCount();
    }

    @Override
    public int getBaseline() {
        return mLayout == null ? -1 : getTextTop() + mLayout.getLineBaseline(0);
    }

    private int getTextTop() {
        int space = getHeight() - getPaddingTop() - getPaddingBottom() - (mLayout == null ? 0 : mLayout.getHeight());
        switch (mGravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.CENTER_VERTICAL:
                return getPaddingTop() + Math.max(0, space / 2);
            case Gravity.BOTTOM:
                return getPaddingTop() + Math.max(0, space);
            default:
                return getPaddingTop();
        }
    }

    private int getTextLeft() {
        int space = getWidth() - getPaddingLeft() - getPaddingRight() - mLayout.getWidth();
        switch (Gravity.getAbsoluteGravity(mGravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.CENTER_HORIZONTAL:
                return getPaddingLeft() + Math.max(0, space / 2);
            case Gravity.RIGHT:
                return getPaddingLeft() + Math.max(0, space);
            default:
                return getPaddingLeft();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getPaddingLeft() + getPaddingRight() + (mLayout == null ? 0 : mLayout.getWidth());
        int height = getPaddingTop() + getPaddingBottom() + (mLayout == null ? 0 : mLayout.getHeight());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mLayout != null) {
            canvas.save();
            canvas.translate(getTextLeft(), getTextTop());
            mLayout.draw(canvas);
            canvas.restore();
        }
    }
}
