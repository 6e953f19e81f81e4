package com.sap.cloud.mobile.fiori.timeline;

import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sap.cloud.mobile.fiori.timeline.views.TimelineCellView;

/**
 * Keeps the month marker of the topmost timeline cell drawn at the top of the list while the list
 * scrolls; the next month's marker pushes it up as it arrives.
 */
public class TimelineStickyHeader extends RecyclerView.ItemDecoration {

    /**
     * What the list's adapter tells the decoration: which items are month markers, and a marker
     * cell for the month of an item.
     */
    public interface TimelineHeaderInterface {
        TimelineCellView getHeaderAtPosition(int position);

        boolean isHeader(int position);
    }

    private final TimelineHeaderInterface mHeaderInterface;

    public TimelineStickyHeader(@NonNull TimelineHeaderInterface headerInterface) {
        mHeaderInterface = headerInterface;
    }

    @Override
    public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDrawOver(canvas, parent, state);
        View topChild = parent.getChildAt(0);
        int topPosition = topChild == null ? RecyclerView.NO_POSITION : parent.getChildAdapterPosition(topChild);
        if (topPosition == RecyclerView.NO_POSITION) {
            return;
        }
        TimelineCellView header = mHeaderInterface.getHeaderAtPosition(topPosition);
        header.setIsHeaderRtl(parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL, parent.getWidth());
        fixLayoutSize(parent, header);

        int offset = 0;
        View nextHeader = findNextHeader(parent, header.getHeight());
        if (nextHeader != null && nextHeader != topChild) {
            offset = Math.min(0, nextHeader.getTop() - header.getHeight());
        }
        canvas.save();
        canvas.translate(0, offset);
        header.draw(canvas);
        canvas.restore();
    }

    /**
     * @return the first month marker below the top of the list that reaches into the header's
     * height, null if there is none
     */
    private View findNextHeader(RecyclerView parent, int headerHeight) {
        for (int i = 1; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (child.getTop() > headerHeight) {
                return null;
            }
            if (position != RecyclerView.NO_POSITION && mHeaderInterface.isHeader(position)) {
                return child;
            }
        }
        return null;
    }

    private void fixLayoutSize(ViewGroup parent, View header) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
        int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft() + parent.getPaddingRight(),
                ViewGroup.LayoutParams.MATCH_PARENT);
        int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom(),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        header.measure(childWidthSpec, childHeightSpec);
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
    }
}
