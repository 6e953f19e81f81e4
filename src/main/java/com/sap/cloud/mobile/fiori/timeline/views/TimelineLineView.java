package com.sap.cloud.mobile.fiori.timeline.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.material.color.MaterialColors;
import com.sap.cloud.mobile.fiori.R;

/**
 * The chronology bar of a timeline cell: a node for the cell's event, with a line from the
 * previous cell (start line) and one to the next cell (end line). In a vertical bar the node sits
 * beside the cell's timestamp; in a horizontal bar (preview cells) it sits at the start.
 */
public class TimelineLineView extends View {

    /**
     * Which lines a cell draws: the first cell has no start line, the last no end line.
     */
    public enum LineType {
        NORMAL,
        START,
        END,
        ONLY_ONE
    }

    public enum LineOrientation {
        HORIZONTAL,
        VERTICAL
    }

    private LineType mLineType = LineType.NORMAL;
    private LineOrientation mLineOrientation = LineOrientation.VERTICAL;
    private TimelineCellView.TimelineCellState mState = TimelineCellView.TimelineCellState.NOT_SPECIFIED;

    private Drawable mTimelineNode;
    private Drawable mStartLine;
    private Drawable mEndLine;
    /** Node size set by the caller; negative for the size the state gives. */
    private float mNodeSize = -1;
    private float mLineSize;
    private float mLinePadding;
    /** Width of the bar; 0 or less for the node's width. */
    private float mWidth;

    private final float mDefaultNodeSize;
    private final float mSmallNodeSize;
    private final float mNodeCenter;
    @ColorInt
    private final int mLineColor;
    @ColorInt
    private final int mNodeColor;
    @ColorInt
    private final int mPastColor;

