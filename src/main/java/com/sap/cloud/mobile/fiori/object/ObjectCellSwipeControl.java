package com.sap.cloud.mobile.fiori.object;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.sap.cloud.mobile.fiori.R;

import java.util.HashMap;

/**
 * The inherited class of ItemTouchHelper.SimpleCallback for ObjectCell swipe
 */
public class ObjectCellSwipeControl extends ItemTouchHelper.SimpleCallback {
    private final String TAG = "ObjectCellSwipeControl";
    private final int deleteBackgroundColor = R.color.object_cell_swipe_delete_background;
    private final int deleteIcon = R.drawable.ic_delete_white_24dp;
    protected Drawable mLeftIcon;
    protected Drawable mRightIcon;
    protected ColorDrawable mLeftBackground;
    protected ColorDrawable mRightBackground;
    /**
     * Multiplies the drawn offset for leftward actions. 1.0 follows the finger, and values >= 1.0
     * also switch on the icon clamp.
     */
    protected float mSwipeToLeftRatio = 0.25f;
    protected float mSwipeToRightRatio = 0.25f;
    protected float mSwipeThreshold = 0.8f;

    /**
     * Keys come from getLeftKey/getRightKey; the null key is the default mapping. Each value is
     * (background, icon), and the icon may be null.
     */
    protected HashMap<String, Pair<ColorDrawable, Drawable>> mLeftMappings = new HashMap<>();
    protected HashMap<String, Pair<ColorDrawable, Drawable>> mRightMappings = new HashMap<>();

    private Context mContext;
    private ObjectCellSwipeListener mListener;
    private ObjectCellSwipeControlListener mControlListener;

