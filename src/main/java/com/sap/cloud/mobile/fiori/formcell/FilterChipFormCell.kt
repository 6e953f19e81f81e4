/*
 * Renders a labelled row of checkable Material chips, one per option string, and exposes the
 * positions of the checked chips as the form cell's value. The layout holds two chip groups: a
 * horizontally scrolling single-line one and a wrapping multi-line one. configChipGroupView picks
 * which of them mChipGroup points to, and setValueOptions fills that group with chips. Every check
 * change, whether from the user or from setValue, passes through onCheckedChanged, which restyles
 * the chip, updates the shared index set and notifies the listener. Changes to label, error and
 * helper visibility all lead to adjustMargins, and the editable and enabled flags together decide
 * whether the chips accept input.
 */
package com.sap.cloud.mobile.fiori.formcell

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipDrawable
import com.google.android.material.chip.ChipGroup
import com.sap.cloud.mobile.fiori.R
import org.slf4j.LoggerFactory
import java.util.Collections

/**
 * [FilterChipFormCell] class represents a single selection or multiple selection filter chip form-cell
 * component. Filter chips use tags or descriptive words to filter or refine a screen.
 *
 * FilterChipFormCell is based on the Material Components [Chip] classes.
 *
 *        <com.sap.cloud.mobile.fiori.formcell.FilterChipFormCell
 *               android:id="@+id/single_selection_filterchip_formcell"
 *               android:layout_width="match_parent"
 *               android:layout_height="wrap_content"
 *               android:layout_margin="8dp"
 *               android:entries="@array/filterchip_options"
 *               fiori:errorEnabled="false"
 *               fiori:error="Error message"
 *               fiori:helperEnabled="false"
 *               fiori:helperText="helper message"
 *               fiori:isEditable="true"
 *               fiori:key="Label"
 *               fiori:keyEnabled="true"
 *               fiori:singleLine="true"
 *               fiori:singleSelection= "false"
 *               fiori:value="@array/initial_value"
 *               fiori:chipIconVisible="false"
 *               fiori:chipIcon="@drawable/ic_status_auto"
 *         />
 *
 * When isEditable or enabled property is false, the chips are set to the disabled state.
 */

class FilterChipFormCell @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : FormCellMetadataLayout(context, attrs), FormCell<List<Int>>, SupportsKey, InlineValidation, SupportsHelperText, CompoundButton.OnCheckedChangeListener {

    /**
     * Zero-based positions of the checked chips within mChipGroup. It is kept as a set, so an
     * index appears at most once however often a chip is rechecked.
     */
    private var mValue: MutableSet<Int>? = null
    private var mCellValueChangeListener: FormCell.CellValueChangeListener<List<Int>>? = null
    private var mKey: CharSequence? = null
    /**
     * Points at whichever of the two chip groups in the layout is active. It stays null until
     * configChipGroupView first runs, and most methods below dereference it with !!.
     */
    private var mChipGroup: ChipGroup? = null
    private var mSingleSelection: Boolean = false
    /**
     * Option labels in chip order; chip i shows mValueOptions[i], and value indexes refer to these
     * positions.
     */
    private var mValueOptions: Array<String>? = null
    private var mIsEditable: Boolean = true
    private var mSingleLine: Boolean = true
    /**
     * One params instance is passed to addView for every chip, so each chip wraps its own content.
     */
    private val mChipLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    private var mChipIconVisible = false
    /**
     * Drawable resource for the chip icon. It stays 0 unless chipIconVisible is true, in which
     * case init rejects a missing resource.
     */
    private var mChipIconRes = 0

    companion object {
        private val sLogger = LoggerFactory.getLogger(FilterChipFormCell::class.java)
    }

