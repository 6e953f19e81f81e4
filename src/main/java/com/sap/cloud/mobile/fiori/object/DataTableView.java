/*
 * Shows a scrollable table as two RecyclerViews that share one DataTableProvider adapter. The main
 * one holds full rows inside a horizontal scroll view; the second is laid over it and shows only
 * the first column when sticky mode is on. A pair of scroll listeners mirrors each recycler's
 * scrolling onto the other. Touch handling in DataTableRecyclerView forwards horizontal drags to
 * the shared scroll view and raises the sticky column once the table leaves its start edge.
 * onLayout sizes both recyclers from the widths reported by the row at adapter position 0. An
 * optional orientation listener refreshes the adapter after a rotation; it is enabled on attach
 * and disabled on detach.
 */
package com.sap.cloud.mobile.fiori.object;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.target.Target;
import com.google.android.material.color.MaterialColors;
import com.sap.cloud.mobile.fiori.R;
import com.sap.cloud.mobile.fiori.common.FioriItemClickListener;
import com.sap.cloud.mobile.fiori.common.FioriOrientationListener;
import com.sap.cloud.mobile.fiori.common.Utility;

import io.doist.recyclerviewext.sticky_headers.StickyHeaders;
import io.doist.recyclerviewext.sticky_headers.StickyHeadersLinearLayoutManager;

import org.apache.commons.lang3.Validate;

public class DataTableView extends ViewGroup {

    protected DataTableProvider mAdapter;
    protected boolean mStickyMode;
    protected boolean mShouldAttachOrientationListener;
    protected FioriItemClickListener mClickListener;
    private DataTableHorizontalScrollView mHorizontalScrollView;
    private DataTableRecyclerView mRecyclerView;
    private DataTableRecyclerView mStickyView;
    private FioriOrientationListener mOrientationListener;
    private boolean mInitialLoad = true;
    private boolean mIsRtl = Utility.isRTL();

    public DataTableView(Context context) {
        this(context, null);
    }

