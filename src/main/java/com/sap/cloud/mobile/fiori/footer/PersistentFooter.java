/*
 * A footer bar built on ConstraintLayout: a thin divider runs across the top, with a primary and a
 * secondary MaterialButton placed below it. The constructor reads the XML attributes, creates the
 * divider and placeholder buttons, then replaces both buttons with instances themed by the
 * configured styles. Restyling or swapping never edits a button in place. It removes the button
 * and adds a new one with a fresh view id, copying over its text, listener and text appearance.
 * Because of that, each rebuild ends with setActionMode, which recreates the constraints so they
 * point at the current ids.
 */
package com.sap.cloud.mobile.fiori.footer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.MaterialColors;
import com.sap.cloud.mobile.fiori.R;
import com.sap.cloud.mobile.fiori.common.Utility;

/**
 * Persistent Footer widget
 */
public class PersistentFooter extends ConstraintLayout {

    public static final int MAX_ACTIONS = 2;
    protected MaterialButton mPrimaryButton;
    protected MaterialButton mSecondaryButton;
    /**
     * Zero means no text appearance was given; only a nonzero value is reapplied to a rebuilt
     * button, so the button otherwise keeps what its style supplies.
     */
    protected int mPrimaryButtonTextAppearance = 0;
    protected int mSecondaryButtonTextAppearance = 0;
    /**
     * These hold color resource ids, not color values; each is resolved against the current theme
     * with getColor whenever a button is rebuilt.
     */
    protected Integer mEmphasizedButtonTint;
    protected Integer mDefaultButtonTint;
    /**
     * Listeners are kept here as well as on the buttons, so they can be reattached to the new
     * instance after a restyle or a swap.
     */
    private View.OnClickListener mPrimaryButtonListener;
    private View.OnClickListener mSecondaryButtonListener;
    private ActionMode mActionMode = ActionMode.RELATED_ACTIONS;
    /**
     * Controls visibility only, not the button's enabled state.
     */
    private boolean mIsSecondaryEnabled;
    private View mDivider;
    private int mFooterButtonStyleDefault;
    private int mFooterButtonStyleEmphasized;
    private boolean mIsPrimaryEmphasized;
    private boolean mIsDividerEnabled;
    private boolean mOpposingActionsCenterAlignedEnabled;

    public PersistentFooter(Context context) {
        this(context, null);
    }