    init {
        initialize()

        // Horizontal margin used by adjustMargins for the label, the chips and the status text;
        // tablets read a separate dimension.
        mHorizontalMargin = if (mIsTablet)
            resources.getDimension(R.dimen.filterchip_formcell_margin_horizontal_tablet).toInt()
        else
            resources.getDimension(R.dimen.filterchip_formcell_margin_horizontal).toInt()

        // Only the individual chips react to taps; the cell itself does not.
        this.isClickable = false

        val attributes = context.obtainStyledAttributes(attrs, R.styleable.FilterChipFormCell, 0, 0)
        mChipIconVisible = attributes.getBoolean(R.styleable.FilterChipFormCell_chipIconVisible, false)
        // A visible icon without an icon resource would leave later getDrawable calls with id 0,
        // so init fails fast here instead.
        if (mChipIconVisible) {
            mChipIconRes = attributes.getResourceId(R.styleable.FilterChipFormCell_chipIcon, 0)
            if (mChipIconRes == 0)
                throw IllegalArgumentException("FilterChipFormCell: error - chip icon is not specified")
        }

        // This must come before setSingleSelection and setValueOptions. Through
        // configChipGroupView it assigns mChipGroup, which those calls use. mChipGroup is still
        // null at this point, so no chips are moved.
        setSingleLine(attributes.getBoolean(R.styleable.FilterChipFormCell_singleLine, true))
        setSingleSelection(attributes.getBoolean(R.styleable.FilterChipFormCell_singleSelection, false))

        setKeyEnabled(attributes.getBoolean(R.styleable.FilterChipFormCell_keyEnabled, true))
        setKey(attributes.getString(R.styleable.FilterChipFormCell_key))
        setKeyTextAppearance(R.style.TextAppearance_Fiori_FilterChip_FormCell_Label)

        setErrorEnabled(attributes.getBoolean(R.styleable.FilterChipFormCell_errorEnabled, false))
        this.error = attributes.getString(R.styleable.FilterChipFormCell_error)
        setErrorTextAppearance(R.style.TextAppearance_Fiori_FilterChip_FormCell_Error)

        setHelperEnabled(attributes.getBoolean(R.styleable.FilterChipFormCell_helperEnabled, false))
        this.helperText = attributes.getString(R.styleable.FilterChipFormCell_helperText)

        // The entries attribute is applied before the value attribute, so the chips already exist
        // when the initial indexes are checked.
        if (attributes.hasValue(R.styleable.FilterChipFormCell_android_entries)) {
            val entries = attributes.getResourceId(R.styleable.FilterChipFormCell_android_entries, 0)
            if (entries == 0)
                throw IllegalArgumentException("FilterChipFormCell: error - value options list is not specified")
            setValueOptions(attributes.resources.getStringArray(entries))
        }

        // The value attribute is an integer array of chip positions. For example, [0, 2] with
        // three entries checks the first and third chips.
        if (attributes.hasValue(R.styleable.FilterChipFormCell_value)) {
            val value = resources.getIntArray(attributes.getResourceId(R.styleable.FilterChipFormCell_value, 0))
            val list : ArrayList<Int> = ArrayList<Int>()
            for (index in value) {
                list.add(index)
            }
            setValue(list)
        }

        // isEditable is applied first, so the enabled attribute cannot re-enable chips on a
        // non-editable cell. editable=false with enabled=true leaves the cell enabled but every
        // chip disabled.
        this.isEditable = attributes.getBoolean(R.styleable.FilterChipFormCell_isEditable, true)
        this.isEnabled = attributes.getBoolean(R.styleable.FilterChipFormCell_android_enabled, true)
        attributes.recycle()
        // Runs once more after all attributes are applied, so margins reflect the final label and
        // status visibility.
        adjustMargins()
    }

    private fun initialize() {
        inflate(context, R.layout.filter_chip_form_cell, this)
        // Wrapped in Collections.synchronizedSet; iteration such as the copy in getValue is not
        // covered by that wrapper's lock.
        mValue = Collections.synchronizedSet(HashSet<Int>())
        setKey(mKey)
    }

    override fun getError() = super.getError()

    override fun setError(error: CharSequence?) = super.setError(error)

    override fun setErrorTextAppearance(resId: Int) {
        mErrorTextAppearance = resId
        super.setErrorTextAppearance(resId)
    }

    /**
     * Margins are recomputed only when the status view's visibility, as reported by
     * findVisibility, actually changes.
     */
    override fun setErrorEnabled(errorEnabled: Boolean) {
        val previous = findVisibility(mStatusView)
        super.setErrorEnabled(errorEnabled)
        if (previous != findVisibility(mStatusView)) {
            adjustMargins()
        }
    }