    public DataTableView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DataTableView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public DataTableView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mHorizontalScrollView = new DataTableHorizontalScrollView(context);
        mHorizontalScrollView.setFocusable(false);
        // mStickyView is still null here, so the main recycler starts with no peer;
        // setRecyclerView fills it in once the sticky view exists.
        mRecyclerView = new DataTableRecyclerView(context, mHorizontalScrollView, mStickyView);
        mRecyclerView.setFocusable(false);
        mRecyclerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // With auto-measure off, the recycler sizes itself from the measure specs rather than from
        // laid-out children; the real width is set later in onLayout from the header row.
        mRecyclerView.setLayoutManager(new StickyHeadersLinearLayoutManager<DataTableProvider>(context) {
            @Override
            public boolean isAutoMeasureEnabled() {
                return false;
            }
        });
        mRecyclerView.addItemDecoration(new KeylineDividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        // Relays taps and long presses to mClickListener, which is read when each event fires, so
        // setClickListener works even after construction and a null listener simply drops the
        // event.
        mRecyclerView.addOnItemTouchListener(new DataTableItemTouchListener(mRecyclerView, new FioriItemClickListener() {

            @Override
            public void onClick(View view, int position) {
                if (mClickListener != null) {
                    mClickListener.onClick(view, position);
                }
            }

            @Override
            public void onLongClick(View view, int position) {
                if (mClickListener != null) {
                    mClickListener.onLongClick(view, position);
                }
            }
        }));
        // Fixed size tells RecyclerView that adapter changes never alter its own bounds, so item
        // updates don't trigger a full relayout of this view.
        mRecyclerView.setHasFixedSize(true);
        // Nested scrolling is off so vertical scrolls stay inside the table instead of being
        // dispatched to scrolling parents.
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setBackgroundColor(MaterialColors.getColor(this, R.attr.sap_fiori_color_t5, getResources().getColor(R.color.colorSurface, null)));
        mHorizontalScrollView.setRecyclerView(mRecyclerView);
        // Added before the sticky view, so the sticky view draws on top of the main rows.
        addView(mHorizontalScrollView);

        mStickyView = new DataTableRecyclerView(context, mHorizontalScrollView, mRecyclerView);
        mStickyView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mStickyView.setLayoutManager(new StickyHeadersLinearLayoutManager<DataTableProvider>(context) {
            @Override
            public boolean isAutoMeasureEnabled() {
                return false;
            }
        });
        mStickyView.addItemDecoration(new KeylineDividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        mStickyView.setHasFixedSize(true);
        mStickyView.setNestedScrollingEnabled(false);
        // The opaque background lets the sticky column hide the main table's first column
        // scrolling underneath it.
        mStickyView.setBackgroundColor(MaterialColors.getColor(this, R.attr.sap_fiori_color_t5, getResources().getColor(R.color.colorSurface, null)));
        mStickyView.addOnItemTouchListener(new DataTableItemTouchListener(mStickyView, new FioriItemClickListener() {

            @Override
            public void onClick(View view, int position) {
                if (mClickListener != null) {
                    mClickListener.onClick(view, position);
                }
            }

            @Override
            public void onLongClick(View view, int position) {
                if (mClickListener != null) {
                    mClickListener.onLongClick(view, position);
                }
            }
        }));
        // Marks this recycler as the sticky column: onTouchEvent then reads the row width from its
        // peer and applies elevation to itself rather than to the peer.
        mStickyView.setIsStickyColumn(true);
        // Completes the two-way link between the recyclers; the sticky view already received the
        // main recycler in its constructor.
        mRecyclerView.setRecyclerView(mStickyView);
        addView(mStickyView);

        // An array lets each anonymous listener refer to the other one before both exist, since
        // captured locals must be effectively final.
        final RecyclerView.OnScrollListener[] scrollListeners = new RecyclerView.OnScrollListener[2];
        scrollListeners[0] = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Detaching the peer's listener during scrollBy keeps the echoed onScrolled from
                // scrolling this view back, which would otherwise ping-pong without end; e.g. main
                // scrolls dy=30, sticky scrolls 30, and nothing is sent back.
                mStickyView.removeOnScrollListener(scrollListeners[1]);
                mStickyView.scrollBy(dx, dy);
                mStickyView.addOnScrollListener(scrollListeners[1]);
            }
        };
        scrollListeners[1] = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                mRecyclerView.removeOnScrollListener(scrollListeners[0]);
                mRecyclerView.scrollBy(dx, dy);
                mRecyclerView.addOnScrollListener(scrollListeners[0]);
            }
        };
        mRecyclerView.addOnScrollListener(scrollListeners[0]);
        mStickyView.addOnScrollListener(scrollListeners[1]);

        setShouldAttachOrientationListener(mShouldAttachOrientationListener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec sizes whatever their mode and reports them as exact; e.g. AT_MOST 1080
        // wide gives a measured width of 1080. Only the sticky view is measured here.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        mStickyView.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // First lays the main recycler over the view's bounds so its rows exist; once row 0 is
        // available it is laid out again at the real row width.
        mRecyclerView.layout(0, 0, this.getWidth(), this.getHeight());
        int firstColumnWidth = 0;

        // Size the table and the sticky column from the first laid-out row
        if (mRecyclerView.getAdapter() != null && mRecyclerView.findViewHolderForAdapterPosition(0) != null) {
            // Position 0 is always the header row, so its first-column and total widths size the
            // whole table.
            firstColumnWidth = ((DataTableProvider.DataTableRowViewHolder) mRecyclerView.findViewHolderForAdapterPosition(0))
                    .getRow().getFirstColumnWidth();
            int width = ((DataTableProvider.DataTableRowViewHolder) mRecyclerView.findViewHolderForAdapterPosition(0)).getRow().getRowWidth();
            mRecyclerView.layout(0, 0, width, this.getHeight());

            if (mStickyMode) {
                if (mIsRtl) {
                    // In RTL the sticky column sits at the right edge; e.g. view width 1080 and
                    // first column 300 place it from 780 to 1080.
                    mStickyView.layout(this.getWidth() - firstColumnWidth, 0, this.getWidth(), this.getHeight());
                } else {
                    mStickyView.layout(0, 0, firstColumnWidth, this.getHeight());
                }
            } else {
                // Without sticky mode the overlay collapses to zero size so it neither shows nor
                // receives touches.
                mStickyView.layout(0, 0, 0, 0);
            }
        }
        mHorizontalScrollView.layout(0, 0, this.getWidth(), this.getHeight());
        // The flag is cleared only after a positive first-column width, so it waits for a layout
        // in which row 0 exists. In RTL the table is then scrolled by a full width so its
        // right-hand start edge is shown first.
        if (mInitialLoad && firstColumnWidth > 0) {
            if (mIsRtl) {
                mHorizontalScrollView.scrollBy(mHorizontalScrollView.getWidth(), 0);
            }
            mInitialLoad = false;
        }
    }

    /**
     * Set the adapter to render the table
     *
     * @param adapter the DataTableProvider adapter
     */
    public void setAdapter(DataTableProvider adapter) {
        if (adapter != null) {
            // Sticky mode is pushed to the adapter before attaching, because onCreateViewHolder
            // reads it when building each row.
            adapter.setStickyMode(mStickyMode);
            mAdapter = adapter;
            mRecyclerView.setAdapter(mAdapter);
            if (mStickyMode) {
                // Both recyclers bind the same adapter instance; the sticky view only gets it in
                // sticky mode.
                mStickyView.setAdapter(mAdapter);
            }
        } else {
            mAdapter = null;
            mRecyclerView.setAdapter(null);
            mStickyView.setAdapter(null);
        }
    }

    /**
     * Set the sticky mode
     *
     * @param stickyMode true to enable sticky first column, false otherwise
     */
    public void setStickyMode(boolean stickyMode) {
        mStickyMode = stickyMode;
        if (mAdapter != null) {
            // onCreateViewHolder reads the adapter's flag, so rows built from now on use the new
            // mode; the sticky view is attached or detached to match.
            mAdapter.setStickyMode(mStickyMode);
            mStickyView.setAdapter(mStickyMode ? mAdapter : null);
        }
    }

    /**
     * Set the click listener to handle user click event
     *
     * @param clickListener FioriItemClickListener implementation
     */
    public void setClickListener(FioriItemClickListener clickListener) {
        mClickListener = clickListener;
    }

    /**
     * Set the switch of the listener for device orientation change.
     * If true, the table will reload according to new orientation
     *
     * @param shouldAttachOrientationListener true to enable orientation listener, false otherwise
     */
    public void setShouldAttachOrientationListener(boolean shouldAttachOrientationListener) {
        mShouldAttachOrientationListener = shouldAttachOrientationListener;
        setOrientationListener();
    }

    private void setOrientationListener() {
        if (mShouldAttachOrientationListener == true) {
            if (mOrientationListener == null) {
                // Created once and reused on later calls while the switch stays on.
                mOrientationListener = new FioriOrientationListener(getContext()) {
                    @Override
                    public void changeOrientation(int originOrientation) {
                        // Waits for the first layout after the rotation, then removes itself so it
                        // runs once. It also re-arms the initial RTL scroll and rebinds every row
                        // to fit the new dimensions.
                        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                            @Override
                            public void onGlobalLayout() {
                                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                mInitialLoad = true;
                                if (mAdapter != null) {
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                };
            }
            // Enabled only if the device can report orientation; otherwise the listener exists but
            // stays inactive.
            if (mOrientationListener.canDetectOrientation()) {
                mOrientationListener.enable();
            }
        } else {
            if (mOrientationListener != null) {
                mOrientationListener.disable();
            }
            // Dropped so that turning the switch on again builds a new listener.
            mOrientationListener = null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // never intercept, so touch events always reach the child views
        return false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-enables the listener that onDetachedFromWindow disabled but kept, provided the switch
        // is still on.
        setOrientationListener();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mOrientationListener != null) {
            mOrientationListener.disable();
        }
        super.onDetachedFromWindow();
    }

    /**
     * DataTableProvider defines a custom view adapter for DataTableView.
     * like all RecyclerView adapters, DataTableProvider implementations MUST use view holder pattern, see {@link RecyclerView.Adapter}
     */
    public static abstract class DataTableProvider extends RecyclerView.Adapter<DataTableProvider.DataTableRowViewHolder>
            implements StickyHeaders, StickyHeaders.ViewSetup {
        /**
         * Row 0 gets its own view type so it is built as a header row; every other position shares
         * ITEM_TYPE.
         */
        static final int HEADER_TYPE = -1;
        static final int ITEM_TYPE = 0;

        protected boolean mStickyMode;

        @Override
        public final DataTableRowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every holder wraps a DataTableRow; the method is final so subclasses cannot supply
            // other views, which the DataTableRow casts elsewhere depend on.
            DataTableRow row = new DataTableRow(parent.getContext());
            row.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            if (viewType == HEADER_TYPE) {
                row.setHeader(true);
            }
            if (mStickyMode) {
                row.setStickyMode(true);
            }
            return new DataTableRowViewHolder(row);
        }

        protected void setStickyMode(boolean stickyMode) {
            mStickyMode = stickyMode;
        }

        @Override
        public void setupStickyHeaderView(View stickyHeader) {
            // Lifts the header row while it is stuck to the top; teardownStickyHeaderView sets it
            // back to zero.
            stickyHeader.setElevation(stickyHeader.getContext().getResources()
                    .getDimension(R.dimen.data_table_header_elevation));
        }

        @Override
        public void teardownStickyHeaderView(View stickyHeader) {
            stickyHeader.setElevation(0);
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? HEADER_TYPE : ITEM_TYPE;
        }

        @Override
        public boolean isStickyHeader(int position) {
            // Only the first row sticks, which matches the header type given in getItemViewType.
            return position == 0;
        }

        /**
         * DataTableRowViewHolder defines ViewHolder pattern of rendering data for an individual row
         */
        public static class DataTableRowViewHolder extends RecyclerView.ViewHolder {
            public DataTableRow mRow;
            public Target target;

            DataTableRowViewHolder(View itemView) {
                super(itemView);
                // Fails with an IllegalArgumentException if the item view is not a DataTableRow,
                // before the cast below.
                Validate.isInstanceOf(DataTableRow.class, itemView);
                mRow = (DataTableRow) itemView;
            }

            /**
             * Retrieves the DataTableRow instance
             *
             * @return current DataTableRow instance
             */
            public DataTableRow getRow() {
                return mRow;
            }
        }
    }

    /**
     * A RecyclerView that passes horizontal finger movement to the shared scroll view while the
     * base class handles vertical scrolling. mRecyclerView is the peer recycler, mX the last raw
     * x, and mScrollBegin marks that the next move starts a new drag.
     */
    public static class DataTableRecyclerView extends RecyclerView {
        private boolean mIsRtl;
        private int mRowWidth;
        private boolean mScrollBegin = true;
        private boolean mIsStickyColumn;
        private float mX;
        private DataTableHorizontalScrollView mHorizontalScrollView;
        private RecyclerView mRecyclerView;

        public DataTableRecyclerView(Context context) {
            super(context);
        }

        public DataTableRecyclerView(Context context, DataTableHorizontalScrollView horizontalScrollView, RecyclerView recyclerView) {
            super(context);
            mHorizontalScrollView = horizontalScrollView;
            mRecyclerView = recyclerView;
        }

        // Forward horizontal drags to the shared horizontal scroll view
        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // The base class handles vertical scrolling first. The row width then comes from row 0
            // of the main recycler: the peer when this is the sticky column, else this view
            // itself.
            super.onTouchEvent(e);
            mIsRtl = Utility.isRTL();
            if (mIsStickyColumn) {
                if (mRecyclerView != null && mRecyclerView.getAdapter() != null && mRecyclerView.findViewHolderForAdapterPosition(0) != null) {
                    mRowWidth = ((DataTableProvider.DataTableRowViewHolder) mRecyclerView.findViewHolderForAdapterPosition
                            (0)).getRow().getRowWidth();
                }
            } else {
                if (getAdapter() != null && findViewHolderForAdapterPosition(0) != null) {
                    mRowWidth = ((DataTableProvider.DataTableRowViewHolder) findViewHolderForAdapterPosition(0)).getRow().getRowWidth();
                }
            }

            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mX = e.getRawX();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The first move of a drag resets the baseline to the current x, so the first
                    // step scrolls by zero.
                    if (mScrollBegin) {
                        mX = e.getRawX();
                        mScrollBegin = false;
                    }
                    float currentX = e.getRawX();
                    // Scrolls by the finger's travel against its direction; e.g. a drag from x=500
                    // to x=470 increases the scroll by 30, so the content follows the finger.
                    mHorizontalScrollView.scrollBy((int) (mX - currentX), 0);
                    mX = currentX;
                    break;
                case MotionEvent.ACTION_UP:
                    // Applies the last bit of movement and re-arms mScrollBegin for the next drag.
                    if (mScrollBegin) {
                        mX = e.getRawX();
                        mScrollBegin = false;
                    }
                    currentX = e.getRawX();
                    mHorizontalScrollView.scrollBy((int) (mX - currentX), 0);
                    mScrollBegin = true;
                    break;
            }

            // Elevate the sticky column only while the table is scrolled away from its start edge
            if ((!mIsRtl && mHorizontalScrollView.getScrollX() == 0) || (mIsRtl && mHorizontalScrollView.getScrollX() >= mRowWidth - Resources.getSystem()
                    .getDisplayMetrics().widthPixels)) {
                if (mIsStickyColumn) {
                    setTranslationZ(0f);
                } else {
                    mRecyclerView.setTranslationZ(0f);
                }
            } else {
                if (mIsStickyColumn) {
                    setTranslationZ(getResources().getDimension(R.dimen.data_table_header_elevation));
                } else {
                    mRecyclerView.setTranslationZ(getResources().getDimension(R.dimen.data_table_header_elevation));
                }
            }
            // Always consumes the event, so this view keeps receiving the rest of each gesture.
            return true;
        }

        protected void setRecyclerView(DataTableRecyclerView recyclerView) {
            mRecyclerView = recyclerView;
        }

        protected void setIsStickyColumn(boolean isStickyColumn) {
            mIsStickyColumn = isStickyColumn;
        }
    }
}