    public TimelineLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mSmallNodeSize = getResources().getDimension(R.dimen.timeline_small_node_size);
        mDefaultNodeSize = getResources().getDimension(R.dimen.timeline_node_size);
        mLineSize = getResources().getDimension(R.dimen.timeline_line_width);
        // the node is centred on the timestamp of the cell
        mNodeCenter = getResources().getDimension(R.dimen.timeline_card_margin)
                + getResources().getDimension(R.dimen.timeline_timestamp_margin)
                + getResources().getDimension(R.dimen.timeline_timestamp_height) / 2;
        mLineColor = MaterialColors.getColor(context, R.attr.sap_fiori_color_section_divider,
                ContextCompat.getColor(context, R.color.divider_color));
        mNodeColor = MaterialColors.getColor(context, R.attr.sap_fiori_color_t4,
                ContextCompat.getColor(context, R.color.timeline_today_circle));
        mPastColor = ContextCompat.getColor(context, R.color.timeline_past_timestamp_color);
    }

    /**
     * @param position position of the cell in its list
     * @param count    number of cells in the list
     * @param reversed whether the list shows its last cell first
     * @return the lines the cell at the position draws
     */
    public static LineType getTimelineViewType(int position, int count, boolean reversed) {
        if (count <= 1) {
            return LineType.ONLY_ONE;
        }
        int first = reversed ? count - 1 : 0;
        int last = reversed ? 0 : count - 1;
        if (position == first) {
            return LineType.START;
        }
        return position == last ? LineType.END : LineType.NORMAL;
    }

    public void initLine(LineType lineType) {
        mLineType = lineType == null ? LineType.NORMAL : lineType;
        invalidate();
    }

    /**
     * Sets the width of the bar, in pixels; 0 or less fits the node.
     */
    public void setWidth(float width) {
        mWidth = width;
        requestLayout();
    }

    @Nullable
    public Drawable getTimelineNode() {
        return mTimelineNode;
    }

    /**
     * Sets the node's image; null draws a circle that tells the cell's state.
     */
    public void setTimelineNode(@Nullable Drawable node) {
        mTimelineNode = node;
        requestLayout();
        invalidate();
    }

    public void setTimelineNode(@Nullable Drawable node, int size) {
        mNodeSize = size;
        setTimelineNode(node);
    }

    public void setTimelineNodeColor(@ColorInt int color) {
        if (mTimelineNode != null) {
            mTimelineNode.mutate().setTint(color);
            invalidate();
        }
    }

    public float getNodeSize() {
        return mNodeSize;
    }

    /**
     * Sets the size of the node, in pixels; a negative size gives the state's size.
     */
    public void setNodeSize(float size) {
        mNodeSize = size;
        requestLayout();
        invalidate();
    }

    public void setStartLine(@Nullable Drawable line) {
        mStartLine = line;
        invalidate();
    }

    public void setEndLine(@Nullable Drawable line) {
        mEndLine = line;
        invalidate();
    }

    public void setStartLine(@DrawableRes int resId) {
        setStartLine(ContextCompat.getDrawable(getContext(), resId));
    }

    public void setEndLine(@DrawableRes int resId) {
        setEndLine(ContextCompat.getDrawable(getContext(), resId));
    }

    /**
     * Sets the thickness of the lines, in pixels.
     */
    public void setLineSize(float size) {
        mLineSize = size;
        invalidate();
    }

    /**
     * Sets the gap between the node and each line, in pixels.
     */
    public void setLinePadding(float padding) {
        mLinePadding = padding;
        invalidate();
    }

    public void setState(TimelineCellView.TimelineCellState state) {
        mState = state == null ? TimelineCellView.TimelineCellState.NOT_SPECIFIED : state;
        requestLayout();
        invalidate();
    }

    public void setLineOrientation(LineOrientation orientation) {
        if (orientation != null && orientation != mLineOrientation) {
            mLineOrientation = orientation;
            requestLayout();
        }
    }

    /**
     * @return the size of the node drawn, 0 for month markers
     */
    private float nodeSize() {
        if (mState == TimelineCellView.TimelineCellState.MONTH) {
            return 0;
        }
        if (mNodeSize >= 0) {
            return mNodeSize;
        }
        return mState == TimelineCellView.TimelineCellState.NOT_SPECIFIED
                || mState == TimelineCellView.TimelineCellState.TODAY ? mSmallNodeSize : mDefaultNodeSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float node = Math.max(nodeSize(), Math.max(mSmallNodeSize, mLineSize));
        if (mLineOrientation == LineOrientation.HORIZONTAL) {
            setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                    resolveSize((int) Math.ceil(node), heightMeasureSpec));
        } else {
            int width = (int) Math.ceil(mWidth > 0 ? mWidth : node);
            int height = (int) Math.ceil(mNodeCenter + node / 2);
            setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean horizontal = mLineOrientation == LineOrientation.HORIZONTAL;
        float node = nodeSize();
        float length = horizontal ? getWidth() : getHeight();
        float across = horizontal ? getHeight() : getWidth();
        // centre of the node along the bar; a horizontal bar starts with it
        float center = horizontal ? Math.max(node, mSmallNodeSize) / 2 : Math.min(mNodeCenter, length / 2);
        if (horizontal && getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
            center = length - center;
        }
        float gap = node > 0 ? node / 2 + mLinePadding : 0;
        boolean startLine = mLineType == LineType.NORMAL || mLineType == LineType.END;
        boolean endLine = mLineType == LineType.NORMAL || mLineType == LineType.START;
        if (horizontal) {
            startLine = false;
            endLine = true;
        }
        if (startLine) {
            drawLine(canvas, mStartLine, horizontal, 0, center - gap, across);
        }
        if (endLine) {
            if (horizontal && getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
                drawLine(canvas, mEndLine, true, 0, center - gap, across);
            } else {
                drawLine(canvas, mEndLine, horizontal, center + gap, length, across);
            }
        }
        if (node > 0) {
            Drawable nodeDrawable = mTimelineNode != null ? mTimelineNode : stateNode();
            float start = center - node / 2;
            float top = (across - node) / 2;
            if (horizontal) {
                nodeDrawable.setBounds(Math.round(start), Math.round(top), Math.round(start + node), Math.round(top + node));
            } else {
                nodeDrawable.setBounds(Math.round(top), Math.round(start), Math.round(top + node), Math.round(start + node));
            }
            nodeDrawable.draw(canvas);
        }
    }

    private void drawLine(Canvas canvas, @Nullable Drawable line, boolean horizontal, float from, float to, float across) {
        if (to <= from) {
            return;
        }
        Drawable drawable = line;
        if (drawable == null) {
            GradientDrawable plain = new GradientDrawable();
            plain.setColor(mLineColor);
            drawable = plain;
        }
        float side = (across - mLineSize) / 2;
        if (horizontal) {
            drawable.setBounds(Math.round(from), Math.round(side), Math.round(to), Math.round(side + mLineSize));
        } else {
            drawable.setBounds(Math.round(side), Math.round(from), Math.round(side + mLineSize), Math.round(to));
        }
        drawable.draw(canvas);
    }

    /**
     * @return a circle for the state: filled grey for past events, filled for done ones, a ring
     * for upcoming ones
     */
    private Drawable stateNode() {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        switch (mState) {
            case PAST:
                circle.setColor(mPastColor);
                break;
            case UPCOMING:
            case PAST_UPCOMING:
            case START:
                circle.setColor(ContextCompat.getColor(getContext(), R.color.colorSurface));
                circle.setStroke(Math.max(1, Math.round(mLineSize)),
                        mState == TimelineCellView.TimelineCellState.PAST_UPCOMING ? mPastColor : mNodeColor);
                break;
            default:
                circle.setColor(mNodeColor);
                break;
        }
        return circle;
    }
}
