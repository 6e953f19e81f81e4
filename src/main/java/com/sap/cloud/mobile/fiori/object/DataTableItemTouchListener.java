/*
 * Feeds every touch event the list sees into one gesture detector, whether or not the list is
 * intercepting. The detector's callbacks find the row under the finger and report its adapter
 * position to the listener. Touches are never claimed, so the list keeps handling scrolls as
 * usual. On a tap, a DataTableRow also gets the event, shifted into its own coordinates, to draw
 * its ripple.
 */
package com.sap.cloud.mobile.fiori.object;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sap.cloud.mobile.fiori.common.FioriItemClickListener;

/**
 * Turns taps and long presses on the rows of a data table into calls of a
 * {@link FioriItemClickListener} with the row's adapter position; the tapped row shows its ripple.
 */
class DataTableItemTouchListener implements RecyclerView.OnItemTouchListener {

    private final GestureDetector mGestureDetector;

    DataTableItemTouchListener(@NonNull final RecyclerView recyclerView, @NonNull final FioriItemClickListener listener) {
        mGestureDetector = new GestureDetector(recyclerView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                // A row being removed or not yet bound gives NO_POSITION, so the tap is dropped
                // and false is returned.
                int position = child == null ? RecyclerView.NO_POSITION : recyclerView.getChildAdapterPosition(child);
                if (position == RecyclerView.NO_POSITION) {
                    return false;
                }
                if (child instanceof DataTableRow) {
                    MotionEvent local = MotionEvent.obtain(e);
                    // Rows sit at their left and top inside the list, so a tap at list x 130 on a
                    // row whose left is 100 reaches the ripple at x 30. A copy is shifted so that
                    // the detector's own event is left unchanged.
                    local.offsetLocation(-child.getLeft(), -child.getTop());
                    ((DataTableRow) child).triggerRipple(local);
                    local.recycle();
                }
                listener.onClick(child, position);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                int position = child == null ? RecyclerView.NO_POSITION : recyclerView.getChildAdapterPosition(child);
                // Long presses over empty space or an unbound row are ignored in the same way as
                // taps.
                if (position != RecyclerView.NO_POSITION) {
                    listener.onLongClick(child, position);
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        mGestureDetector.onTouchEvent(e);
        // Returning false never takes the gesture from the list, so it still scrolls while taps
        // are detected.
        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        mGestureDetector.onTouchEvent(e);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
