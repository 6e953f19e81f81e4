/*
 * A vertical RecyclerView that stops claiming a touch gesture once the finger has moved mostly
 * sideways, leaving the gesture to its children. onInterceptTouchEvent records the start point on
 * ACTION_DOWN. On each ACTION_MOVE it compares horizontal and vertical travel from that point. The
 * flag it sets stays on until the next ACTION_DOWN and can be read through
 * isScrollingHorizontally.
 */
package com.sap.content2go.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;

public class DeckVerticalRecyclerView extends RecyclerView {
    private int mTouchSlop;
    private boolean mChildIsScrolling;
    private float mOriginalX, mOriginalY;

    public DeckVerticalRecyclerView(Context context) {
        super(context);
        init(context);
    }

    public DeckVerticalRecyclerView(Context context, final AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public DeckVerticalRecyclerView(Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    private void init(final Context context) {
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        // Touch slop is the travel, in pixels scaled for the device, below which a move is not yet
        // treated as a scroll.
        mTouchSlop = configuration.getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mChildIsScrolling = false;
                setOriginalMotionEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mChildIsScrolling) {
                    // Once the child is scrolling, stop intercepting touch events
                    return false;
                }
                int distanceX = calculateDistanceX(event);
                int distanceY = calculateDistanceY(event);
                // A hand-off needs more horizontal travel than the slop and more horizontal than
                // vertical travel. With a slop of 16, a move of 20 across and 10 down hands off,
                // while 20 across and 25 down stays with the list.
                if (distanceX > mTouchSlop && distanceX > distanceY) {
                    mChildIsScrolling = true;
                    return false;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(event);
    }

    public boolean isScrollingHorizontally() {
        return mChildIsScrolling;
    }

    private void setOriginalMotionEvent(final MotionEvent event) {
        mOriginalX = event.getX();
        mOriginalY = event.getY();
    }

    private int calculateDistanceX(final MotionEvent event) {
        return (int) Math.abs(mOriginalX - event.getX());
    }

    private int calculateDistanceY(final MotionEvent event) {
        return (int) Math.abs(mOriginalY - event.getY());
    }
}
