// Stand-in for io.doist recyclerviewext's StickyHeadersLinearLayoutManager (not served on Maven Central): own code, called members only.
package io.doist.recyclerviewext.sticky_headers;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A vertical linear layout manager that pins the last sticky header above the first visible item
 * at the top of the list. The pinned header is a view of its own, bound to the header's position;
 * the next header pushes it up as it arrives. It is detached while the list lays out or scrolls, so
 * that the linear layout only sees the list's items.
 *
 * @param <T> the adapter, which says which positions are headers
 */
public class StickyHeadersLinearLayoutManager<T extends RecyclerView.Adapter & StickyHeaders> extends LinearLayoutManager {

    private T mAdapter;
    private View mStickyHeader;
    private int mStickyHeaderPosition = RecyclerView.NO_POSITION;

    public StickyHeadersLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        setAdapter(view.getAdapter());
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        super.onAdapterChanged(oldAdapter, newAdapter);
        setAdapter(newAdapter);
    }

    @SuppressWarnings("unchecked")
    private void setAdapter(RecyclerView.Adapter adapter) {
        mStickyHeader = null;
        mStickyHeaderPosition = RecyclerView.NO_POSITION;
        mAdapter = adapter instanceof StickyHeaders ? (T) adapter : null;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // the pinned header is made again after each layout, bound to the data as it is now
        scrapStickyHeader(recycler);
        super.onLayoutChildren(recycler, state);
        if (!state.isPreLayout()) {
            updateStickyHeader(recycler);
        }
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachStickyHeader();
        int scrolled = super.scrollVerticallyBy(dy, recycler, state);
        attachStickyHeader();
        if (scrolled != 0) {
            updateStickyHeader(recycler);
        }
        return scrolled;
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        detachStickyHeader();
        int offset = super.computeVerticalScrollOffset(state);
        attachStickyHeader();
        return offset;
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        detachStickyHeader();
        int extent = super.computeVerticalScrollExtent(state);
        attachStickyHeader();
        return extent;
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        detachStickyHeader();
        int range = super.computeVerticalScrollRange(state);
        attachStickyHeader();
        return range;
    }

    private void detachStickyHeader() {
        if (mStickyHeader != null) {
            detachView(mStickyHeader);
        }
    }

    private void attachStickyHeader() {
        if (mStickyHeader != null) {
            attachView(mStickyHeader);
        }
    }

    /**
     * Pins the header of the first visible item when that header has scrolled above the top, and
     * lets the pinned header go when it is not needed.
     */
    private void updateStickyHeader(RecyclerView.Recycler recycler) {
        int headerPosition = RecyclerView.NO_POSITION;
        View nextHeader = null;
        View firstItem = null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == mStickyHeader) {
                continue;
            }
            if (firstItem == null && getDecoratedBottom(child) > getPaddingTop()) {
                firstItem = child;
            } else if (firstItem != null && mAdapter != null && mAdapter.isStickyHeader(getPosition(child))) {
                nextHeader = child;
                break;
            }
        }
        if (firstItem != null && mAdapter != null) {
            for (int position = getPosition(firstItem); position >= 0; position--) {
                if (mAdapter.isStickyHeader(position)) {
                    headerPosition = position;
                    break;
                }
            }
        }
        boolean needed = headerPosition != RecyclerView.NO_POSITION
                && !(getPosition(firstItem) == headerPosition && getDecoratedTop(firstItem) >= getPaddingTop());
        if (!needed) {
            scrapStickyHeader(recycler);
            return;
        }
        if (mStickyHeader == null || mStickyHeaderPosition != headerPosition) {
            scrapStickyHeader(recycler);
            mStickyHeader = recycler.getViewForPosition(headerPosition);
            mStickyHeaderPosition = headerPosition;
            if (mAdapter instanceof StickyHeaders.ViewSetup) {
                ((StickyHeaders.ViewSetup) mAdapter).setupStickyHeaderView(mStickyHeader);
            }
            addView(mStickyHeader);
            measureChildWithMargins(mStickyHeader, 0, 0);
        }
        int height = getDecoratedMeasuredHeight(mStickyHeader);
        int top = getPaddingTop();
        if (nextHeader != null) {
            top = Math.min(top, getDecoratedTop(nextHeader) - height);
        }
        layoutDecoratedWithMargins(mStickyHeader, getPaddingLeft(), top,
                getPaddingLeft() + getDecoratedMeasuredWidth(mStickyHeader), top + height);
    }

    private void scrapStickyHeader(RecyclerView.Recycler recycler) {
        if (mStickyHeader == null) {
            return;
        }
        View header = mStickyHeader;
        mStickyHeader = null;
        mStickyHeaderPosition = RecyclerView.NO_POSITION;
        if (mAdapter instanceof StickyHeaders.ViewSetup) {
            ((StickyHeaders.ViewSetup) mAdapter).teardownStickyHeaderView(header);
        }
        removeAndRecycleView(header, recycler);
    }
}
