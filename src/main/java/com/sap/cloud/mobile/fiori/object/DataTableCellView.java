package com.sap.cloud.mobile.fiori.object;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.sap.cloud.mobile.fiori.R;
import com.sap.cloud.mobile.fiori.common.Utility;

/**
 * Class for data table cell in {@link DataTableView}
 *
 */

public class DataTableCellView extends ViewGroup {

     /**
      * Shared by all cells. The outline is rebuilt from the view's current size on every call, so
      * one instance serves any image size.
      */
     protected static ViewOutlineProvider sRoundRectOutlineProvider = new ViewOutlineProvider() {
        @Override
        public void getOutline(View view, Outline outline) { 
            int cornerRadius = (int) view.getResources().getDimension(R.dimen.object_cell_image_radius);
            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
        }
    };

    //the layout height ratios to judge if the text has new lines
    public static final float ONE_LINE_MULT = 0.5f;
    /**
     * Thresholds relative to mLineHeight used by getMessageLines. With a line height of 20, text
     * of 30 or more counts as 2 lines and 10 to 29 as 1 line.
     */
    public static final float TWO_LINE_MULT = 1.5f;

    protected AppCompatTextView mTextView;
    protected ImageView mImageView;
    protected boolean mStickyMode;
    protected boolean mIsHeader;
    protected int mLines;

    protected int mIndex;
    protected int mColumnWidth;
    protected int mRowSize;
    protected int mCellHeight; // resolved when measuring text

    protected int mImageSize;
    protected int mMaxImageSize;
    protected int mSeparatorWidth; // column seperator width

    protected int mLineHeight;
    protected int m1lineHeight;
    protected int m2linesHeight;
    protected int mHeaderHeight;
    protected int mPaddingH;
    protected int mEdgePaddingH;
    protected int mPaddingOffset;
    protected int mHeaderPaddingV;

    private boolean mIsTablet;
    private boolean mIsRtl;

    /**
     * Dimensions, RTL and tablet state are read once here. A later configuration change is not
     * reflected in an existing cell.
     */
    public DataTableCellView(Context context) {
        super(context);
        mIsRtl = Utility.isRTL();
        mSeparatorWidth = (int)getResources().getDimension(R.dimen.data_table_separator);
        mLineHeight = (int)getResources().getDimension(R.dimen.data_table_line_height);
        m1lineHeight = (int)getResources().getDimension(R.dimen.data_table_row_height_1line);
        m2linesHeight = (int)getResources().getDimension(R.dimen.data_table_row_height_2lines);
        mHeaderHeight = (int)getResources().getDimension(R.dimen.data_table_row_height_header);
        mPaddingH = (int)getResources().getDimension(R.dimen.data_table_columns_padding_h);
        mEdgePaddingH = (int)getResources().getDimension(R.dimen.data_table_edge_padding_h);
        mPaddingOffset = (int)getResources().getDimension(R.dimen.data_table_padding_offset);
        mHeaderPaddingV = (int)getResources().getDimension(R.dimen.data_table_columns_padding_v_header);
        mMaxImageSize = (int) getResources().getDimension(R.dimen.object_cell_image_size);
        //Initialize the lines as 1
        mLines = 1;

        mIsTablet = Utility.isTablet(context);
        mTextView = new AppCompatTextView(context);

        addView(mTextView);
        mImageView = new AppCompatImageView(context);
        mImageView.setOutlineProvider(sRoundRectOutlineProvider);
        // Clipping is required for the rounded outline to affect the drawn image.
        mImageView.setClipToOutline(true);
        addView(mImageView);
        setBackground(null);
        setFocusable(true);
    }

    /**
     * <p>Change the header status of this cell.</p>
     *
     * @param isHeader
     *      true if this cell belongs to the header.
     */
    public void setHeader(boolean isHeader){
        mIsHeader = isHeader;
    }

    /**
     * <p>Set this cell in sticky mode or not.</p>
     *
     * @param isSticky
     *      true if this cell will be sticky mode.
     */
    public void setStickyMode(boolean isSticky){
        mStickyMode = isSticky;
    }

    /**
     * <p>Set the max number of lines to use in data table.</p>
     *
     * @param lines
     *      the max number of lines to use for content in this cell.
     */
    public void setLines(int lines){
        mLines = lines;
    }

    /**
     * Set the text content of this cell.
     *
     * @param text the text to display.
     */
    public void setText(CharSequence text) {
        mTextView.setText(text);
    }

    /**
     * <p>Return a TextView for the current cell.</p>
     *
     * <p>Programmers should not be enticed to force the TextView for any purpose.</p>
     *
     * @return AppCompatTextView
     *      the {@link DataTableCellView#mTextView} for the current cell.
     */
    public TextView getTextView() {
        return mTextView;
    }

    /**
     * Set a drawable as the content of this cell. New images will always be scaled to the initial
     * image size.
     *
     * @param drawable an Drawable object to be used as the image.
     */
    public void setImage(final Drawable drawable) {
        mImageView.setImageDrawable(drawable);
    }

    /**
     * Allows setting an accessibility description for the image for Talkback.
     *
     * @param resourceId the resource the description for Talkback.
     */
    public void setImageDescription(final @StringRes int resourceId) {
        setImageDescription(getContext().getText(resourceId));
    }

    /**
     * Allows setting an accessibility description for the image for Talkback.
     *
     * @param contentDescription the description for Talkback.
     */
    public void setImageDescription(final @Nullable CharSequence contentDescription) {
        mImageView.setContentDescription(contentDescription);
    }