    /**
     * Follows the same pattern as setErrorEnabled, but watches the label view.
     */
    fun setKeyEnabled(keyEnabled: Boolean) {
        val previous = findVisibility(mLabelTextView)
        super.setLabelEnabled(keyEnabled)
        if (previous != findVisibility(mLabelTextView)) {
            adjustMargins()
        }
    }

    /**
     * Returns a fresh copy, so callers cannot change the cell's state through it. The order
     * follows the set's iteration, not the order in which chips were checked.
     */
    override fun getValue(): ArrayList<Int>? {
        return if (mValue != null) ArrayList(mValue!!) else null
    }

    override fun getErrorView(): TextView? =  if (isErrorEnabled) mStatusView else null

    override fun isEditable(): Boolean = mIsEditable

    /**
     * mIsEditable is stored before isEnabled is assigned. That assignment goes through setEnabled,
     * which reads mIsEditable to enable or disable the chips.
     */
    override fun setEditable(editable: Boolean) {
        mIsEditable = editable
        isEnabled = editable
    }

    /**
     * The key must have been set to a non-null value before this is called, because the !!
     * assertion applies here.
     */
    override fun getKey(): CharSequence = mKey!!

    override fun setKey(key: CharSequence?) {
        mKey = key
        setLabel(key)
    }

    override fun setKeyTextAppearance(resId: Int) {
        setLabelTextAppearance(resId)
    }

    /**
     * Each index must be a valid chip position, because selectItems looks chips up by position.
     * The change listener is not suspended here, so each chip that changes state reports to the
     * listener.
     */
    override fun setValue(value: List<Int>?) {
        mValue!!.clear()
        if (value != null) {
            for (index in value) {
                mValue!!.add(index)
            }
        }
        // A copy is passed because onCheckedChanged adds and removes entries in mValue while the
        // chips are rechecked. Unchecking during clearCheck can drop indexes, and the selection
        // loop adds them back.
        selectItems(this.getValue())
    }

    override fun getCellValueChangeListener(): FormCell.CellValueChangeListener<List<Int>>? = mCellValueChangeListener

    override fun setCellValueChangeListener(listener: FormCell.CellValueChangeListener<List<Int>>?) {
        mCellValueChangeListener = listener
    }

    /**
     * The cell type is reported as the enum ordinal, not the enum value.
     */
    override fun getCellType() = FormCell.WidgetType.FILTERCHIP.ordinal

    /**
     * Returns a clone, so editing the returned array does not change the labels.
     */
    fun getValueOptions(): Array<String>? {
        return if (mValueOptions != null)
            mValueOptions!!.clone()
        else
            null
    }

    /**
     * Rebuilds every chip from the given labels while keeping the current value indexes. Passing
     * null only removes the chips and leaves mValue untouched, which setSingleLine relies on to
     * move chips between groups.
     */
    fun setValueOptions(options: Array<String>?) {
        mValueOptions = options?.clone()

        // Old chips are detached from this cell before removal, so they stop calling
        // onCheckedChanged.
        for (index in 0 until mChipGroup!!.childCount) {
            (mChipGroup!!.getChildAt(index) as Chip).setOnCheckedChangeListener(null)
        }
        mChipGroup?.removeAllViews()

        // The early return happens before the listener is suspended, so it does not leave the
        // listener unset.
        if (mValueOptions == null)
            return

        // The listener is suspended while chips are rebuilt and rechecked, so the rebuild does not
        // report changes the user never made.
        val listener = cellValueChangeListener
        cellValueChangeListener = null

        val optionsCount = options!!.size
        // This copy is taken before any chips are added and re-applied after. Every saved index
        // must be below the new option count. For example, a value of [1] with new options
        // ["A","B","C"] checks "B" again.
        val valuesBackup: List<Int>? = this.getValue()

        for (index in 0 until optionsCount) {
            val chip =
            if (mChipIconVisible) {
                LayoutInflater.from(context).inflate(R.layout.chip_filterchip_outlined_with_icon_layout, mChipGroup, false) as Chip
            } else {
                LayoutInflater.from(context).inflate(R.layout.chip_filterchip_outlined_layout, mChipGroup, false) as Chip
            }

            // getDrawable is called once per chip, and each chip gets its own newDrawable instance
            // from the shared constant state.
            if (mChipIconVisible) {
                val chipIconDrawable = resources.getDrawable(mChipIconRes, context.theme)
                chip.setChipIcon(chipIconDrawable?.constantState!!.newDrawable())
            }

            chip.text = options[index]
            chip.setTextColor(AppCompatResources.getColorStateList(context, R.color.chip_text_color))
            chip.ellipsize = TextUtils.TruncateAt.END
            // Each chip needs a unique id for the ChipGroup to track its check state.
            chip.id = generateViewId()
            chip.setOnCheckedChangeListener(this)
            chip.isChecked = false

            mChipGroup!!.addView(chip, index, mChipLayoutParams)
        }

        // Restoring the selection runs onCheckedChanged for each chip, which applies the checked
        // styling and puts the indexes back into mValue.
        selectItems(valuesBackup)
        // Chips are enabled only when the cell is both editable and enabled.
        enableItems(mIsEditable && isEnabled)
        // The caller's listener is restored only after the rebuild and reselection are complete.
        cellValueChangeListener = listener
    }

