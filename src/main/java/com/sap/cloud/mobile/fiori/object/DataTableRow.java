package com.sap.cloud.mobile.fiori.object;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.color.MaterialColors;
import com.sap.cloud.mobile.fiori.R;
import com.sap.cloud.mobile.fiori.common.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Configurable Row for {@link DataTable}.
 * <p>
 * The DataRow is used to configure an individual row in a Fiori grid table. It
 * will set any text into a
 * {@link android.widget.TextView}. The row supports one or two-line mode, see
 * {@link #setLines(int)} for more information.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class DataTableRow extends ViewGroup {

    /**
     * Align text to the start.
     */
    public static final int ALIGN_START = 0;
    /**
     * Align text to the end.
     */
    public static final int ALIGN_END = 1;

    protected boolean mStickyMode;
    protected boolean mIsHeader;
    // Stays null until setColumnWidths runs.
    protected int [] mPixelColumnWidths;
    // Starts empty, so the setters skip the rebuild until widths are given.
    protected float [] mRawColumnWidths = new float [] {};
    protected int mColumnMaxWidth;

    private boolean mIsRtl = Utility.isRTL();
    protected int mMinHeight;
    protected int mStickyMaxWidth;
    protected int mSeparatorWidth;
    protected int mColumnDefaultWidth;
    protected int mEdgePaddingH;
    protected int mColumnPaddingH;
    protected int mImageColumnOffset;
    private boolean mIsTablet;
    protected int mHeaderHeight;
    protected int m1lineHeight;
    protected int m1lineImageHeight;
    protected int m2linesHeight;
    protected int mDefaultTextSize;
    protected int mDefaultLineHeight;
    protected int mDefaultHeaderTextSize;
    protected int mDefaultHeaderLineHeight;
    protected boolean mRowHasImage;
    protected int mDynamicColumnMinWidth;
    protected int mLines = 1;
    // -1 means there is no dynamic column.
    protected int mDynamicIndex = -1;
    protected int[] mAlignments = new int[]{};
    // Positions match column indexes.
    protected List<View> mColumns = new ArrayList<>();
    protected View mSeparator;
    protected boolean mDetectDynamicWidth = true;

    public DataTableRow(Context context) {
        super(context);
        mIsTablet = Utility.isTablet(context);
        mSeparatorWidth = (int) getResources().getDimension(R.dimen.data_table_separator);
        mColumnDefaultWidth = getResources().getInteger(R.integer.grid_table_column_default_width);
        mEdgePaddingH = (int) getResources().getDimension(R.dimen.data_table_edge_padding_h);
        mColumnPaddingH = (int) getResources().getDimension(R.dimen.data_table_columns_padding_h);
        mImageColumnOffset = (int) getResources().getDimension(R.dimen.data_table_padding_offset);
        mHeaderHeight = (int) getResources().getDimension(R.dimen.data_table_row_height_header);
        m1lineHeight = (int) getResources().getDimension(R.dimen.data_table_row_height_1line);
        m1lineImageHeight = (int) getResources().getDimension(R.dimen.data_table_row_height_1line_image);
        m2linesHeight = (int) getResources().getDimension(R.dimen.data_table_row_height_2lines);
        mDefaultTextSize = (int) getResources().getDimension(R.dimen.data_table_text_size);
        mDefaultLineHeight = (int) getResources().getDimension(R.dimen.data_table_line_height);
        mDefaultHeaderTextSize = (int) getResources().getDimension(R.dimen.data_table_header_text_size);
        mDefaultHeaderLineHeight = (int) getResources().getDimension(R.dimen.data_table_header_line_height);
        mSeparator = new View(context);
        mSeparator.setBackgroundColor(MaterialColors.getColor(this, R.attr.sap_fiori_color_section_divider, getResources().getColor(R.color.sap_ui_list_border_color, getContext().getTheme())));
        setBackgroundColor(MaterialColors.getColor(this, R.attr.sap_fiori_color_t5, getResources().getColor(R.color.colorSurface, getContext().getTheme())));
        // A single empty state set matches every state, so the ripple uses this one colour.
        int[][] colorStates = new int[][]{new int[]{}};
        int[] stateList = new int[]{MaterialColors.getColor(context, R.attr.sap_fiori_color_s5, getResources().getColor(R.color.sap_ui_flat_button_ripple_color, getContext().getTheme()))};
        ColorStateList rippleColor = new ColorStateList(colorStates, stateList);
        setForeground(new RippleDrawable(rippleColor, null, null));
    }

    /**
     * Sets the column widths in dp. If the item width exceeds the max column
     * width, it is set to this value; negative widths result in a hidden column.
     * On tablets with a dynamic column set, the dynamic column takes the
     * remaining screen width.
     *
     * @param columnWidths Widths of the columns in dp, the first value is
     *                     assigned to the first column and so on.
     */
    public void setColumnWidths(float... columnWidths) {
        if (columnWidths == null || columnWidths.length == 0) {
            throw new IllegalArgumentException("Column widths must be provided.");
        }
        // Old cells and the separator are removed first, so repeated calls never stack views.
        // Every cell is created anew below.
        removeAllViews();
        mColumns.clear();
        // The caller's array is kept, not copied. The rebuilding setters pass it back in.
        mRawColumnWidths = columnWidths;
        mPixelColumnWidths = new int[mRawColumnWidths.length];
        // The dynamic layout is used only on tablets, and only when the dynamic index falls inside
        // the width array. Otherwise every column gets its own clamped width.
        if (mIsTablet && mDynamicIndex >= 0 && mDynamicIndex < mRawColumnWidths.length) {
            // calculateDynamicWidth returns false only when detection is on. In that case, all
            // widths are rebuilt as fixed widths.
            if (!calculateDynamicWidth() && mDetectDynamicWidth) {
                removeAllViews();
                mColumns.clear();
                mRawColumnWidths = columnWidths;
                calculateNonDynamicWidth();
            }
        } else {
            calculateNonDynamicWidth();
        }
        // Separator line after the first column
        addView(mSeparator);
    }

    protected boolean calculateDynamicWidth() {
        int availableWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        for (int idx = 0; idx < mRawColumnWidths.length; idx++) {
            if (idx == mDynamicIndex) {
                // A null placeholder keeps every later cell at its own index in mColumns. The
                // dynamic cell replaces it with set() at the end.
                mColumns.add(idx, null);
                continue;
            }
            int maxWidth = calculateMaxColumnWidth(mStickyMode && idx == 0 ? mStickyMaxWidth : mColumnMaxWidth, mStickyMode && idx == 0);
            if (mRawColumnWidths[idx] > maxWidth) {
                // Each fixed column is taken from the same budget that starts at the full display
                // width in pixels, not this view's width. Once the budget goes negative, the
                // column keeps only what was left, floored at 0. For example, with 600 px left, a
                // 700 px column gets 600 px and the budget drops to -100.
                availableWidth -= Utility.dpToPx(maxWidth);
                if (availableWidth >= 0) {
                    mPixelColumnWidths[idx] = Utility.dpToPx(maxWidth);
                } else {
                    mPixelColumnWidths[idx] = Math.max(0, Utility.dpToPx(maxWidth) + availableWidth);
                }
            } else if (mRawColumnWidths[idx] < 0) {
                mPixelColumnWidths[idx] = 0;
            } else {
                availableWidth -= Utility.dpToPx((int) mRawColumnWidths[idx]);
                if (availableWidth >= 0) {
                    mPixelColumnWidths[idx] = Utility.dpToPx((int) mRawColumnWidths[idx]);
                } else {
                    mPixelColumnWidths[idx] = Math.max(0, Utility.dpToPx((int) mRawColumnWidths[idx]) + availableWidth);
                }
            }
            // With detection on, the dynamic layout is abandoned as soon as the budget falls below
            // the minimum dynamic width. This check runs after every column, including hidden
            // ones.
            if (mDetectDynamicWidth && availableWidth < Utility.dpToPx(mDynamicColumnMinWidth)) {
                return false;
            }
            DataTableCellView tableCell = new DataTableCellView(getContext());
            if (tableCell.getId() == NO_ID) {
                tableCell.setId(View.generateViewId());
            }
            configureText(tableCell);
            if (mIsHeader) {
                tableCell.setHeader(true);
            }
            if (mStickyMode && idx == 0) {
                tableCell.setStickyMode(true);
            }
            tableCell.setColumnWidth(mPixelColumnWidths[idx]);
            tableCell.setIndex(idx);
            tableCell.setRowSize(mPixelColumnWidths.length);
            mColumns.add(idx, tableCell);
            addView(tableCell);
        }
        // subtract separator
        availableWidth -= (int) getResources().getDimension(R.dimen.data_table_separator);
        // The dynamic column is still capped at its maximum, so it does not always fill the
        // remaining width.
        int maxWidth = calculateMaxColumnWidth(mStickyMode && mDynamicIndex == 0 ? mStickyMaxWidth : mColumnMaxWidth, mStickyMode && mDynamicIndex == 0);
        if (availableWidth > Utility.dpToPx(maxWidth)) {
            availableWidth = Utility.dpToPx(maxWidth);
        } else if (mDetectDynamicWidth && availableWidth < Utility.dpToPx(mDynamicColumnMinWidth)) {
            return false;
        } else if (availableWidth < 0) {
            availableWidth = 0;
        }

        mPixelColumnWidths[mDynamicIndex] = availableWidth;
        DataTableCellView tableCell = new DataTableCellView(getContext());
        if (tableCell.getId() == NO_ID) {
            tableCell.setId(View.generateViewId());
        }
        configureText(tableCell);
        if (mIsHeader) {
            tableCell.setHeader(true);
        }
        if (mStickyMode && mDynamicIndex == 0) {
            tableCell.setStickyMode(true);
        }
        tableCell.setColumnWidth(mPixelColumnWidths[mDynamicIndex]);
        tableCell.setIndex(mDynamicIndex);
        tableCell.setRowSize(mPixelColumnWidths.length);
        mColumns.set(mDynamicIndex, tableCell);
        addView(tableCell);
        return true;
    }

    protected void calculateNonDynamicWidth() {
        for (int idx = 0; idx < mRawColumnWidths.length; idx++) {
            int maxWidth = calculateMaxColumnWidth(mStickyMode && idx == 0 ? mStickyMaxWidth : mColumnMaxWidth, mStickyMode && idx == 0);
            if (mRawColumnWidths[idx] > maxWidth) {
                mPixelColumnWidths[idx] = Utility.dpToPx(maxWidth);
            } else if (mRawColumnWidths[idx] < 0) {
                // Negative widths hide the column. A hidden column also uses no budget in the
                // dynamic layout.
                mPixelColumnWidths[idx] = 0;
            } else {
                // The cast drops the fraction, so 12.7 dp becomes 12 dp before conversion.
                mPixelColumnWidths[idx] = Utility.dpToPx((int) mRawColumnWidths[idx]);
            }
            DataTableCellView tableCell = new DataTableCellView(getContext());
            if (tableCell.getId() == NO_ID) {
                tableCell.setId(View.generateViewId());
            }
            configureText(tableCell);
            if (mIsHeader) {
                tableCell.setHeader(true);
            }
            if (mStickyMode && idx == 0) {
                tableCell.setStickyMode(true);
            }
            tableCell.setColumnWidth(mPixelColumnWidths[idx]);
            tableCell.setIndex(idx);
            tableCell.setRowSize(mPixelColumnWidths.length);
            mColumns.add(idx, tableCell);
            addView(tableCell);
        }
    }

    // Returns a width in dp and stores the requested value as the current maximum. A value of zero
    // or less is stored as 0 and falls back to a share of the display width: one third for the
    // sticky column, one half otherwise. For example, a 1080 px display gives 360 px or 540 px
    // before conversion to dp.
    protected int calculateMaxColumnWidth(int newMaxWidth, boolean isStickyColumn) {
        if (isStickyColumn) {
            if (newMaxWidth <= 0) {
                mStickyMaxWidth = 0;
                int screenWidth = Utility.pxToDp(Resources.getSystem().getDisplayMetrics().widthPixels / 3);
                return screenWidth;
            } else {
                mStickyMaxWidth = newMaxWidth;
                return newMaxWidth;
            }
        } else {
            if (newMaxWidth <= 0) {
                mColumnMaxWidth = 0;
                int screenWidth = Utility.pxToDp(Resources.getSystem().getDisplayMetrics().widthPixels / 2);
                return screenWidth;
            } else {
                mColumnMaxWidth = newMaxWidth;
                return newMaxWidth;
            }
        }
    }

    /**
     * Sets the maximum width for all non-sticky columns.
     *
     * @param maxWidth Maximum width value in dp, if the item width exceeds defined value it is set to this value.
     *                 If value <= 0 width will automatically be calculated based on device width.
     */
    public void setMaxColumnWidth(int maxWidth) {
        // This rebuilds every cell when widths already exist. Text, images and descriptions set on
        // the old cells are gone and must be set again. The same holds for the other setters that
        // call setColumnWidths.
        mColumnMaxWidth = maxWidth;
        if (mRawColumnWidths != null && mRawColumnWidths.length > 0) {
            setColumnWidths(mRawColumnWidths);
        }
    }

    /**
     * Sets the maximum width for the sticky columns.
     *
     * @param maxWidth Maximum width value in dp, if the item width exceeds defined value it is set to this value.
     */
    public void setMaxStickyColumnWidth(int maxWidth) {
        mStickyMaxWidth = maxWidth;
        if (mRawColumnWidths != null && mRawColumnWidths.length > 0) {
            setColumnWidths(mRawColumnWidths);
        }
    }


    /**
     * Sets the minimum width for the dynamic column.
     *
     * @param minWidth Minimum width value in dp, if the item width is less than minimum value it fallback to simple table layout.
     */
    public void setMinDynamicColumnWidth(int minWidth) {
        mDynamicColumnMinWidth = minWidth;
        if (mRawColumnWidths != null && mRawColumnWidths.length > 0) {
            setColumnWidths(mRawColumnWidths);
        }
    }

    /**
     * Sets dynamic column to expand available screen width.
     *
     * @param columnIndex Index of the column defined previously in
     *                    this row through {@link #setColumnWidths(float...) setColumnWidths()}
     *                    method calls, index should be greater than or equal to zero.
     */
    public void setDynamicColumn(int columnIndex) {
        mDynamicIndex = columnIndex;
        if (mRawColumnWidths != null && mRawColumnWidths.length > 0) {
            setColumnWidths(mRawColumnWidths);
        }
    }

    /**
     * Enable/disable screen width detection for row columns.
     *
     * @param detect when true, each columns's available width will be detected
     *               and fallback to simple table layout if the available width per column smaller than
     *               {@link #setMinDynamicColumnWidth(int) minimum dynamic column width}.
     */
    public void setDetectDynamicWidth(boolean detect) {
        mDetectDynamicWidth = detect;
        if (mRawColumnWidths != null && mRawColumnWidths.length > 0) {
            setColumnWidths(mRawColumnWidths);
        }
    }

    /**
     * Set sticky mode for the row; the first column becomes sticky when the
     * column widths are set.
     *
     * @param stickyMode when true the row will be set to sticky mode, default is false.
     */
    protected void setStickyMode(boolean stickyMode) {
        // Takes effect only when cells are next built by setColumnWidths, because only new cells
        // are marked sticky.
        mStickyMode = stickyMode;
    }

    /**
     * Return row width in pixels.
     *
     * @return row width in pixels.
     */
    public int getRowWidth() {
        // Sums only the column widths. Unlike onMeasure, it leaves out paddings and the separator.
        if (mPixelColumnWidths == null || mPixelColumnWidths.length <= 0) {
            return 0;
        }
        int width = 0;
        for (int i = 0; i < mPixelColumnWidths.length; i++) {
            width += mPixelColumnWidths[i];
        }
        return width;
    }

    /**
     * Return first cell width in pixels.
     *
     * @return first cell width in pixels.
     */
    public int getFirstColumnWidth() {
        if (mPixelColumnWidths == null || mPixelColumnWidths.length <= 0) {
            return 0;
        }
        return mPixelColumnWidths[0];
    }

    /**
     * Set maximum number of text lines, all columns shares the same settings.
     * The row will resize to accommodate the number of lines set and its devicetype.
     *
     * @param lines Number of text lines to be set for the row.
     */
    public void setLines(int lines) {
        // Only one or two lines are supported.
        if (lines <= 0 || lines > 2) {
            throw new IllegalArgumentException("Text lines must be greater than 0 and less than 3.");
        }
        // An unchanged value skips the rebuild, so cell contents survive.
        if (mLines == lines) {
            return;
        }
        mLines = lines;
        if (mRawColumnWidths != null && mRawColumnWidths.length > 0) {
            setColumnWidths(mRawColumnWidths);
        }
        requestLayout();
    }

    /**
     * Defines whether the row should be displayed as a table header.
     * Table headers have a fixed height.
     *
     * @param header Set to true if the row should be displayed as a table header.
     */
    public void setHeader(boolean header) {
        // Header styling is applied when cells are built, so this should be called before
        // setColumnWidths to affect existing text.
        mIsHeader = header;
        if (mIsHeader) {
            mMinHeight = mHeaderHeight;
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = 0;
        int usedWidth = 0;
        int cellCount = 0;
        for (int idx = 0; idx < mColumns.size(); idx++) {
            DataTableCellView tableCell = (DataTableCellView) mColumns.get(idx);
            tableCell.measure(widthMeasureSpec, heightMeasureSpec);
            usedWidth += tableCell.getMeasuredWidth();
            if (tableCell.getMeasuredWidth() > 0) {
                cellCount++;
            }
            int newHeight = 0;
            // On phones, a cell reporting one message line keeps the row at single-line height. On
            // tablets in one-line mode, the row uses the taller image height if any column has an
            // image.
            if (!mIsTablet) {
                newHeight = mIsHeader ? mHeaderHeight
                        : ( (mLines == 1 || tableCell.getMessageLines() == 1) ? m1lineHeight : m2linesHeight );
            } else {
                newHeight = mIsHeader ? mHeaderHeight :
                        ( mLines == 1 ?
                                (mRowHasImage ? m1lineImageHeight : m1lineHeight) :
                                (tableCell.getMessageLines() == 1 ? m1lineHeight: m2linesHeight)
                        );
            }
            // The row takes the tallest height any cell asks for. Both dimensions are then forced
            // to EXACTLY, regardless of the parent's specs.
            height = Math.max(height, newHeight);
        }
        if (cellCount > 0) {
            // The measured width is the sum of the cells, plus two column paddings between
            // neighbours, plus edge padding on both sides. For example, three 100 px cells with 8
            // px column padding and 16 px edge padding give 300 + 32 + 32 = 364.
            usedWidth = usedWidth + (cellCount - 1) * 2 * mColumnPaddingH + mEdgePaddingH * 2;
        }
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(usedWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean rtl = Utility.isRTL();
        int left = mEdgePaddingH;
        int right = getWidth() - mEdgePaddingH;
        for (int idx = 0; idx < mColumns.size(); idx++) {
            DataTableCellView tableCell = (DataTableCellView) mColumns.get(idx);
            // Zero-width (hidden) cells are neither laid out nor given padding.
            if (tableCell.getMeasuredWidth() > 0) {
                int centerY = (getMeasuredHeight() - tableCell.getMeasuredHeight()) / 2;
                if (rtl) {
                    if (mIsTablet && tableCell.isImage()) {
                        right += mImageColumnOffset;
                        left = right - tableCell.getMeasuredWidth() - mImageColumnOffset * 2;
                    } else {
                        left = right - tableCell.getMeasuredWidth();
                    }
                    tableCell.layout(left, centerY, right, centerY + tableCell.getMeasuredHeight());
                    right = left - 2 * mColumnPaddingH;
                    if (mIsTablet && tableCell.isImage()) {
                        right += mImageColumnOffset;
                    }
                } else {
                    // On tablets, an image cell reaches one offset beyond its slot on each side.
                    // The next start is shifted back by one offset, so the following columns stay
                    // where they would be without the image.
                    if (mIsTablet && tableCell.isImage()) {
                        left -= mImageColumnOffset;
                        right = left + tableCell.getMeasuredWidth() + mImageColumnOffset * 2;
                    } else {
                        right = left + tableCell.getMeasuredWidth();
                    }
                    tableCell.layout(left, centerY, right, centerY + tableCell.getMeasuredHeight());
                    left = right + 2 * mColumnPaddingH;
                    if (mIsTablet && tableCell.isImage()) {
                        left -= mImageColumnOffset;
                    }
                }
                // The separator sits centred in the padding gap after the first column. It is
                // placed only when the first column is visible.
                if (idx == 0) {
                    if (mIsRtl) {
                        mSeparator.layout(right + mColumnPaddingH, 0, right + mColumnPaddingH + mSeparatorWidth, getMeasuredHeight());
                    } else {
                        mSeparator.layout(left - mColumnPaddingH - mSeparatorWidth, 0, left - mColumnPaddingH, getMeasuredHeight());
                    }
                }
            }
        }
    }

    protected void configureText(View view) {

        if (view instanceof DataTableCellView) {
            DataTableCellView cell = (DataTableCellView) view;
            TextView cellText = cell.getTextView();
            if (mIsHeader) {
                cellText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDefaultHeaderTextSize);
                cellText.setLineSpacing(Utility.getSpacingAdd(cellText.getPaint(), mDefaultHeaderLineHeight), 1.0f);
                cellText.setTextColor(MaterialColors.getColor(this, R.attr.sap_fiori_color_t2, getResources().getColor(R.color.sap_ui_neutral_text, getContext().getTheme())));
                // Letter spacing is set in ems, so the pixel dimension is divided by the text size
                // in pixels.
                cellText.setLetterSpacing(getResources().getDimension(R.dimen.data_table_header_letter_spacing)/mDefaultHeaderTextSize);
                // Header cells always use a single line, whatever mLines is.
                cellText.setMaxLines(1);
            } else {
                cellText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDefaultTextSize);
                cellText.setLineSpacing(Utility.getSpacingAdd(cellText.getPaint(), mDefaultLineHeight), 1.0f);
                cellText.setTextColor(MaterialColors.getColor(this, R.attr.sap_fiori_color_t1, getResources().getColor(R.color.sap_ui_base_text, getContext().getTheme())));
                cellText.setLetterSpacing(getResources().getDimension(R.dimen.data_table_letter_spacing)/mDefaultTextSize);
                cellText.setMaxLines(mLines);
            }
            cell.setLines(mLines);
            cellText.setEllipsize(TextUtils.TruncateAt.END);
            cellText.setPadding(0, 0, 0, 0);
            cellText.setBackgroundColor(MaterialColors.getColor(this, R.attr.sap_fiori_color_t5, getResources().getColor(R.color.colorSurface, getContext().getTheme())));
        }
    }

    /**
     * Set text on the column, the width of the column is defined by the
     * {@link #setColumnWidths(float...) setColumnWidths()} method.
     *
     * @param index Index of the column defined previously in this row through
     *              {@link #setColumnWidths(float...) setColumnWidths()} method calls,
     *              index should be greater than or equal to zero.
     * @param text  Text to display at the given column.
     */
    public void setText(int index, CharSequence text) {
        View cell = getColumn(index);
        if (cell instanceof DataTableCellView) {
            DataTableCellView columnCell = (DataTableCellView) cell;
            columnCell.setText(text);
            if (mIsHeader) {
                columnCell.setContentDescription(text + " " + getContext().getResources().getString(R.string.data_table_column_content_description));
            }
            // Columns without an alignment entry fall back to start alignment.
            if (index < mAlignments.length) {
                columnCell.getTextView().setTextAlignment(mAlignments[index] == ALIGN_END ? TEXT_ALIGNMENT_VIEW_END : TEXT_ALIGNMENT_VIEW_START);
            } else {
                columnCell.getTextView().setTextAlignment(TEXT_ALIGNMENT_VIEW_START);
            }
        }
    }

    /**
     * Defines the text alignment for the columns.
     * The array length must match the
     * {@link #setColumnWidths(float...) setColumnWidths()} value. If no value is set the default is start.
     *
     * @param alignment Text alignment values, use {@link #ALIGN_START} and {@link #ALIGN_END}.
     */
    public void setTextAlignment(int... alignment) {
        // The array is kept as passed. It is read only in setText, so existing text keeps its old
        // alignment until it is set again.
        mAlignments = alignment;
    }

    /**
     * Get row column view based on index.
     *
     * @param index Index of the column defined previously in this row
     *              through {@link #setColumnWidths(float...) setColumnWidths()} method calls,
     *              index should be greater than or equal to zero.
     * @return row column view based on index.
     */
    public View getColumn(int index) {
        View cell = null;
        // Out-of-range indexes return null, so the callers that check for null do nothing. A
        // negative index throws.
        if (mColumns != null && mColumns.size() > index) {
            cell = mColumns.get(index);
        }
        return cell;
    }

    /**
     * Assign an image to this column and update whether the row contains
     * an image.
     *
     * @param index     Index of the column defined previously in this row through
     *                  {@link #setColumnWidths(float...) setColumnWidths()}
     *                  method calls, index should be greater than or equal to zero.
     * @param imageView Drawable to display at the given column.
     */
    public void setImage(int index, Drawable imageView) {
        DataTableCellView cell = (DataTableCellView) getColumn(index);
        if (cell != null) {
            cell.setImage(imageView);
            // When an image is cleared, all columns are scanned, because another column may still
            // hold an image. That keeps the tablet one-line height correct.
            if (!mRowHasImage && imageView != null) {
                mRowHasImage = true;
            } else if (mRowHasImage && imageView == null) {
                for (int column = 0; column < mRawColumnWidths.length; column++) {
                    mRowHasImage = false;
                    if (((DataTableCellView) getColumn(column)).isImage()) {
                        mRowHasImage = true;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Assign an image description to this column.
     * The image description of a given column is set to the provided value.
     *
     * @param index           Index of the column defined previously in this row through
     *                        {@link #setColumnWidths(float...) setColumnWidths()}
     *                        method calls, index should be greater than or equal to zero.
     * @param imageDescription The content description of the image.
     */
    public void setImageDescription(int index, int imageDescription) {
        DataTableCellView cell = (DataTableCellView) getColumn(index);
        if (cell != null) {
            cell.setImageDescription(imageDescription);
        }
    }

    /**
     * Assign an image description to this column.
     * The image description of a given column is set to the provided value.
     *
     * @param index           Index of the column defined previously in this row
     *                        through {@link #setColumnWidths(float...) setColumnWidths()}
     *                        method calls, index should be greater than or equal to zero.
     * @param imageDescription The content description of the image.
     */
    public void setImageDescription(int index, CharSequence imageDescription) {
        DataTableCellView cell = (DataTableCellView) getColumn(index);
        if (cell != null) {
            cell.setImageDescription(imageDescription);
        }
    }

    /**
     * Returns the {@link ImageView} present in provided existing column.
     *
     * @param index Index of the column defined previously in this row through
     *              {@link #setColumnWidths(float...) setColumnWidths()}
     *              method calls, index should be greater than or equal to zero.
     * @return Returns the {@link ImageView} present in provided existing column.
     */
    public ImageView getImageView(int index) {
        DataTableCellView cell = (DataTableCellView) getColumn(index);
        if (cell != null) {
            return cell.getImageView();
        }
        return null;
    }

    /**
     * This method triggers the ripple effect and resets it shortly afterwards.
     *
     * @param event used to trigger the ripple at the click position.
     */
    public void triggerRipple(MotionEvent event) {
        Drawable foreground = getForeground();
        // This does nothing if the foreground was replaced with something other than a
        // RippleDrawable.
        if (foreground instanceof RippleDrawable) {
            final RippleDrawable rippleDrawable = (RippleDrawable) foreground;
            rippleDrawable.setHotspot(event.getX(), event.getY());
            rippleDrawable.setState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled});
            // The no-argument Handler binds to the calling thread's Looper, so this must be called
            // on a thread that has one, such as the UI thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Clearing the state ends the press 200 ms after it starts.
                    rippleDrawable.setState(new int[]{});
                }
            }, 200);
        }
    }
}