    /**
     * The interface for swipe action in ObjectCellSwipeControl
     */
    public interface ObjectCellSwipeControlListener {
        /**
         * Method for swipe event callback, including both direction swipe.
         *
         * @param viewHolder the viewholder of the swipe action
         * @param direction  the direction of the swipe action
         * @param position   the adapter position of view
         */
        void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position);
    }

    /**
     * The interface for swipe action in ObjectCellSwipeControl
     */
    public interface ObjectCellSwipeListener {
        /**
         * Method for swipe to left event callback.
         *
         * @param viewHolder the viewholder of the swipe action
         * @param position   the adapter position of view
         */
        void onSwipeToLeft(RecyclerView.ViewHolder viewHolder, int position);

        /**
         * Method for swipe to right event callback.
         *
         * @param viewHolder the viewholder of the swipe action
         * @param position   the adapter position of view
         */
        void onSwipeToRight(RecyclerView.ViewHolder viewHolder, int position);

        /**
         * Gets a key value for the left side swipe action background and icon. Override this method to set custom values for each view.
         *
         * @param viewHolder the viewholder of the swipe action
         */
        default String getLeftKey(RecyclerView.ViewHolder viewHolder) {
            // Returning null selects the default null-key mapping.
            return null;
        }

        /**
         * Gets a key value for the right side swipe action background and icon. Override this method to set custom values for each view.
         *
         * @param viewHolder the viewholder of the swipe action
         */
        default String getRightKey(RecyclerView.ViewHolder viewHolder) {
            return null;
        }
    }

    /**
     * Constructor for ObjectCellSwipeControl.
     *
     * @param context the Context
     * @param listener the ObjectCellSwipeControlListener
     */
    public ObjectCellSwipeControl(Context context, ObjectCellSwipeControlListener listener) {
        // No drag directions, swipe in both directions. Combined with isLongPressDragEnabled()
        // returning false, rows can only be swiped, never moved.
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        mContext = context;
        mControlListener = listener;
        // Builds the default (null-key) mappings so swipes draw without any setup. Either order of
        // icon and color ends with one null-key entry holding both.
        setLeftIcon(deleteIcon);
        setLeftBackgroundColor(ContextCompat.getColor(mContext, deleteBackgroundColor));
        setRightIcon(deleteIcon);
        setRightBackgroundColor(ContextCompat.getColor(mContext, deleteBackgroundColor));
    }

    /**
     * Constructor for ObjectCellSwipeControl.
     *
     * @param context  the Context
     * @param listener the ObjectCellSwipeListener
     */
    public ObjectCellSwipeControl(Context context, ObjectCellSwipeListener listener) {
        // Unlike the other constructor, nothing is mapped here. Until an icon, color or mapping
        // exists for the key the listener returns, onChildDraw returns early and the row is not
        // translated for that side.
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        mContext = context;
        mListener = listener;
    }

    /**
     * Sets both left and right swipe actions icon by drawable resource id.
     *
     * @param resId resource id of the drawable of icons
     */
    public void setIcon(int resId) {
        setLeftIcon(resId);
        setRightIcon(resId);
    }

    /**
     * Sets both left and right swipe actions icon by drawable object.
     *
     * @param drawable drawable of icons
     */
    public void setIcon(Drawable drawable) {
        setLeftIcon(drawable);
        setRightIcon(drawable);
    }

    /**
     * Sets left side swipe action icon by drawable resource id.
     *
     * @param resId resource id of the drawable of icons
     */
    public void setLeftIcon(int resId) {
        mLeftIcon = ContextCompat.getDrawable(mContext, resId);

        // The null-key default is updated in place if it exists, or created if the map is empty.
        // If the map holds only keyed entries, the icon goes only into the field, and onChildDraw
        // may overwrite that field from a mapping.
        if (mLeftMappings.containsKey(null)) {
            mLeftMappings.put(null, new Pair<ColorDrawable, Drawable>(mLeftMappings.get(null).first, mLeftIcon));
        } else if (mLeftMappings.isEmpty()) {
            // ColorDrawable(0) is fully transparent until a background color is set.
            addLeftMapping(null, 0, mLeftIcon);
        }
    }

    /**
     * Sets left side swipe action icon by drawable object.
     *
     * @param drawable drawable of icons
     */
    public void setLeftIcon(Drawable drawable) {
        mLeftIcon = drawable;

        if (mLeftMappings.containsKey(null)) {
            mLeftMappings.put(null, new Pair<ColorDrawable, Drawable>(mLeftMappings.get(null).first, mLeftIcon));
        } else if (mLeftMappings.isEmpty()) {
            addLeftMapping(null, 0, mLeftIcon);
        }
    }

    /**
     * Sets right side swipe action icon by drawable resource id.
     *
     * @param resId resource id of the drawable of icons
     */
    public void setRightIcon(int resId) {
        mRightIcon = ContextCompat.getDrawable(mContext, resId);

        if (mRightMappings.containsKey(null)) {
            mRightMappings.put(null, new Pair<ColorDrawable, Drawable>(mRightMappings.get(null).first, mRightIcon));
        } else if (mRightMappings.isEmpty()) {
            addRightMapping(null, 0, mRightIcon);
        }
    }

    /**
     * Sets right side swipe action icon by drawable object.
     *
     * @param drawable drawable of icons
     */
    public void setRightIcon(Drawable drawable) {
        mRightIcon = drawable;

        if (mRightMappings.containsKey(null)) {
            mRightMappings.put(null, new Pair<ColorDrawable, Drawable>(mRightMappings.get(null).first, mRightIcon));
        } else if (mRightMappings.isEmpty()) {
            addRightMapping(null, 0, mRightIcon);
        }
    }

    /**
     * Sets swipe action background of both left side and right side by color resource id.
     *
     * @param resId resource id of the color of background
     */
    public void setBackground(int resId) {
        setBackgroundColor(ContextCompat.getColor(mContext, resId));
    }

    /**
     * Sets swipe action background of both left side and right side by color value.
     *
     * @param color desired color of the background
     */
    public void setBackgroundColor(int color) {
        setLeftBackgroundColor(color);
        setRightBackgroundColor(color);
    }

    /**
     * Sets swipe action background of left side by color value.
     *
     * @param color desired color of the background
     */
    public void setLeftBackgroundColor(int color) {
        mLeftBackground = new ColorDrawable(color);

        if (mLeftMappings.containsKey(null)) {
            mLeftMappings.put(null, new Pair<ColorDrawable, Drawable>(mLeftBackground, mLeftMappings.get(null).second));
        } else if (mLeftMappings.isEmpty()) {
            // An empty map gets a default entry with no icon; a later setLeftIcon fills it in.
            mLeftMappings.put(null, new Pair<ColorDrawable, Drawable>(mLeftBackground, null));
        }
    }

    /**
     * Sets swipe action background of right side by color value.
     *
     * @param color desired color of the background
     */
    public void setRightBackgroundColor(int color) {
        mRightBackground = new ColorDrawable(color);

        if (mRightMappings.containsKey(null)) {
            mRightMappings.put(null, new Pair<ColorDrawable, Drawable>(mRightBackground, mRightMappings.get(null).second));
        } else if (mRightMappings.isEmpty()) {
            mRightMappings.put(null, new Pair<ColorDrawable, Drawable>(mRightBackground, null));
        }
    }

    /**
     * Adds left side swipe action background and icon. Use this method to change icon dynamically.
     *
     * @param key      ObjectCell key
     * @param color    color of the background
     * @param drawable drawable of icons
     */
    public void addLeftMapping(String key, int color, Drawable drawable) {

        // A null key replaces the default mapping built by setLeftIcon/setLeftBackgroundColor.
        mLeftMappings.put(key, new Pair<ColorDrawable, Drawable>(new ColorDrawable(color), drawable));
    }

    /**
     * Removes left side swipe action icon. Use this method to change icon dynamically.
     *
     * @param key ObjectCell key
     */
    public void removeLeftMapping(String key) {

        mLeftMappings.remove(key);
    }

    /**
     * Adds right side swipe action background and icon. Use this method to change icon dynamically.
     *
     * @param key      ObjectCell key
     * @param color    color of the background
     * @param drawable drawable of icons
     */
    public void addRightMapping(String key, int color, Drawable drawable) {

        mRightMappings.put(key, new Pair<ColorDrawable, Drawable>(new ColorDrawable(color), drawable));
    }

    /**
     * Removes right side swipe action icon. Use this method to change icon dynamically.
     *
     * @param key ObjectCell key
     */
    public void removeRightMapping(String key) {

        mRightMappings.remove(key);
    }

    /**
     * Method for swipe event callback, including both direction swipe.
     *
     * @param viewHolder the viewholder of the swipe action
     * @param direction  the direction of the swipe action
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // When View is in RTL layout, the swipe directions are mirrored.
        boolean isRtl = viewHolder.itemView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        // This can be RecyclerView.NO_POSITION (-1) if the holder is no longer bound to an adapter
        // position.
        int position = viewHolder.getAdapterPosition();
        // callback for swipe action if setting ObjectCellSwipeControlListener
        if (mControlListener != null) {
            // Receives the raw ItemTouchHelper direction, not mirrored for RTL.
            mControlListener.onSwiped(viewHolder, direction, position);
        }
        // callback for swipe action if setting ObjectCellSwipeListener
        if (mListener != null) {
            // In both layout directions, onSwipeToRight pairs with the left mapping and
            // onSwipeToLeft with the right mapping. This matches which side onChildDraw reveals.
            if (isRtl) {
                if (direction == ItemTouchHelper.LEFT) {
                    mListener.onSwipeToRight(viewHolder, position);
                } else {
                    mListener.onSwipeToLeft(viewHolder, position);
                }
            } else {
                if (direction == ItemTouchHelper.LEFT) {
                    mListener.onSwipeToLeft(viewHolder, position);
                } else {
                    mListener.onSwipeToRight(viewHolder, position);
                }
            }
        }
    }

    /**
     * Method for drawing swipe action icon and background
     *
     * @param c                 the Canvas to draw
     * @param recyclerView      the RecyclerView instance
     * @param viewHolder        the ViewHolder of view
     * @param dX                the horizontal offset
     * @param dY                the vertical offset
     * @param actionState       the type of action
     * @param isCurrentlyActive flag represents view is swiping
     */
    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View itemView = viewHolder.itemView;
        int margin = 0;
        boolean isRtl = itemView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        // without an ObjectCellSwipeListener the default (null) mapping keys are used
        String leftKey = mListener != null ? mListener.getLeftKey(viewHolder) : null;
        String rightKey = mListener != null ? mListener.getRightKey(viewHolder) : null;
        // Returning before super.onChildDraw means the row is not moved at all when that side has
        // no mapping for its key. dX == 0 falls through to clear the backgrounds.
        if (!isRtl && dX > 0 && !mLeftMappings.containsKey(leftKey)) {
            return;
        }
        if (!isRtl && dX < 0 && !mRightMappings.containsKey(rightKey)) {
            return;
        }
        if (isRtl && dX > 0 && !mRightMappings.containsKey(rightKey)) {
            return;
        }
        if (isRtl && dX < 0 && !mLeftMappings.containsKey(leftKey)) {
            return;
        }

        // Only the drawn offset is scaled. For example, dX = 400 with ratio 0.25 moves the row 100
        // px. ItemTouchHelper's own swipe tracking and threshold still use the unscaled dX.
        float dXWithRatio = dX * getSwipeRatio(dX, isRtl);
        super.onChildDraw(c, recyclerView, viewHolder, dXWithRatio, dY, actionState, isCurrentlyActive);
        // Truncates toward zero, so |dXWithRatio| < 1 is treated as no offset.
        int dXInt = (int) dXWithRatio;

        if (dXInt != 0) {
            if (mLeftMappings.containsKey(leftKey)) {
                // If a side has no mapping for its key, its field keeps whatever it last held.
                mLeftBackground = mLeftMappings.get(leftKey).first;
                mLeftIcon = mLeftMappings.get(leftKey).second;
            }
            if (mRightMappings.containsKey(rightKey)) {
                mRightBackground = mRightMappings.get(rightKey).first;
                mRightIcon = mRightMappings.get(rightKey).second;
            }
            if (mLeftBackground != null) {
                if (isRtl) {
                    mLeftBackground.setBounds(itemView.getRight() + dXInt - margin, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                } else {
                    mLeftBackground.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + dXInt + margin, itemView.getBottom());
                }
                mLeftBackground.draw(c);
            }
            if (mRightBackground != null) {
                if (isRtl) {
                    mRightBackground.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + dXInt + margin, itemView.getBottom());
                } else {
                    mRightBackground.setBounds(itemView.getRight() + dXInt - margin, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                }
                mRightBackground.draw(c);
            }
            if (mLeftIcon != null) {
                // Vertical centering inset, e.g. row height 72 and icon 24 give 24. The clamps
                // below reuse it as a horizontal inset.
                int iconMargin = (itemView.getHeight() - mLeftIcon.getIntrinsicHeight()) / 2;
                if (dXWithRatio > 0 && !isRtl) {  //not RTL, draw left swipe icon when dragged to right
                    int iconTop = itemView.getTop() + iconMargin;
                    int iconBottom = iconTop + mLeftIcon.getIntrinsicHeight();
                    // This variable holds the icon's right edge. For dX = 100 and width 24: 100 -
                    // (100 - 24) / 2 = 62, so bounds are 38..62, centered in the 0..100 strip.
                    int iconLeft = (int) (dXWithRatio - (dXWithRatio - mLeftIcon.getIntrinsicWidth()) / 2);
                    // clamp the icon position when the full swipe width is used
                    if (mSwipeToRightRatio >= 1.0f) {
                        // With a full-width ratio, the icon stops at iconMargin from the left edge
                        // instead of staying centered. For example, margin 24 and width 24 cap the
                        // right edge at left + 48.
                        iconLeft = Math.min(itemView.getLeft() + iconMargin + mLeftIcon.getIntrinsicWidth(), (int) (dXWithRatio - (dXWithRatio - mLeftIcon.getIntrinsicWidth()) / 2));
                    }
                    int iconRight = iconLeft - mLeftIcon.getIntrinsicWidth();
                    mLeftIcon.setBounds(iconRight, iconTop, iconLeft, iconBottom);

                } else if (dXWithRatio < 0 && isRtl) { // is RTL, draw left swipe icon when dragged to left
                    int iconTop = itemView.getTop() + iconMargin;
                    int iconBottom = iconTop + mLeftIcon.getIntrinsicHeight();
                    // This variable holds the icon's left edge. For right = 1000, dX = -100 and
                    // width 24: 900 + 38 = 938, giving bounds 938..962, centered in 900..1000.
                    int iconRight = (int) (itemView.getRight() + dXWithRatio - (mLeftIcon.getIntrinsicWidth() + dXWithRatio) / 2);
                    // clamp the icon position when the full swipe width is used
                    if (mSwipeToRightRatio >= 1.0f) {
                        iconRight = Math.max(itemView.getRight() - iconMargin - mLeftIcon.getIntrinsicWidth(), itemView.getRight() + dXInt + iconMargin);
                    }
                    int iconLeft = iconRight + mLeftIcon.getIntrinsicWidth();
                    mLeftIcon.setBounds(iconRight, iconTop, iconLeft, iconBottom);
                } else {
                    // Zero bounds make draw() paint nothing while the drag reveals the opposite
                    // side.
                    mLeftIcon.setBounds(0, 0, 0, 0);
                }
                mLeftIcon.draw(c);
            }
            if (mRightIcon != null) {
                int iconMargin = (itemView.getHeight() - mRightIcon.getIntrinsicHeight()) / 2;
                if (dXWithRatio < 0 && !isRtl) { // not RTL, draw right swipe icon when dragged to left
                    int iconTop = itemView.getTop() + iconMargin;
                    int iconBottom = iconTop + mRightIcon.getIntrinsicHeight();
                    // This variable holds the icon's left edge, centered in the strip between
                    // right + dX and right.
                    int iconRight = (int) (itemView.getRight() + dXWithRatio - (dXWithRatio + mRightIcon.getIntrinsicWidth()) / 2);
                    // clamp the icon position when the full swipe width is used
                    if (mSwipeToLeftRatio >= 1.0f) {
                        iconRight = Math.max(itemView.getRight() - iconMargin - mRightIcon.getIntrinsicWidth(), itemView.getRight() + dXInt + iconMargin);
                    }
                    int iconLeft = iconRight + mRightIcon.getIntrinsicWidth();
                    mRightIcon.setBounds(iconRight, iconTop, iconLeft, iconBottom);
                } else if (dXWithRatio > 0 && isRtl) { // IS RTL, draw right swipe icon when dragged to right
                    int iconTop = itemView.getTop() + iconMargin;
                    int iconBottom = iconTop + mRightIcon.getIntrinsicHeight();
                    // This variable holds the icon's right edge, computed as at the left-icon case
                    // above.
                    int iconLeft = (int) (dXWithRatio - (dXWithRatio - mRightIcon.getIntrinsicWidth()) / 2);
                    // clamp the icon position when the full swipe width is used
                    if (mSwipeToLeftRatio >= 1.0f) {
                        iconLeft = Math.min(itemView.getLeft() + iconMargin + mRightIcon.getIntrinsicWidth(), dXInt - iconMargin);
                    }
                    int iconRight = iconLeft - mRightIcon.getIntrinsicWidth();
                    mRightIcon.setBounds(iconRight, iconTop, iconLeft, iconBottom);
                } else { // NO SWIPE action shown when swiping to opposite
                    mRightIcon.setBounds(0, 0, 0, 0);
                }
                mRightIcon.draw(c);
            }
        } else { // no offset, clear the backgrounds
            // Zero bounds so a row at rest shows no leftover background.
            if (mLeftBackground != null) {
                mLeftBackground.setBounds(0, 0, 0, 0);
                mLeftBackground.draw(c);
            }
            if (mRightBackground != null) {
                mRightBackground.setBounds(0, 0, 0, 0);
                mRightBackground.draw(c);
            }
        }
    }

    /**
     * Sets swipe ratio of left side swipe action.
     *
     * @param ratio ratio of the swipe action
     */
    public void setSwipeToLeftRatio(float ratio) {
        // Applies to onSwipeToLeft drags: dX < 0 in LTR and dX > 0 in RTL.
        mSwipeToLeftRatio = ratio;
    }

    /**
     * Sets swipe ratio of right side swipe action.
     *
     * @param ratio ratio of the swipe action
     */
    public void setSwipeToRightRatio(float ratio) {
        mSwipeToRightRatio = ratio;
    }

    /**
     * Gets swipe ratio of swipe action.
     *
     * @param dX   the horizontal offset of the swipe action
     * @param isRtl flag to indicate RTL layout used
     */
    private float getSwipeRatio(float dX, boolean isRtl) {
        if (isRtl) {
            // In RTL a rightward drag is the swipe-to-left action, so the ratios swap.
            return dX > 0 ? mSwipeToLeftRatio : mSwipeToRightRatio;
        }
        return dX > 0 ? mSwipeToRightRatio : mSwipeToLeftRatio;
    }

    /**
     * Sets swipe threshold
     *
     * @param threshold threshold for enabling the swipe action after swiped sufficient range
     */
    public void setSwipeThreshold(float threshold) {
        // ItemTouchHelper reads this as a fraction of the row width, e.g. 0.8 means 80 % of the
        // width.
        mSwipeThreshold = threshold;
    }

    /**
     * Gets swipe threshold
     *
     * @param viewHolder the holder to get ObjectCell
     */
    @Override
    public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
        return mSwipeThreshold;
    }

    /**
     * Disables long press drag and drop
     */
    @Override
    public boolean isLongPressDragEnabled() {
        // Drag directions are 0, so drag and drop never starts.
        return false;
    }

    /**
     * Disables drag
     *
     * @param recyclerView       the RecyclerView instance
     * @param viewHolder         the source viewholder
     * @param viewHolderedTarget the drop target viewholder
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder viewHolderedTarget) {
        // Never reached with dragging disabled; returning false keeps the adapter order unchanged.
        return false;
    }
}