    /**
     * Does nothing until a chip group has been configured, so it can run before layout setup.
     */
    private fun enableItems(enable: Boolean) {
        if (mChipGroup != null) {
            val count = mChipGroup!!.childCount
            for (index in 0 until count) {
                (mChipGroup!!.getChildAt(index) as Chip).isEnabled = enable;
            }
        }
    }

    /**
     * clearCheck first, then the listed positions are checked. Each index is looked up with
     * getChildAt and cast to Chip, so it must be within the current child count.
     */
    private fun selectItems(selection: List<Int>?) {
        this.mChipGroup!!.clearCheck()
        if (selection != null) {
            for (index in selection) {
                (mChipGroup!!.getChildAt(index) as Chip).isChecked = true
            }
        }
    }

    /**
     * Handles every check change on every chip, whether from a tap, setValue, selectItems or
     * clearCheck. It finds the chip's position by scanning the group, so the index stored in
     * mValue is its child position.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        for (index in 0 until mChipGroup!!.childCount) {
            // Chips are matched by reference, so a chip from another group never matches, and
            // mValue is left unchanged for it.
            if (mChipGroup!!.getChildAt(index) as Chip == buttonView) {
                if (isChecked) {
                    (buttonView as Chip).isChecked = true
                    // Checked chips get a filled chip drawable and unchecked chips get an outlined
                    // one. A new ChipDrawable does not carry the icon, so the icon is set again
                    // afterwards, and the text is reassigned to the new drawable.
                    if (mChipIconVisible) {
                        val chipDrawable = ChipDrawable.createFromAttributes(
                                context, null, 0,
                                R.style.FioriTheme_FilterChip_HasChipIcon
                        )
                        buttonView.setChipDrawable(chipDrawable)
                        val chipIconDrawable = context.resources.getDrawable(mChipIconRes, null)
                        buttonView.setChipIcon(
                                chipIconDrawable?.constantState!!.newDrawable()
                        )
                        buttonView.setText(buttonView.text)
                    }
                    else {
                        val chipDrawable = ChipDrawable.createFromAttributes(
                                context, null, 0,
                                R.style.FioriTheme_FilterChip
                        )
                        chipDrawable.setCheckedIconVisible(true)
                        buttonView.setChipDrawable(chipDrawable)
                        buttonView.setText(buttonView.text)
                    }

                    // Checking chip 2 adds 2 to mValue; checking it again has no effect because
                    // mValue is a set.
                    mValue!!.add(index)
                }
                else {
                    (buttonView as Chip).isChecked = false
                    if (mChipIconVisible) {
                        val chipDrawable = ChipDrawable.createFromAttributes(
                                context, null, 0,
                                R.style.FioriTheme_FilterChip_Outlined_HasChipIcon
                        )
                        buttonView.setChipDrawable(chipDrawable)
                        val chipIconDrawable = context.resources.getDrawable(mChipIconRes, null)
                        buttonView.setChipIcon(
                                chipIconDrawable?.constantState!!.newDrawable()
                        )
                        buttonView.setText(buttonView.text)
                    } else {
                        val chipDrawable = ChipDrawable.createFromAttributes(
                                context, null, 0,
                                R.style.FioriTheme_FilterChip_Outlined
                        )
                        buttonView.setChipDrawable(chipDrawable)
                        buttonView.setText(buttonView.text)
                    }

                    // The index is removed, not the label, so two chips with the same text are
                    // tracked separately.
                    mValue!!.remove(index)
                }
                break
            }
        }

        // Runs after the scan, even when the chip was not found, and passes a copy of the full
        // selection rather than the single change.
        if (mCellValueChangeListener != null) {
            mCellValueChangeListener!!.cellChanged(this.getValue())
        }
    }

    fun getKeyLabel(): TextView? = mLabelTextView

    /**
     * Only the selected indexes are saved; options, key and flags are expected to come back from
     * the layout attributes.
     */
    override fun onSaveInstanceState(): Parcelable? {
        val superSavedState = super.onSaveInstanceState()
        val mySavedState = SavedState(superSavedState)
        mySavedState.value = this.getValue()
        return mySavedState
    }