    /**
     * Return an ImageView for the current cell.
     *
     * <p>Programmers should not be enticed to force the drawable on the ImageView for any purpose. </p>
     *
     * @return ImageView
     *      the {@link DataTableCellView#mImageView} for current cell
     */
    public ImageView getImageView() {
        return mImageView;
    }

    @Override
    @SuppressWarnings({"nullness"})
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Subtracts edge padding for the first and last columns, inner padding otherwise, plus one
        // more inner padding. For example, column 200, edge 16 and inner 8 give 176 at the edges
        // and 184 in the middle.
        int width = mColumnWidth - ((mIndex == 0 || mIndex == mRowSize - 1) ?
                mEdgePaddingH : mPaddingH) - mPaddingH;
        int wms = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        // An unspecified height lets the text report its natural height, which getMessageLines
        // turns into a line count.
        int hms = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        mTextView.measure(wms, hms);
        mImageView.measure(widthMeasureSpec, heightMeasureSpec);
        // Clamped so a column narrower than its paddings yields image size 0 rather than a
        // negative size.
        int availableWidth = Math.max(width, 0);
        if(mIsTablet){
            // On tablets the image may grow by twice mPaddingOffset, still capped at
            // mMaxImageSize.
            mImageSize = Math.min(availableWidth + mPaddingOffset * 2, mMaxImageSize);
        }
        else{
            mImageSize = Math.min(availableWidth, mMaxImageSize);
        }
        int height;
        if(mIsHeader){
            height = mHeaderHeight;
        }else{
            // Headers use a fixed height. Otherwise the one-line height applies when mLines is 1
            // or the text measures as one line. Any other count, including 0 for text under half a
            // line, gives the two-line height.
            if(mLines == 1 || (getMessageLines() == 1)){
                height = m1lineHeight;
            }else{
                height = m2linesHeight;
            }
        }
        // Stored for onLayout and getCellHeight, so both depend on a prior measure pass.
        mCellHeight = height;
        // Measured width is the padded text width, not mColumnWidth.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = 0;
        if(mIsHeader){
            top = mHeaderPaddingV;
        }else {
            // Text is centred vertically within the row height chosen in onMeasure.
            top = (mCellHeight - mTextView.getMeasuredHeight()) / 2;
        }
        if(!isImage()){
            // The text ends mSeparatorWidth short of its measured width.
            int right = mTextView.getMeasuredWidth() - mSeparatorWidth;
            mTextView.layout(0, top, right, top + mTextView.getMeasuredHeight());
        }else{
            int left = 0;
            // Only full-size images are offset. Smaller images sit at left 0. On phones, the first
            // and last columns shift by part of mPaddingH, mirrored for RTL, and every left edge
            // is clamped at 0.
            if(mImageSize >= mMaxImageSize){
                if(mIsRtl) {
                    if (mIndex == 0 && !mIsTablet) {
                        left = Math.max((getWidth() - mImageSize) / 2 + mPaddingH / 2, 0);
                    } else if (mIndex == mRowSize - 1 && !mIsTablet) {
                        left = Math.max((getWidth() - mImageSize) / 2 - mPaddingH, 0);
                    } else {
                        left = Math.max((getWidth() - mImageSize) / 2, 0);
                    }
                }else{
                    if (mIndex == 0 && !mIsTablet) {
                        left = Math.max((getWidth() - mImageSize) / 2 - mPaddingH / 2, 0);
                    } else if (mIndex == mRowSize - 1 && !mIsTablet) {
                        left = Math.max((getWidth() - mImageSize) / 2 + mPaddingH, 0);
                    } else {
                        left = Math.max((getWidth() - mImageSize) / 2, 0);
                    }
                }
            }
            // The image is a square of mImageSize, centred vertically in the row.
            top = (mCellHeight - mImageSize) / 2;
            mImageView.layout(left, top, left + mImageSize, top + mImageSize);
        }
    }

    /**
     * Return the lines used to show current TextView's content.
     *
     * @return the int of lines.
     */
    protected int getMessageLines(){
        int lines = 0;
        if(mTextView != null) {
            int textHeight = mTextView.getMeasuredHeight();
            if (textHeight >= (int) (mLineHeight * TWO_LINE_MULT)) {
                lines = 2;
            } else if (textHeight >= (int) (mLineHeight * ONE_LINE_MULT)) {
                lines = 1;
            }
        }
        return lines;
    }

    /**
     * Set the column width for this cell.
     *
     * @param columnWidth the width of the column.
     */
    public void setColumnWidth(int columnWidth){
        mColumnWidth = columnWidth;
    }

    /**
     * Return the cell's height for rows measuring.
     *
     * <p>Should be called after onMeasure()</p>
     *
     * @return the int of cell's height
     */
    public int getCellHeight(){
        return mCellHeight;
    }

    /**
     * Return whether this cell has an image.
     *
     * @return whether this cell has an image.
     */
    public boolean isImage(){
        // Any drawable makes this an image cell, and its text is then not laid out.
        return mImageView.getDrawable() != null;
    }

    /**
     * Set current column index of current cell, using in onLayout()
     *
     * @param index int.
     */
    public void setIndex(int index){
        mIndex = index;
    }

    /**
     * Set row size for current cell, using in onLayout().
     *
     * @param rowSize For datatable is the total number of the columns.
     */
    public void setRowSize(int rowSize){
        // Together with the index, this identifies the last column, which gets edge padding and
        // its own image offset.
        mRowSize = rowSize;
    }

}