    public PersistentFooter(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public PersistentFooter(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public PersistentFooter(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        //Load styleable properties
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PersistentFooter, 0, 0);
        // Used later as an ordinal into ActionMode.values(), so 0 gives RELATED_ACTIONS and 1
        // gives OPPOSING_ACTIONS; any other value makes the lookup at the end of the constructor
        // throw.
        int actionMode = a.getInt(R.styleable.PersistentFooter_actionMode, 0);
        mFooterButtonStyleDefault = a.getResourceId(R.styleable.PersistentFooter_footerButtonStyleDefault, R.style.FioriButton_Flat);
        mFooterButtonStyleEmphasized = a.getResourceId(R.styleable.PersistentFooter_footerButtonStyleEmphasized, R.style.FioriButton_Contained);

        //Create divider and set properties
        mDivider = new View(context);
        // Takes the divider color from the theme attribute, or from divider_color when the theme
        // does not define it.
        mDivider.setBackgroundColor(MaterialColors.getColor(context, R.attr.sap_fiori_color_section_divider, getResources().getColor(R.color.divider_color, null)));
        mDivider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.footer_divider_height)));
        // The divider needs an id because the constraint set anchors both buttons' tops to its
        // bottom.
        mDivider.setId(View.generateViewId());
        setDividerEnabled(a.getBoolean(R.styleable.PersistentFooter_dividerEnabled, true));

        //Create secondary button and set properties
        mSecondaryButton = new MaterialButton(context);
        setSecondaryText(a.getString(R.styleable.PersistentFooter_secondaryButtonText));
        if (a.hasValue(R.styleable.PersistentFooter_secondaryButtonTextAppearance)) {
            mSecondaryButtonTextAppearance = a.getResourceId(R.styleable.PersistentFooter_secondaryButtonTextAppearance, 0);
        }
        setSecondaryEnabled(a.getBoolean(R.styleable.PersistentFooter_secondaryButtonEnabled, true));

        //Create primary button and set properties
        mPrimaryButton = new MaterialButton(context);
        mIsPrimaryEmphasized = a.getBoolean(R.styleable.PersistentFooter_isPrimaryButtonEmphasized, true);
        setPrimaryText(a.getString(R.styleable.PersistentFooter_primaryButtonText));
        if (a.hasValue(R.styleable.PersistentFooter_primaryButtonTextAppearance)) {
            mPrimaryButtonTextAppearance = a.getResourceId(R.styleable.PersistentFooter_primaryButtonTextAppearance, 0);
        }
        mOpposingActionsCenterAlignedEnabled = a.getBoolean(R.styleable.PersistentFooter_opposingActionsCenterAlignedEnabled, true);
        // Recycled only after the last attribute read; nothing reads from the array after this
        // point.
        a.recycle();

        //Apply style property values
        extractEmphasizedButtonTintFromStyle(mFooterButtonStyleEmphasized);
        extractDefaultButtonTintFromStyle(mFooterButtonStyleDefault);
        setPrimaryActionEmphasized(mIsPrimaryEmphasized);
        setSecondaryButtonStyle(mFooterButtonStyleDefault);
        addView(mDivider);

        // Applied last, once both final buttons and the divider are children, so the constraints
        // reference the ids that remain in use.
        setActionMode(ActionMode.values()[actionMode]);
    }

    /**
     * Extracts background tint color of the emphasized button from the style
     */
    private void extractEmphasizedButtonTintFromStyle(int style) {
        int[] attrs=new int[]{R.attr.backgroundTint};
        TypedArray ta = this.getContext().obtainStyledAttributes(style, attrs);
        if (ta.hasValue(0)) {
            // If the style gives backgroundTint as a literal color rather than a resource,
            // getResourceId returns the fallback. The stored value is therefore always a resource
            // id that getColor can resolve.
            mEmphasizedButtonTint = ta.getResourceId(0, R.color.fiori_btn_color);
        } else {
            mEmphasizedButtonTint = R.color.fiori_btn_color;
        }
        ta.recycle();
    }

    /**
     * Extracts background tint color of the default button from the style
     */
    private void extractDefaultButtonTintFromStyle(int style) {
        int[] attrs = new int[]{R.attr.backgroundTint};
        TypedArray ta = this.getContext().obtainStyledAttributes(style, attrs);
        if (ta.hasValue(0)) {
            // Same lookup as for the emphasized tint, except a missing or non-resource tint falls
            // back to transparent, which gives the flat look.
            mDefaultButtonTint = ta.getResourceId(0, android.R.color.transparent);
        } else {
            mDefaultButtonTint = android.R.color.transparent;
        }
        ta.recycle();
    }

    /**
     * Sets the click listener for the primary button
     *
     * @param onClickListener click listener
     */
    public void setPrimaryActionClickListener(View.OnClickListener onClickListener) {
        mPrimaryButtonListener = onClickListener;
        // Only the current button instance receives the listener; the field keeps it for the next
        // rebuild.
        mPrimaryButton.setOnClickListener(onClickListener);
    }

    public OnClickListener getPrimaryActionClickListener() {
        return mPrimaryButtonListener;
    }

    /**
     * Fetches the text on the primary button
     *
     * @return primary button text
     */
    public CharSequence getPrimaryText() {
        return mPrimaryButton.getText();
    }

    /**
     * Sets the text of the primary button
     *
     * @param primaryText primary text
     */
    public void setPrimaryText(CharSequence primaryText) {
        mPrimaryButton.setText(primaryText);
    }

    /**
     * Sets the text appearance style resource for the primary button
     *
     * @param primaryButtonTextAppearance text appearance style resource
     */
    public void setPrimaryTextAppearance(int primaryButtonTextAppearance) {
        mPrimaryButtonTextAppearance = primaryButtonTextAppearance;
        mPrimaryButton.setTextAppearance(primaryButtonTextAppearance);
    }

    /**
     * Fetches the state of the primary button
     *
     * @return {@code true} if emphasized, {@code false} otherwise
     */
    public boolean isIsPrimaryEmphasized() {
        return mIsPrimaryEmphasized;
    }

    /**
     * Sets the state of the primary button
     *
     * @param isPrimaryEmphasized {@code true} to emphasize primary button, {@code false} otherwise
     */
    public void setPrimaryActionEmphasized(boolean isPrimaryEmphasized) {
        mIsPrimaryEmphasized = isPrimaryEmphasized;
        // The text is read before the old view is removed, because the new instance starts empty;
        // toString drops any styled spans.
        String primaryText = mPrimaryButton.getText().toString();
        removeView(mPrimaryButton);
        if (mIsPrimaryEmphasized) {
            // The chosen style is applied as a theme overlay through ContextThemeWrapper. The tint
            // on the next line then overrides the background with the colour resolved from the
            // style's backgroundTint.
            mPrimaryButton = new MaterialButton(new ContextThemeWrapper(getContext(), mFooterButtonStyleEmphasized), null, R.styleable.PersistentFooter_footerButtonStyleEmphasized);
            mPrimaryButton.setBackgroundTintList(ColorStateList.valueOf(this.getResources().getColor(mEmphasizedButtonTint, this.getContext().getTheme())));
        } else {
            mPrimaryButton = new MaterialButton(new ContextThemeWrapper(getContext(), mFooterButtonStyleDefault), null, R.styleable.PersistentFooter_footerButtonStyleDefault);
            mPrimaryButton.setBackgroundTintList(ColorStateList.valueOf(this.getResources().getColor(mDefaultButtonTint, this.getContext().getTheme())));
        }
        // Reapplied after construction so that a text appearance set through the setter survives
        // toggling emphasis.
        if (mPrimaryButtonTextAppearance != 0) {
            mPrimaryButton.setTextAppearance(mPrimaryButtonTextAppearance);
        }
        addView(mPrimaryButton);
        mPrimaryButton.setOnClickListener(mPrimaryButtonListener);
        // Every rebuild gets a new id. This is why the layout is rebuilt below: constraints that
        // pointed at the old id would no longer position anything.
        mPrimaryButton.setId(View.generateViewId());
        mPrimaryButton.setText(primaryText);
        // Re-runs the current mode so the new button is constrained like the one it replaced.
        setActionMode(getActionMode());
    }

    /**
     * Fetches the enabled state of secondary button
     *
     * @return {@code true} if secondary button is enabled, {@code false} otherwise
     */
    public boolean isSecondaryEnabled() {
        return mIsSecondaryEnabled;
    }

    /**
     * Sets the enabled state for the secondary button
     *
     * @param isSecondaryEnabled {@code true} to show the secondary button, {@code false} to hide it
     */
    public void setSecondaryEnabled(boolean isSecondaryEnabled) {
        mIsSecondaryEnabled = isSecondaryEnabled;
        // INVISIBLE rather than GONE keeps the hidden button's space. In related mode the primary
        // button's position, which the secondary is chained to, therefore stays the same whether
        // or not the secondary is shown.
        if (mIsSecondaryEnabled) {
            mSecondaryButton.setVisibility(View.VISIBLE);
        } else {
            mSecondaryButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets the click listener for the secondary button
     *
     * @param onClickListener click listener
     */
    public void setSecondaryActionClickListener(OnClickListener onClickListener) {
        mSecondaryButtonListener = onClickListener;
        mSecondaryButton.setOnClickListener(onClickListener);
    }

    public OnClickListener getSecondaryActionClickListener() {
        return mSecondaryButtonListener;
    }

    /**
     * Fetches the text on the secondary button
     *
     * @return secondary button text
     */
    public CharSequence getSecondaryText() {
        return mSecondaryButton.getText();
    }

    /**
     * Sets the text of the secondary button
     *
     * @param secondaryText secondary button text
     */
    public void setSecondaryText(CharSequence secondaryText) {
        mSecondaryButton.setText(secondaryText);
    }


    /**
     * Set the text appearance style resource for the secondary button
     *
     * @param secondaryButtonTextAppearance text appearance style resource
     */
    public void setSecondaryTextAppearance(int secondaryButtonTextAppearance) {
        mSecondaryButtonTextAppearance = secondaryButtonTextAppearance;
        mSecondaryButton.setTextAppearance(secondaryButtonTextAppearance);
    }

    private void setSecondaryButtonStyle(int footerButtonStyleDefault) {
        // The text is saved before the swap-out, since the replacement button starts without it.
        String secondaryText = mSecondaryButton.getText().toString();
        // This recomputes the shared default tint from the new style. A non-emphasized primary
        // button also uses this value the next time it is rebuilt.
        extractDefaultButtonTintFromStyle(footerButtonStyleDefault);
        removeView(mSecondaryButton);
        mSecondaryButton = new MaterialButton(new ContextThemeWrapper(getContext(), footerButtonStyleDefault), null, R.styleable.PersistentFooter_footerButtonStyleDefault);
        addView(mSecondaryButton);
        mSecondaryButton.setOnClickListener(mSecondaryButtonListener);
        mSecondaryButton.setId(View.generateViewId());
        mSecondaryButton.setText(secondaryText);
        // Keep the visibility of the replaced button
        mSecondaryButton.setVisibility(mIsSecondaryEnabled ? View.VISIBLE : View.INVISIBLE);
        if (mSecondaryButtonTextAppearance != 0) {
            mSecondaryButton.setTextAppearance(mSecondaryButtonTextAppearance);
        }
        mSecondaryButton.setBackgroundTintList(ColorStateList.valueOf(this.getResources().getColor(mDefaultButtonTint, this.getContext().getTheme())));
        // The new secondary id has to be wired into the constraints again, in the same way as
        // after a primary rebuild.
        setActionMode(getActionMode());
    }

    /**
     * Sets the default button style
     *
     * @param footerButtonStyleDefault btn style
     */
    public void setFooterButtonStyleDefault(int footerButtonStyleDefault) {
        this.mFooterButtonStyleDefault = footerButtonStyleDefault;
        // The secondary button always uses the default style. The primary button is rebuilt only
        // when it is not emphasized, because only then does it depend on the default style.
        setSecondaryButtonStyle(footerButtonStyleDefault);
        if(!mIsPrimaryEmphasized) {
            setPrimaryActionEmphasized(false);
        }
    }

    /**
     * Sets the emphasized button style
     *
     * @param footerButtonStyleEmphasized btn style
     */
    public void setFooterButtonStyleEmphasized(int footerButtonStyleEmphasized) {
        this.mFooterButtonStyleEmphasized = footerButtonStyleEmphasized;
        // The tint is refreshed even when the primary is not emphasized, so a later call to
        // setPrimaryActionEmphasized(true) uses the new colour.
        extractEmphasizedButtonTintFromStyle(footerButtonStyleEmphasized);
        if(mIsPrimaryEmphasized) {
            setPrimaryActionEmphasized(true);
        }
    }

    /**
     * Swaps the primary and secondary actions
     */
    public void swapButtons() {
        // Example: the primary is emphasized and the secondary is hidden. First the primary is
        // rebuilt in the default style and the secondary is shown. Then the references and
        // listeners are exchanged. Next the new primary (the old secondary) is rebuilt as
        // emphasized and keeps its listener. Finally the new secondary (the old primary) is
        // hidden. Emphasis and visibility therefore stay with the roles, not with the buttons.
        boolean isSecondaryEnabled = mIsSecondaryEnabled;
        boolean isPrimaryActionEmphasized = mIsPrimaryEmphasized;
        if (isPrimaryActionEmphasized) {
            // De-emphasizing first means the button that ends up as secondary already carries the
            // default styling that the secondary role uses.
            setPrimaryActionEmphasized(false);
        }
        if (!isSecondaryEnabled) {
            setSecondaryEnabled(true);
        }
        // Text appearances are not exchanged. A rebuild of the new primary applies
        // mPrimaryButtonTextAppearance, so appearance follows the role.
        MaterialButton tempButtonReference;
        tempButtonReference = mPrimaryButton;
        mPrimaryButton = mSecondaryButton;
        mSecondaryButton = tempButtonReference;
        OnClickListener tempClickReference;
        tempClickReference = mPrimaryButtonListener;
        mPrimaryButtonListener = mSecondaryButtonListener;
        mSecondaryButtonListener = tempClickReference;
        if (isPrimaryActionEmphasized) {
            setPrimaryActionEmphasized(true);
        }
        if (!isSecondaryEnabled) {
            setSecondaryEnabled(false);
        }
        // Needed even when no rebuild happened, because the roles' ids have changed places and the
        // constraints must follow them.
        setActionMode(getActionMode());
    }

    /**
     * @param isDividerEnabled {@code true} to enable the divider, {@code false} to disable it
     */
    public void setDividerEnabled(boolean isDividerEnabled) {
        mIsDividerEnabled = isDividerEnabled;
        // INVISIBLE keeps the divider's height in the layout, so the buttons anchored to its
        // bottom do not move when it is hidden.
        if (mIsDividerEnabled) {
            mDivider.setVisibility(View.VISIBLE);
        } else {
            mDivider.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fetches the enabled state of divider
     *
     * @return {@code true} if divider is enabled, {@code false} otherwise
     */
    public boolean isDividerEnabled() {
        return mIsDividerEnabled;
    }

    /**
     * Sets the specified action mode
     *
     * @param actionMode Action mode
     */
    public void setActionMode(ActionMode actionMode) {
        this.mActionMode = actionMode;
        ConstraintSet defaultConstraintSet = new ConstraintSet();
        // Cloning copies the children's existing constraints. Connections from an earlier mode
        // persist unless the configure methods clear or replace them.
        defaultConstraintSet.clone(this);
        // The divider is pinned to both sides and the top in every mode, so it spans the full
        // width above the buttons.
        defaultConstraintSet.connect(mDivider.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
        defaultConstraintSet.connect(mDivider.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
        defaultConstraintSet.connect(mDivider.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
        if (mActionMode == ActionMode.OPPOSING_ACTIONS) {
            configureOpposingActionsLayout(defaultConstraintSet);
        } else {
            configureRelatedActionsLayout(defaultConstraintSet);
        }
    }

    /**
     * Fetches the active action mode
     *
     * @return action mode
     */
    public ActionMode getActionMode() {
        return mActionMode;
    }

    /**
     * Sets the center aligned mode on tablet when action mode is set to OPPOSING_ACTIONS
     *
     * @param isCenterAligned {@code true} to set center aligned mode, {@code false} otherwise
     */
    public void setOpposingActionsCenterAlignedEnabled(boolean isCenterAligned) {
        // Only stores the flag; the layout changes on the next call to setActionMode, or to any
        // method that ends in one.
        mOpposingActionsCenterAlignedEnabled = isCenterAligned;
    }

    private void configureRelatedActionsLayout(ConstraintSet set) {
        // On tablets the primary button's start anchor is dropped so that it hugs the end edge at
        // its natural width; on other devices that anchor is left as cloned.
        if (Utility.isTablet(getContext())) {
            // Align primary button from END on tablet
            set.clear(mPrimaryButton.getId(), ConstraintSet.START);
        }
        set.connect(mPrimaryButton.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, (int) getResources().getDimension(R.dimen.footer_button_end_margin));
        set.connect(mPrimaryButton.getId(), ConstraintSet.TOP, mDivider.getId(), ConstraintSet.BOTTOM, (int) getResources().getDimension(R.dimen.footer_button_top_margin));
        set.connect(mPrimaryButton.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, (int) getResources().getDimension(R.dimen.footer_button_bottom_margin));
        // Clearing the secondary button's start and tying its end to the primary button's start
        // groups both buttons at the end edge, with the secondary just before the primary.
        set.clear(mSecondaryButton.getId(), ConstraintSet.START);
        set.connect(mSecondaryButton.getId(), ConstraintSet.END, mPrimaryButton.getId(), ConstraintSet.START, (int) getResources().getDimension(R.dimen.footer_button_start_margin));
        set.connect(mSecondaryButton.getId(), ConstraintSet.TOP, mDivider.getId(), ConstraintSet.BOTTOM, (int) getResources().getDimension(R.dimen.footer_button_top_margin));
        set.connect(mSecondaryButton.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, (int) getResources().getDimension(R.dimen.footer_button_bottom_margin));
        set.applyTo(PersistentFooter.this);
    }

    private void configureOpposingActionsLayout(ConstraintSet set) {
        // The centred layout is used only on a tablet with the flag set; every other case takes
        // the edge-aligned branch below.
        if (Utility.isTablet(getContext()) && mOpposingActionsCenterAlignedEnabled) {
            set.clear(mPrimaryButton.getId(), ConstraintSet.END);
            set.connect(mPrimaryButton.getId(), ConstraintSet.TOP, mDivider.getId(), ConstraintSet.BOTTOM, (int) getResources().getDimension(R.dimen.footer_button_top_margin));
            set.connect(mPrimaryButton.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, (int) getResources().getDimension(R.dimen.footer_button_bottom_margin));
            // The primary button's start is linked to the secondary button's end, and the
            // secondary's start to the parent. Together with the chain below, this makes the two
            // buttons one spread chain across the width.
            set.connect(mPrimaryButton.getId(), ConstraintSet.START, mSecondaryButton.getId(), ConstraintSet.END);
            set.connect(mPrimaryButton.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);

            set.clear(mSecondaryButton.getId(), ConstraintSet.END);
            set.connect(mSecondaryButton.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
            set.connect(mSecondaryButton.getId(), ConstraintSet.TOP, mDivider.getId(), ConstraintSet.BOTTOM, (int) getResources().getDimension(R.dimen.footer_button_top_margin));
            set.connect(mSecondaryButton.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, (int) getResources().getDimension(R.dimen.footer_button_bottom_margin));

            // CHAIN_SPREAD with null weights divides the free space equally around the two
            // buttons, secondary first from the start edge. This centres the pair in the layout
            // rather than pushing it to the edges.
            set.createHorizontalChainRtl(ConstraintSet.PARENT_ID, ConstraintSet.START,
                    ConstraintSet.PARENT_ID, ConstraintSet.END, new int[]{mSecondaryButton.getId(), mPrimaryButton.getId()}, null, ConstraintSet.CHAIN_SPREAD);
        } else {
            // Each button is pinned to its own edge with a margin, the secondary at start and the
            // primary at end, and the opposite anchors are cleared so that neither button
            // stretches.
            set.clear(mPrimaryButton.getId(), ConstraintSet.START);
            set.connect(mPrimaryButton.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, (int) getResources().getDimension(R.dimen.footer_button_end_margin));
            set.connect(mPrimaryButton.getId(), ConstraintSet.TOP, mDivider.getId(), ConstraintSet.BOTTOM, (int) getResources().getDimension(R.dimen.footer_button_top_margin));
            set.connect(mPrimaryButton.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, (int) getResources().getDimension(R.dimen.footer_button_bottom_margin));
            set.clear(mSecondaryButton.getId(), ConstraintSet.END);
            set.connect(mSecondaryButton.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, (int) getResources().getDimension(R.dimen.footer_button_start_margin));
            set.connect(mSecondaryButton.getId(), ConstraintSet.TOP, mDivider.getId(), ConstraintSet.BOTTOM, (int) getResources().getDimension(R.dimen.footer_button_top_margin));
            set.connect(mSecondaryButton.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, (int) getResources().getDimension(R.dimen.footer_button_bottom_margin));
        }
        // Both branches end here, committing the divider and button constraints to this layout in
        // a single pass.
        set.applyTo(PersistentFooter.this);
    }

    /**
     * Action mode types for the footer
     */
    public enum ActionMode {
        /**
         * The order matters: the constructor maps the actionMode attribute value to a constant by
         * its ordinal.
         */
        RELATED_ACTIONS,
        OPPOSING_ACTIONS,
    }
}