    /**
     * Restoring goes through setValue, so the restored chips must already exist, and the listener
     * hears each check change.
     */
    override fun onRestoreInstanceState(state: Parcelable) {
        val savedState = state as SavedState
        super.onRestoreInstanceState(savedState.superState)
        this.setValue(savedState.value)
    }

    /**
     * Parcelable holder for the selection, written and read as a list of Int.
     */
    private class SavedState : View.BaseSavedState {

        var value: List<Int>? = null

        constructor(superState: Parcelable?) : super(superState) {}

        /**
         * The list is pre-created because Parcel.readList fills an existing list; the Int class
         * loader is used to read the entries.
         */
        private constructor(parcel: Parcel) : super(parcel) {
            this.value = ArrayList<Int>()
            parcel.readList(this.value, Int::class.java.classLoader)
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeList(this.value)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SavedState> = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(parcel: Parcel): SavedState {
                    return SavedState(parcel)
                }

                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    override fun getHelperText(): CharSequence? = super.getHelperText()

    override fun setHelperText(helperText: CharSequence?) = super.setHelperText(helperText)

    override fun setHelperTextAppearance(resId: Int) {
        mHelperTextAppearance = resId
        super.setHelperTextAppearance(resId)
    }

    /**
     * Watches the same status view as setErrorEnabled, which suggests the helper and error texts
     * share that view.
     */
    override fun setHelperEnabled(helperEnabled: Boolean) {
        val previous = findVisibility(mStatusView)
        super.setHelperEnabled(helperEnabled)
        if (previous != findVisibility(mStatusView)) {
            adjustMargins()
        }
    }

    fun isSingleSelection(): Boolean = mSingleSelection
    /**
     * mChipGroup can still be null during early init; setSingleLine applies the flag to the group
     * again once chips move.
     */
    fun setSingleSelection(singleSelection: Boolean) {
        mSingleSelection = singleSelection
        if (mChipGroup != null) {
            mChipGroup!!.isSingleSelection = mSingleSelection
        }
    }

    fun isSingleLine(): Boolean = mSingleLine
    /**
     * Switching layouts on a populated cell moves the chips. The old group is emptied, the other
     * group becomes active, the selection mode is reapplied, and the chips are rebuilt there. For
     * example, going from single-line to multi-line with options A, B, C and value [1] rebuilds
     * all three chips in the wrapping group with B checked.
     */
    fun setSingleLine(singleLine: Boolean) {
        val options = mValueOptions
        // No move happens during init, because mChipGroup is still null, or when the mode does not
        // change.
        val moved = mChipGroup != null && singleLine != mSingleLine
        if (moved) setValueOptions(null)
        mSingleLine = singleLine
        configChipGroupView()
        if (moved) {
            setSingleSelection(mSingleSelection)
            setValueOptions(options)
        }
    }

    /**
     * Shows either the scroll view that wraps the single-line group or the multi-line group, and
     * repoints mChipGroup to it. The chips themselves are not moved here; setSingleLine does that.
     */
    fun configChipGroupView() {
        val scrollView = findViewById<HorizontalScrollView>(R.id.chip_group_scroll_view)
        val chipGroupSingleLine = findViewById<ChipGroup>(R.id.chip_group_single_line)
        val chipGroupMultiLine = findViewById<ChipGroup>(R.id.chip_group_multi_line)

        if (mSingleLine) {
            scrollView.visibility = View.VISIBLE
            chipGroupMultiLine.visibility = View.GONE
            mChipGroup = chipGroupSingleLine
        } else {
            scrollView.visibility = View.GONE
            chipGroupMultiLine.visibility = View.VISIBLE
            mChipGroup = chipGroupMultiLine
        }
        adjustMargins()
    }

    /**
     * Copies each view's existing params into new LinearLayout.LayoutParams, so it assumes this
     * cell lays its children out in a LinearLayout.
     */
    override fun adjustMargins() {
        sLogger.info("FilterChipFormCell: Change in view configuration detected: adjusting margins again");

        var marginTop = resources.getDimension(R.dimen.filterchip_formcell_label_margin_top).toInt()

        // When the label is shown it takes the top margin and the chips start flush below it.
        // Otherwise the chips take that top margin themselves, so the cell's top spacing is the
        // same either way.
        if (shouldLayout(mLabelTextView)) {
            val marginBottom = resources.getDimension(R.dimen.filterchip_formcell_label_margin_bottom).toInt()

            val labelLayoutParams = mLabelTextView!!.layoutParams
            LinearLayout.LayoutParams(labelLayoutParams).apply {
                setMargins(mHorizontalMargin, marginTop, mHorizontalMargin, marginBottom)
                mLabelTextView!!.layoutParams = this
            }

            // Zero here means that when the label is shown, the chip container gets no extra top
            // spacing.
            marginTop = 0
        }

        //From mChipGroup parent, go back to this view assuming that bind ViewGroup is using LinearLayout.LayoutParams
        if (mSingleLine) {
            val chipGroupScrollView = findViewById<HorizontalScrollView>(R.id.chip_group_scroll_view)
            val scrollViewLayoutParams = chipGroupScrollView.layoutParams
            LinearLayout.LayoutParams(scrollViewLayoutParams).apply {
                this.leftMargin = mHorizontalMargin
                this.rightMargin = mHorizontalMargin
                // The bottom margin of the chips depends on whether an error or helper line
                // follows them.
                if (shouldLayout(mStatusView)) {
                    this.topMargin = marginTop
                    this.bottomMargin = resources.getDimension(R.dimen.filterchip_formcell_chip_margin_bottom_error).toInt()
                } else {
                    this.topMargin = marginTop
                    this.bottomMargin = resources.getDimension(R.dimen.filterchip_formcell_chip_margin_bottom_no_error).toInt()
                }
                chipGroupScrollView.layoutParams = this
            }
            } else {
            val chipGroupMultiLine = findViewById<View>(R.id.chip_group_multi_line)
            val multiLineLayoutParams = chipGroupMultiLine.layoutParams
            LinearLayout.LayoutParams(multiLineLayoutParams).apply {
                this.leftMargin = mHorizontalMargin
                this.rightMargin = mHorizontalMargin
                if (shouldLayout(mStatusView)) {
                    this.topMargin = marginTop
                    this.bottomMargin = resources.getDimension(R.dimen.filterchip_formcell_chip_margin_bottom_error).toInt()
                } else {
                    this.topMargin = marginTop
                    this.bottomMargin = resources.getDimension(R.dimen.filterchip_formcell_chip_margin_bottom_no_error).toInt()
                }
                chipGroupMultiLine.layoutParams = this
            }
        }

        // The status view gets no top margin, because the chip container's bottom margin already
        // supplies that spacing.
        if (shouldLayout(mStatusView)) {
            val statusMargin = resources.getDimension(R.dimen.filterchip_formcell_error_margin_bottom).toInt()

            val statusLayoutParam = mStatusView!!.layoutParams
            LinearLayout.LayoutParams(statusLayoutParam).apply {
                this.leftMargin = mHorizontalMargin
                this.rightMargin = mHorizontalMargin
                this.topMargin = 0
                this.bottomMargin = statusMargin
                mStatusView!!.layoutParams = this
            }
        }
    }

    /**
     * Chips are enabled only when the cell is both enabled and editable; disabling the cell always
     * disables every chip.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        enableItems(enabled && mIsEditable)
    }
}
