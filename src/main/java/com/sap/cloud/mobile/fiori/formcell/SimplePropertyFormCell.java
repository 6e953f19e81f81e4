package com.sap.cloud.mobile.fiori.formcell;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.internal.CheckableImageButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.sap.cloud.mobile.fiori.R;
import com.sap.cloud.mobile.fiori.common.Utility;
import com.sap.cloud.mobile.fiori.qrcode.QRCodeConfig;
import com.sap.cloud.mobile.fiori.qrcode.QRCodeReaderDialogFragment;

/**
 * SimplePropertyFormCell is used to display textual properties for an object or an entity.
 * It is a subclass of {@link LinearLayout} which contains a key above a value field, with optional helper text,
 * error text, prefix and suffix text and a secondary action icon.
 */
public class SimplePropertyFormCell extends LinearLayout implements FormCell<CharSequence>, InlineValidation, SupportsKey, SupportsHelperText {

    private final TextView mSimplePropertyCellKey;
    protected final TextInputLayout mSimplePropertyCellTextInputLayout;
    protected final TextInputEditText mSimplePropertyTextInputEditText;
    private int mKeyTextAppearance;
    private int mKeyTextAppearanceUnfocused;
    private ColorStateList mKeyColorFocused;
    private ColorStateList mKeyColorUnFocused;
    private ColorStateList mKeyColorError;
    private boolean mIsRequiredField;
    private final int mHorizontalMargin;
    private CellValueChangeListener<CharSequence> mCellValueChangeListener;
    private boolean mIsSelectable;
    private boolean mIsEditable = true;
    private int mInputType;
    private View.OnClickListener mEndIconOnClickListener;
    private ColorStateList mEndIconTintList;
    private CharSequence mPreviousEndIconContentDescription;
    private Drawable mPreviousEndIconDrawable;
    private ColorStateList mPreviousEndIconTintList;
    private View.OnClickListener mPreviousEndIconClickListener;
    /**
     * -2 is not one of the TextInputLayout end-icon modes. It marks that no end-icon snapshot has
     * been taken yet. restorePreviousEndIconFeatures() then removes only a clear-text icon, and
     * wasPreviousEndIconModeNotNone() counts it as not none.
     */
    private int mPreviousEndIconMode = -2;
    private ColorStateList mEnabledValueColors;
    private ColorStateList mEnabledHelperColors;
    private final int mItalicizeHintText;
    private int mTypefaceStyle;

    public SimplePropertyFormCell(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.setOrientation(VERTICAL);
        this.setFocusable(true);

        inflate(context, R.layout.simple_property_form_cell, this);

        mSimplePropertyCellKey = findViewById(R.id.formcellLabel);
        mSimplePropertyCellTextInputLayout = findViewById(R.id.SimplePropertyFormCellTextInputLayout);
        mSimplePropertyTextInputEditText = findViewById(R.id.SimplePropertyFormCellValue);
        mSimplePropertyCellKey.setLabelFor(mSimplePropertyTextInputEditText.getId());
        // The key is kept out of accessibility because the cell's delegate already speaks the key
        // at the start of its text.
        mSimplePropertyCellKey.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);

        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SimplePropertyFormCell);

        // The key colors must be set before the first setter below that calls
        // drawableStateChanged(). Each falls back to a resource color when the theme attribute is
        // missing.
        mKeyColorFocused = ColorStateList.valueOf(MaterialColors.getColor(getContext(), R.attr.sap_fiori_color_t4, getContext().getResources().getColor(R.color.sap_ui_button_text_color, getContext().getTheme())));
        mKeyColorUnFocused = ColorStateList.valueOf(MaterialColors.getColor(getContext(), R.attr.sap_fiori_color_t2, getContext().getResources().getColor(R.color.sap_ui_formcell_key_unfocused, getContext().getTheme())));
        mKeyColorError = ColorStateList.valueOf(MaterialColors.getColor(getContext(), R.attr.sap_fiori_color_semantic_negative, getContext().getResources().getColor(R.color.sap_ui_negative_text, getContext().getTheme())));

        setErrorTextAppearance(typedArray.getResourceId(R.styleable.SimplePropertyFormCell_errorTextAppearance, R.style.TextAppearance_Fiori_Formcell_Error));
        setKeyTextAppearanceFocused(typedArray.getResourceId(R.styleable.SimplePropertyFormCell_keyTextAppearanceFocused, R.style.TextAppearance_Fiori_Formcell_SimpleProperty));
        setKeyTextAppearanceUnFocused(typedArray.getResourceId(R.styleable.SimplePropertyFormCell_keyTextAppearanceUnFocused, R.style.TextAppearance_Fiori_Subtitle1));
        setValueTextAppearance(typedArray.getResourceId(R.styleable.SimplePropertyFormCell_valueTextAppearance, R.style.FioriTextStyle_Body1));
        setHelperTextAppearance(typedArray.getResourceId(R.styleable.SimplePropertyFormCell_helperTextTextAppearance, R.style.TextAppearance_Fiori_Formcell_Helper));

        int defaultHintColor = MaterialColors.getColor(context, R.attr.sap_fiori_color_t3, context.getResources().getColor(R.color.sap_ui_formcell_hint_color, null));
        int hintColorWrapper = typedArray.getColor(R.styleable.SimplePropertyFormCell_android_textColorHint, defaultHintColor);
        setHintTextColor(hintColorWrapper);

        setEnabled(typedArray.getBoolean(R.styleable.SimplePropertyFormCell_android_enabled, true));

        // Only an explicit false is pushed to the field. Otherwise the field keeps its own
        // setting.
        mIsSelectable = typedArray.getBoolean(R.styleable.SimplePropertyFormCell_android_textIsSelectable, true);
        if (!mIsSelectable){
            setTextIsSelectable(false);
        }

        // Must run before setEditable(), which writes mInputType back to the field when editable.
        // If the attribute has no input class, the field's current type is kept.
        setInputType(typedArray.getInt(R.styleable.SimplePropertyFormCell_android_inputType, mSimplePropertyTextInputEditText.getInputType()));
        setEditable(typedArray.getBoolean(R.styleable.SimplePropertyFormCell_isEditable, true));
        // The line settings are applied only to an editable cell, so a read-only cell keeps the
        // layout's line settings.
        if (isEditable()) {
            setSingleLine(typedArray.getBoolean(R.styleable.SimplePropertyFormCell_android_singleLine, true));
            setMaxLines(typedArray.getInt(R.styleable.SimplePropertyFormCell_android_maxLines, 1));
            if (typedArray.hasValue(R.styleable.SimplePropertyFormCell_android_lines))
                setLines(typedArray.getInteger(R.styleable.SimplePropertyFormCell_android_lines, 1));
        }

        // ordinal values of SecondaryActionType should correspond one-to-one with enum values.
        int secondaryActionTypeOrdinal = typedArray.getInt(R.styleable.SimplePropertyFormCell_secondaryActionType, 0);
        // The attribute value indexes the enum by declaration order: 0 NONE, 1 BARCODE, 2
        // PASSWORD. A value outside that range throws ArrayIndexOutOfBoundsException.
        SecondaryActionType secondaryActionType = SecondaryActionType.values()[secondaryActionTypeOrdinal];
        setSecondaryActionType(secondaryActionType);

        String key = typedArray.getString(R.styleable.SimplePropertyFormCell_key);
        if(this.isInEditMode()){
            if(key == null){
                key = getResources().getString(R.string.simple_property_form_cell_key_place_holder);
            }
        } else{
            if(key == null){
                key = "";
            }
        }
        // setKey() calls toString() on its argument, so null is turned into a placeholder in the
        // layout editor and into "" at runtime.
        setKey(key);

        // setRequiredField() must come after setKey(), because it rebuilds the key from the text
        // currently shown.
        setRequiredField(typedArray.getBoolean(R.styleable.SimplePropertyFormCell_requiredField, false));
        setValue(typedArray.getText(R.styleable.SimplePropertyFormCell_value));
        setHint(typedArray.getString(R.styleable.SimplePropertyFormCell_android_hint));
        setHelperEnabled(typedArray.getBoolean(R.styleable.SimplePropertyFormCell_helperEnabled, false));
        setHelperText(typedArray.getText(R.styleable.SimplePropertyFormCell_helperText));
        setErrorEnabled(typedArray.getBoolean(R.styleable.SimplePropertyFormCell_errorEnabled, false));
        setError(typedArray.getText(R.styleable.SimplePropertyFormCell_error));
        setPrefixText(typedArray.getText(R.styleable.SimplePropertyFormCell_prefixText));
        setSuffixText(typedArray.getText(R.styleable.SimplePropertyFormCell_suffixText));

        int prefixDefaultColor = MaterialColors.getColor(context, R.attr.sap_fiori_color_t3, context.getResources().getColor(R.color.sap_ui_formcell_hint_color, null));
        setPrefixTextColor(ColorStateList.valueOf(typedArray.getColor(R.styleable.SimplePropertyFormCell_prefixTextColor, prefixDefaultColor)));

        int suffixDefaultColor = MaterialColors.getColor(context, R.attr.sap_fiori_color_t2, context.getResources().getColor(R.color.sap_ui_neutral_text, null));
        setSuffixTextColor(ColorStateList.valueOf(typedArray.getColor(R.styleable.SimplePropertyFormCell_suffixTextColor, suffixDefaultColor)));

        if (typedArray.hasValue(R.styleable.SimplePropertyFormCell_keyTextAppearance)) {
            // This is applied after the focused and unfocused appearances, and only when present,
            // so it overrides both.
            setKeyTextAppearance(typedArray.getResourceId(R.styleable.SimplePropertyFormCell_keyTextAppearance, R.style.TextAppearance_Fiori_Subtitle1));
        }

        // These are applied only when the attribute is present, so the fallback value is never
        // used.
        if (typedArray.hasValue(R.styleable.SimplePropertyFormCell_android_ellipsize)) {
            int ellipsize = typedArray.getInt(R.styleable.SimplePropertyFormCell_android_ellipsize, 0);
            setEllipsize(ellipsize > 0 ? TextUtils.TruncateAt.values()[ellipsize - 1] : null);
        }

        if (typedArray.hasValue(R.styleable.SimplePropertyFormCell_android_imeOptions))
            setImeOptions(typedArray.getInteger(R.styleable.SimplePropertyFormCell_android_imeOptions, EditorInfo.IME_FLAG_NO_EXTRACT_UI));

        typedArray.recycle();

        // This must be assigned before adjustMargins(), which reads it.
        mHorizontalMargin = (int)getResources().getDimension(R.dimen.formcell_margin_std);
        adjustMargins();

        // Must be set before setHintTypeface(), which uses it whenever the value is not empty.
        mTypefaceStyle = Typeface.NORMAL;
        TypedValue value = new TypedValue();
        // Any non-zero theme value turns on an italic hint.
        if(context.getTheme().resolveAttribute(R.attr.sap_fiori_ui_italicize_hint_text, value, true)){
            mItalicizeHintText = value.data;
        } else{
            mItalicizeHintText = 0;
        }
        setHintTypeface();

        // The watcher is registered after the initial setValue(), so the XML value neither
        // notifies the listener nor changes the end icon.
        mSimplePropertyTextInputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

                if (mCellValueChangeListener != null) {
                    mCellValueChangeListener.beforeCellChanged(mSimplePropertyTextInputEditText.getText());
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

                // The clear-text icon replaces the end icon only while the field is focused and
                // not in password mode, so programmatic changes on an unfocused cell leave the
                // icon alone. NoteFormCell never gets it.
                if (!(SimplePropertyFormCell.this instanceof NoteFormCell) && mSimplePropertyTextInputEditText.isFocused()) {
                    showErrorIcon(false);
                    if (!isPasswordToggleEnabled()) {
                        setClearTextIconMode();
                    }
                }

                if (mCellValueChangeListener != null) {
                    mCellValueChangeListener.cellChanged(mSimplePropertyTextInputEditText.getText());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

                setHintTypeface();
                // Once the text becomes empty, the pre-focus icon comes back if there was one.
                // Otherwise the error icon is shown if an error is set, or the end icon is
                // removed, unless the password toggle is active.
                if (wasPreviousEndIconModeNotNone()) {
                    if (TextUtils.isEmpty(getValue())) {
                        restorePreviousEndIconFeatures();
                    }
                } else {
                    if (TextUtils.isEmpty(getValue())) {
                        if (isError()) {
                            showErrorIcon(true);
                        } else {
                            if (!isPasswordToggleEnabled()) {
                                mSimplePropertyCellTextInputLayout.setEndIconMode(TextInputLayout.END_ICON_NONE);
                            }
                        }
                    }
                }
            }
        });

        // Installs the internal focus handler that swaps end icons. Callers must pass their
        // listener through setValueOnFocusChangeListener(), because setting one directly on the
        // value view replaces this handler.
        setValueOnFocusChangeListener(null);
        // The cell's drawable state then includes the value field's focused state, which
        // drawableStateChanged() reads to choose the focused key style.
        setAddStatesFromChildren(true);
        ViewCompat.setAccessibilityDelegate(this, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);

                TextInputLayout textInputLayout = mSimplePropertyCellTextInputLayout;
                final EditText editText = textInputLayout.getEditText();
                final CharSequence text = editText != null ? editText.getText() : null;
                final CharSequence error = textInputLayout.getError();
                final CharSequence hint = mSimplePropertyTextInputEditText.getHint();

                // Text length Information access
                final int counterMaxLength = textInputLayout.getCounterMaxLength();
                final boolean showingText = !TextUtils.isEmpty(text);

                final boolean hasHint = !TextUtils.isEmpty(hint);
                final boolean hasError = !TextUtils.isEmpty(error);
                final boolean hasPrefixText = !TextUtils.isEmpty(getPrefixText());
                final boolean hasSuffixText = !TextUtils.isEmpty(getSuffixText());
                final boolean hasEndIcon = !TextUtils.isEmpty(mSimplePropertyCellTextInputLayout.getEndIconContentDescription());

                // The key's content description is set by setKey() in the constructor, so it is
                // not null here. The spoken text is built as key, prefix, value or hint, suffix
                // and end-icon description, joined with ", ". For example: "Amount, $, 12, USD".
                final StringBuilder stringBuilder = new StringBuilder(mSimplePropertyCellKey.getContentDescription()).append(", ");
                if (hasPrefixText) {
                    stringBuilder.append(getPrefixText()).append(", ");
                }
                if (showingText) {
                    String maskedValueDesc = getContext().getResources().getString(R.string.simple_property_form_cell_hidden_value_cont_desc);
                    // When the value is masked by PasswordTransformationMethod, a placeholder
                    // string is spoken instead of the real text.
                    stringBuilder.append(mSimplePropertyTextInputEditText.getTransformationMethod() instanceof PasswordTransformationMethod ? maskedValueDesc : text);
                } else if (hasHint) {
                    stringBuilder.append(hint);
                }
                if (hasSuffixText) {
                    stringBuilder.append(", ").append(getSuffixText());
                }
                if (hasEndIcon) {
                    stringBuilder.append(", ").append(mSimplePropertyCellTextInputLayout.getEndIconContentDescription());
                }

                // A max length is reported only when the text length equals the counter maximum
                // exactly. Otherwise -1 clears it.
                if (text == null || text.length() != counterMaxLength) {
                    info.setMaxTextLength(-1);
                } else {
                    info.setMaxTextLength(counterMaxLength);
                }
                info.setText(stringBuilder);
                if (hasError) {
                    info.setError(error);
                }
            }
        });
    }

    public SimplePropertyFormCell(Context context) {
        this(context, null);
    }

    public SimplePropertyFormCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimplePropertyFormCell(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Retrieves the key of the FormCell
     *
     * @return the key of the FormCell
     */
    @Override
    public CharSequence getKey() {
        return mSimplePropertyCellKey.getText();
    }

    /**
     * Sets the key of the FormCell
     *
     * @param key The key of the FormCell as a character sequence
     */
    @Override
    public void setKey(CharSequence key) {
        // key must not be null. The asterisk is added to the visible text only, while the content
        // description gets the spoken required string instead. For example, key "Name" shows
        // "Name*" and is read as "Name" followed by the required string.
        String keyString = key.toString();
        String contentDescription = keyString;
        String asteriskString;

        if(mIsRequiredField){
            asteriskString = "*";

            keyString += asteriskString;
            contentDescription += getContext().getResources().getString(R.string.simple_property_form_cell_required);
        }

        mSimplePropertyCellKey.setText(keyString);
        mSimplePropertyCellKey.setContentDescription(contentDescription);
    }

    public void setKeyTextColorFocused(@ColorInt int keyColorFocused) {
        setKeyTextColorFocused(ColorStateList.valueOf(keyColorFocused));
    }

    /**
     * Sets the text color of the FormCell's key when focused
     *
     * @param keyColorFocused keyColorFocused Used to change the color of the FormCell's key when focused
     */
    public void setKeyTextColorFocused(ColorStateList keyColorFocused) {
        mKeyColorFocused = keyColorFocused;
        // Called directly so the new color shows at once, without waiting for a state change.
        drawableStateChanged();
    }

    public void setKeyTextColorUnFocused(@ColorInt int keyColorUnFocused) {
        setKeyTextColorUnFocused(ColorStateList.valueOf(keyColorUnFocused));
    }

    /**
     * Sets the text color of the FormCell's key when not focused
     *
     * @param keyColorUnFocused Used to change the color of the FormCell's key when not focused
     */
    public void setKeyTextColorUnFocused(ColorStateList keyColorUnFocused) {
        mKeyColorUnFocused = keyColorUnFocused;
        drawableStateChanged();
    }

    public void setKeyTextColorError(@ColorInt int keyColorError) {
        setKeyTextColorError(ColorStateList.valueOf(keyColorError));
    }

    public void setKeyTextColorError(ColorStateList keyColorError) {
        mKeyColorError = keyColorError;
        drawableStateChanged();
    }

    /**
     * Sets the text appearance of the FormCell's key
     *
     * @param resId resId of style resource of TextAppearance.MaterialComponents
     */
    @Override
    public void setKeyTextAppearance(int resId) {
        // Sets both the focused and the unfocused key appearance.
        mKeyTextAppearance = resId;
        mKeyTextAppearanceUnfocused = resId;
        drawableStateChanged();
    }

    /**
     * Sets the text appearance of the FormCell's key when focused
     *
     * @param keyTextAppearanceFocused resId of style resource of TextAppearance.MaterialComponents
     */
    public void setKeyTextAppearanceFocused(int keyTextAppearanceFocused) {
        mKeyTextAppearance = keyTextAppearanceFocused;
        drawableStateChanged();
    }

    /**
     * Sets the text appearance of the FormCell's key when not focused
     *
     * @param keyTextAppearanceUnFocused resId of style resource of TextAppearance.MaterialComponents
     */
    public void setKeyTextAppearanceUnFocused(int keyTextAppearanceUnFocused) {
        mKeyTextAppearanceUnfocused = keyTextAppearanceUnFocused;
        drawableStateChanged();
    }

    /**
     * Returns the View of the FormCell's key
     *
     * @return View of the FormCell's key
     */
    public TextView getKeyView() {
        return mSimplePropertyCellKey;
    }

    /**
     * Retrieves the value of the FormCell
     *
     * @return The value of the FormCell as a {@link CharSequence}
     */
    @Override
    public CharSequence getValue() {
        return mSimplePropertyTextInputEditText.getText();
    }

    /**
     * Sets the value of the FormCell
     *
     * @param value The value of the FormCell as a {@link CharSequence}
     */
    @Override
    public void setValue(CharSequence value) {
        CharSequence cellValue = getValue();
        // Equal content skips setText(), so no watcher callbacks fire and the cursor is not reset.
        // The comparison is by characters only, so the same characters with different spans count
        // as equal.
        boolean sameValue = (cellValue == null && value == null) ||
                (cellValue != null && value != null && cellValue.toString().contentEquals(value));
        if (!sameValue) {
            mSimplePropertyTextInputEditText.setText(value);
        }
    }

    /**
     * Sets the color of the FormCell's value
     *
     * @param valueColor Used to change the color of the FormCell's value
     */
    public void setValueTextColor(@ColorInt int valueColor) {
        mSimplePropertyTextInputEditText.setTextColor(valueColor);
    }

    /**
     * Sets the ColorStateList of the FormCell's value
     *
     * @param colorStateList {@link ColorStateList} Used to change the color of the FormCell's value
     *                       in different states
     */
    public void setValueTextColor(ColorStateList colorStateList) {
        mSimplePropertyTextInputEditText.setTextColor(colorStateList);
    }

    /**
     * Sets the text appearance of the FormCell's value
     *
     * @param valueTextAppearance resId of style resource of TextAppearance.MaterialComponents
     */
    public void setValueTextAppearance(@StyleRes int valueTextAppearance) {

        mSimplePropertyTextInputEditText.setTextAppearance(valueTextAppearance);
    }

    /**
     * Sets the typeface style in which the value text should be displayed.
     *
     * @param typefaceStyle {@link Typeface#NORMAL}, {@link Typeface#BOLD} or {@link Typeface#ITALIC}
     */
    public void setValueTypefaceStyle(int typefaceStyle) {
        mTypefaceStyle = typefaceStyle;
        setHintTypeface();
    }

    /**
     * Returns the View of the FormCell's value
     *
     * @return View of the FormCell's value
     */
    public EditText getValueView() {
        return mSimplePropertyTextInputEditText;
    }

    /**
     * Sets the hint of the FormCell
     *
     * @param hint The hint of the FormCell
     */
    public void setHint(CharSequence hint) {
        mSimplePropertyTextInputEditText.setHint(hint);
    }

    /**
     * Sets the color of the FormCell's hint
     *
     * @param hintColor <p>Used to change the color of the FormCell's hint</p>
     */
    public void setHintTextColor(@ColorInt int hintColor) {
        mSimplePropertyTextInputEditText.setHintTextColor(hintColor);
    }

    /**
     * <p>Sets the ColorStateList of the FormCell's hint</p>
     *
     * @param resId <p>Used to change the color of the FormCell's hint in different states {@link ColorStateList}</p>
     */
    public void setHintTextColor(ColorStateList resId) {
        mSimplePropertyTextInputEditText.setHintTextColor(resId);
    }

    /**
     * Checks whether helper text is enabled.
     *
     * @return True if helper text is enabled, false otherwise.
     */
    public boolean isHelperTextEnabled() {
        return mSimplePropertyCellTextInputLayout.isHelperTextEnabled();
    }

    /**
     * Checks whether helper text is enabled.
     *
     * @return True if helper text is enabled, false otherwise.
     */
    @Override
    public boolean isHelperEnabled() {
        return mSimplePropertyCellTextInputLayout.isHelperTextEnabled();
    }

    /**
     * Sets if the helper text is enabled.
     *
     * @param enabled Value boolean, False means helper text is disabled
     */
    @Override
    public void setHelperEnabled(boolean enabled) {
        mSimplePropertyCellTextInputLayout.setHelperTextEnabled(enabled);
    }

    /**
     * Gets the helper text
     *
     * @return The helper text
     */
    @Override
    public CharSequence getHelperText() {
        return mSimplePropertyCellTextInputLayout.getHelperText();
    }

    /**
     * Sets the helper text
     *
     * @param helperText The helper text
     */
    @Override
    public void setHelperText(CharSequence helperText) {
        mSimplePropertyCellTextInputLayout.setHelperText(helperText);
        // The helper view is looked up by id after setting the text. If it cannot be found, no
        // spacing is applied.
        TextView tv = mSimplePropertyCellTextInputLayout.findViewById(R.id.textinput_helper_text);
        if (tv != null) {
            this.adjustHelperAndErrorViewHeight(tv);
        }
    }

    public void setHelperTextColor(@ColorInt int helperTextColor) {
        setHelperTextColor(ColorStateList.valueOf(helperTextColor));
    }

    /**
     * Sets the text color of then helper text
     *
     * @param helperTextColor The text color of then helper text
     */
    public void setHelperTextColor(ColorStateList helperTextColor) {
        mSimplePropertyCellTextInputLayout.setHelperTextColor(helperTextColor);
    }

    /**
     * Sets the text appearance of then helper text
     *
     * @param helperTextAppearance The text appearance of then helper text
     */
    @Override
    public void setHelperTextAppearance(@StyleRes int helperTextAppearance) {
        // The explicit color is cleared first, so a color set earlier does not override the color
        // of the new appearance.
        mSimplePropertyCellTextInputLayout.setHelperTextColor(null);
        mSimplePropertyCellTextInputLayout.setHelperTextTextAppearance(helperTextAppearance);
    }

    /**
     * Checks whether error is enabled
     *
     * @return {@code true} if error is enabled, {@code false} otherwise
     */
    @Override
    public boolean isErrorEnabled() {
        return mSimplePropertyCellTextInputLayout.isErrorEnabled();
    }

    /**
     * Sets if the the error is enabled
     *
     * @param enabled {@code true} if error is enabled, {@code false} otherwise
     */
    @Override
    public void setErrorEnabled(boolean enabled) {
        mSimplePropertyCellTextInputLayout.setErrorEnabled(enabled);
        drawableStateChanged();
    }

    /**
     * Gets the error text
     *
     * @return the error text, {@code null} if error is not shown
     * @see #setError(CharSequence)
     */
    @Override
    public CharSequence getError() {
        return mSimplePropertyCellTextInputLayout.getError();
    }

    /**
     * Sets the error text
     *
     * @param error Error text to display (or null/empty to hide the error)
     */
    @Override
    public void setError(CharSequence error) {
        mSimplePropertyCellTextInputLayout.setError(error);
        TextView tv = mSimplePropertyCellTextInputLayout.findViewById(R.id.textinput_error);

        if (tv != null) {
            this.adjustHelperAndErrorViewHeight(tv);
        }

        // The error icon is made non-checkable and reachable by screen readers.
        // drawableStateChanged() then switches the key to the error color.
        CheckableImageButton errorIconView = mSimplePropertyCellTextInputLayout.findViewById(R.id.text_input_error_icon);
        if (errorIconView != null) {
            errorIconView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            errorIconView.setCheckable(false);
        }
        drawableStateChanged();
    }

    /**
     * Sets the text color of the error text
     *
     * @param errorTextColor the text color of the error text
     */
    public void setErrorTextColor(@ColorInt int errorTextColor) {
        setErrorTextColor(ColorStateList.valueOf(errorTextColor));
    }

    /**
     * Sets the text color of the error text
     *
     * @param errorTextColor the text color of the error text
     */
    public void setErrorTextColor(ColorStateList errorTextColor) {
        mSimplePropertyCellTextInputLayout.setErrorTextColor(errorTextColor);
    }

    /**
     * Sets the text appearance of the error text. Overrides error FormCell's style.
     *
     * @param errorTextAppearance the text appearance of the error text
     * @see #setErrorTextColor(ColorStateList)
     */
    @Override
    public void setErrorTextAppearance(@StyleRes int errorTextAppearance) {
        // The explicit error color is cleared first so the appearance's color applies. A later
        // setErrorTextColor() overrides it again.
        mSimplePropertyCellTextInputLayout.setErrorTextColor(null);
        mSimplePropertyCellTextInputLayout.setErrorTextAppearance(errorTextAppearance);
    }

    /**
     * Sets the stroke color
     *
     * @param strokeColor the stroke color of the underline
     */
    public void setBoxStrokeColorFocused(@ColorInt int strokeColor) {
        mSimplePropertyCellTextInputLayout.setBoxStrokeColor(strokeColor);
    }

    /**
     * Sets the stroke color state list
     *
     * @param colorStateList the stroke color state list of the underline
     */
    public void setBoxStrokeColor(ColorStateList colorStateList) {
        mSimplePropertyCellTextInputLayout.setBoxStrokeColorStateList(colorStateList);
    }

    /**
     * Sets the state specific error stroke color
     *
     * @param errorStrokeColor the stroke color of the underline in the error state
     */
    public void setBoxStrokeErrorColor(@ColorInt int errorStrokeColor) {
        setBoxStrokeErrorColor(ColorStateList.valueOf(errorStrokeColor));
    }

    /**
     * Sets the state specific color association of the error stroke
     *
     * @param errorStrokeColor the stroke color of the underline in the error state
     */
    public void setBoxStrokeErrorColor(ColorStateList errorStrokeColor) {
        mSimplePropertyCellTextInputLayout.setBoxStrokeErrorColor(errorStrokeColor);
    }

    /**
     * Gets the prefix text
     *
     * @return The prefix text
     */
    public CharSequence getPrefixText() {
        return mSimplePropertyCellTextInputLayout.getPrefixText();
    }

    /**
     * Sets the prefix text
     *
     * @param prefixText The prefix text
     */
    public void setPrefixText(CharSequence prefixText) {
        mSimplePropertyCellTextInputLayout.setPrefixText(prefixText);
    }

    /**
     * Sets the text color of the prefix text
     *
     * @param prefixTextColor the text color of the prefix text
     */
    public void setPrefixTextColor(ColorStateList prefixTextColor) {
        mSimplePropertyCellTextInputLayout.setPrefixTextColor(prefixTextColor);
    }

    /**
     * Gets the suffix text
     *
     * @return The suffix text
     */
    public CharSequence getSuffixText() {
        return mSimplePropertyCellTextInputLayout.getSuffixText();
    }

    /**
     * Sets the suffix text
     *
     * @param suffixText The suffix text
     */
    public void setSuffixText(CharSequence suffixText) {
        mSimplePropertyCellTextInputLayout.setSuffixText(suffixText);
    }

    /**
     * Sets the text color of the suffix text
     *
     * @param suffixTextColor the text color of the suffix text
     */
    public void setSuffixTextColor(ColorStateList suffixTextColor) {
        mSimplePropertyCellTextInputLayout.setSuffixTextColor(suffixTextColor);
    }

    /**
     * <p>Checks whether a value is required or not</p>
     *
     * @return True if the FormCell is a required field, false otherwise
     */
    public boolean isIsRequiredField() {
        return mIsRequiredField;
    }

    /**
     * <p>Sets whether a value is required or not</p>
     *
     * @param required True if the FormCell is a required field, false otherwise
     */
    public void setRequiredField(boolean required) {
        mIsRequiredField = required;
        setKey(getKey());
    }


    /**
     * Retrieves the FormCell's callback for value change
     *
     * @return The FormCell's callback for value change
     */
    @Override
    public CellValueChangeListener<CharSequence> getCellValueChangeListener() {
        return mCellValueChangeListener;
    }

    /**
     * Sets a callback for the FormCell's value change
     *
     * @param cellValueChangeListener Receives a callback from this FormCell {@link CellValueChangeListener}
     */
    @Override
    public void setCellValueChangeListener(CellValueChangeListener<CharSequence> cellValueChangeListener) {

        mCellValueChangeListener = cellValueChangeListener;
    }

    /**
     * Returns the widget type from {@link WidgetType}
     *
     * @return The widget type from {@link WidgetType}
     */
    @Override
    public int getCellType() {
        return WidgetType.SIMPLE_CELL.ordinal();
    }
    /**
     * <p>Checks whether the secondary action is of type password or not</p>
     *
     * @return Returns true if the secondary action is of type password or false otherwise
     */
    public boolean isPasswordToggleEnabled() { return mSimplePropertyCellTextInputLayout.getEndIconMode() == TextInputLayout.END_ICON_PASSWORD_TOGGLE; }

    /**
     * <p>Tells the FormCell that it has a specific secondary action icon based on the enum type</p>
     *
     * @param type {@link SecondaryActionType} The secondary action type of the FormCell
     */
    public void setSecondaryActionType(SecondaryActionType type) {

        if (type == SecondaryActionType.BARCODE) {
            setScanIconMode();
        } else if (type == SecondaryActionType.PASSWORD) {
            setPasswordToggleIconMode();
        } else if (type == SecondaryActionType.NONE) {
            setNoneIconMode();
        }
    }

    /**
     * Sets the image data that should be shown for the secondary action.
     *
     * @param drawable is the {@link Drawable} to set
     */
    public void setSecondaryActionIcon(Drawable drawable) {
        // The cursor position is saved before the end-icon mode changes and put back afterwards.
        int cursorPos = mSimplePropertyTextInputEditText.getSelectionEnd();
        mSimplePropertyCellTextInputLayout.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
        mSimplePropertyCellTextInputLayout.setEndIconDrawable(drawable);
        mSimplePropertyCellTextInputLayout.setEndIconCheckable(false);
        restorePreviousCursorPosition(cursorPos);
    }

    /**
     * Applies a tint to the secondary action icon.
     *
     * @param endIconTintList {@link ColorStateList} to use for tinting the secondary action icon
     */
    public void setSecondaryActionIconTintList(ColorStateList endIconTintList) {
        mEndIconTintList = endIconTintList;
        mSimplePropertyCellTextInputLayout.setEndIconTintList(endIconTintList);
    }

    /**
     * Sets a textual description for the secondary action icon that will be announced by screen readers and shown in tooltips.
     *
     * @param description {@link CharSequence}
     */
    public void setSecondaryActionIconContentDescription(CharSequence description) {
        mSimplePropertyCellTextInputLayout.setEndIconContentDescription(description);
    }

    /**
     * Registers a callback to be invoked when the secondary action icon is clicked.
     *
     * @param onClickListener {@link OnClickListener}
     */
    public void setSecondaryActionOnClickListener(View.OnClickListener onClickListener) {
        mEndIconOnClickListener = onClickListener;
        mSimplePropertyCellTextInputLayout.setEndIconOnClickListener(onClickListener);
    }

    /**
     * Sets whether the view is enabled
     *
     * @param enabled boolean If the view is enabled or not
     */
    @Override
    public void setEnabled(boolean enabled) {
        // The value and helper colors of the enabled cell, put back when it is enabled again.
        if (!enabled && isEnabled()) {
            mEnabledValueColors = mSimplePropertyTextInputEditText.getTextColors();
            TextView helper = mSimplePropertyCellTextInputLayout.findViewById(R.id.textinput_helper_text);
            mEnabledHelperColors = helper != null ? helper.getTextColors() : null;
        }
        super.setEnabled(enabled);
        // A disabled cell is drawn at half opacity, with the key, value and helper in the
        // disabled color.
        setAlpha(enabled ? 1F : 0.5F);
        mSimplePropertyCellTextInputLayout.setEnabled(enabled);
        if (!enabled) {
            int disabledColor = MaterialColors.getColor(getContext(), R.attr.sap_fiori_color_t3, getContext().getResources().getColor(R.color.sap_ui_formcell_hint_color, null));
            mSimplePropertyCellKey.setTextColor(disabledColor);
            mSimplePropertyTextInputEditText.setTextColor(disabledColor);
            mSimplePropertyCellTextInputLayout.setHelperTextColor(ColorStateList.valueOf(disabledColor));
            mSimplePropertyCellTextInputLayout.setBoxBackgroundColorStateList(ColorStateList.valueOf(MaterialColors.getColor(getContext(), R.attr.sap_fiori_color_s4, getContext().getResources().getColor(R.color.sap_ui_formcell_hint_color, null))));
            mSimplePropertyCellTextInputLayout.setBoxStrokeWidth(0);
        } else {
            mSimplePropertyCellTextInputLayout.setBoxBackgroundColor(Color.TRANSPARENT);
            mSimplePropertyCellTextInputLayout.setBoxStrokeWidth(getContext().getResources().getDimensionPixelSize(R.dimen.simple_property_form_cell_box_stroke_width));
            if (mEnabledValueColors != null) {
                mSimplePropertyTextInputEditText.setTextColor(mEnabledValueColors);
                mSimplePropertyCellTextInputLayout.setHelperTextColor(mEnabledHelperColors);
            }
        }
    }


    /**
     * Returns whether the FormCell is in editable state or not.
     *
     * @return {@code true} if the FormCell is in editable state, {@code false} otherwise
     */
    @Override
    public boolean isEditable() {
        return mIsEditable;
    }

    /**
     * Sets the FormCell into editable or non-editable
     *
     * @param editable {@code true} if the FormCell is in editable state, {@code false} otherwise
     */
    @Override
    public void setEditable(boolean editable) {
        mIsEditable = editable;
        if (!editable) {
            // Removing the key listener makes the field read-only while its text can still be
            // selected. setEditable(true) reinstalls typing by reapplying mInputType.
            mSimplePropertyTextInputEditText.setKeyListener(null);
            int colorPrimaryBackground = MaterialColors.getColor(getContext(), R.attr.sap_fiori_color_s4, getContext().getResources().getColor(R.color.sap_ui_formcell_hint_color, null));
            mSimplePropertyCellTextInputLayout.setBoxBackgroundColorStateList(ColorStateList.valueOf(colorPrimaryBackground));
            mSimplePropertyCellTextInputLayout.setBoxStrokeWidth(0);
            mSimplePropertyCellTextInputLayout.setBoxStrokeWidthFocused(0);
        } else {
            mSimplePropertyTextInputEditText.setInputType(mInputType);
            mSimplePropertyTextInputEditText.setHorizontallyScrolling(true);
            mSimplePropertyCellTextInputLayout.setBoxBackgroundColor(Color.TRANSPARENT);
            mSimplePropertyCellTextInputLayout.setBoxStrokeWidth(getContext().getResources().getDimensionPixelSize(R.dimen.simple_property_form_cell_box_stroke_width));
            mSimplePropertyCellTextInputLayout.setBoxStrokeWidthFocused(getContext().getResources().getDimensionPixelSize(R.dimen.simple_property_form_cell_box_stroke_width_focused));
        }
        // Reapplies the key style and end-icon visibility, both of which depend on isEditable().
        drawableStateChanged();
    }

    /**
     * If true, all of the lines on the TextEditor will be treated as a single horizontal line
     *
     * @param singleLine boolean If the lines on the TextEditor will be treated as a single horizontal line
     */
    public void setSingleLine(boolean singleLine) {
        mSimplePropertyTextInputEditText.setSingleLine(singleLine);
    }

    /**
     * Makes the TextEditor exactly this many lines tall.
     * <p>
     * Note that setLines tells the TextEditor that it should be exactly this many lines tall,
     * even if the amount of text is smaller than that. If the amount of text is greater than
     * that many lines, the TextEditor may resize, keeping the text completely visible.
     *
     * @param lines int Make the TextEditor exactly this many lines tall
     */
    public void setLines(int lines) {
        mSimplePropertyTextInputEditText.setLines(lines);
    }

    /**
     * Makes the TextEditor no more than this many lines tall if the text is longer.
     * <p>
     * If the amount of text is greater than that many lines, the TextEditor may resize,
     * keeping the text completely visible.
     *
     * @param maxLines int Make the TextEditor no more than this many lines tall if the text is longer
     */
    public void setMaxLines(int maxLines) {
        mSimplePropertyTextInputEditText.setMaxLines(maxLines);
    }

    /**
     * Makes the TextEditor no less than this many lines tall if the text is longer.
     * <p>
     * If the amount of text is less than that many lines, the TextEditor may resize,
     * keeping the text completely visible.
     *
     * @param minLines int Make the TextEditor no less than this many lines tall if the text is longer
     */
    public void setMinLines(int minLines) {
        mSimplePropertyTextInputEditText.setMinLines(minLines);
    }

    /**
     * Sets the type of input method to be used for entering text. Values without an input class are ignored.
     *
     * @param inputType int Input types as defined in {@link android.text.InputType}
     */
    public void setInputType(int inputType) {
        // A value with no input class, such as 0 or flags alone, is ignored, and the previous type
        // stays in effect.
        int inputTypeClass = inputType & InputType.TYPE_MASK_CLASS;
        if (inputTypeClass != 0) {
            mInputType = inputType;
            mSimplePropertyTextInputEditText.setInputType(mInputType);
        }
    }

    /**
     * Controls how the value text is ellipsized.
     *
     * @param ellipsize {@link TextUtils.TruncateAt} Where the value text is ellipsized
     */
    public void setEllipsize(TextUtils.TruncateAt ellipsize) {
        mSimplePropertyTextInputEditText.setEllipsize(ellipsize);
    }

    public void setImeOptions(int imeOptions) {
        mSimplePropertyTextInputEditText.setImeOptions(imeOptions);
    }

    /**
     * Set the value text selectable enable or disable
     *
     * @param selectable boolean enable or disable
     */
    public void setTextIsSelectable(boolean selectable) {
        mIsSelectable = selectable;
        mSimplePropertyTextInputEditText.setTextIsSelectable(mIsSelectable);
    }

    /**
     * Sets the {@link View.OnTouchListener} for the value EditText.
     *
     * @param onTouchListener View.OnTouchListener Set the onTouchListener for value EditText.
     */
    public void setValueOnTouchListener(View.OnTouchListener onTouchListener) {
        mSimplePropertyTextInputEditText.setOnTouchListener(onTouchListener);
    }

    /**
     * Register a callback to be invoked when value EditText changes its focus.
     *
     * @param onFocusChangeListener View.OnFocusChangeListener Set the OnFocusChangeListener for value EditText.
     */
    public void setValueOnFocusChangeListener(View.OnFocusChangeListener onFocusChangeListener) {
        mSimplePropertyTextInputEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (isEditable()) {
                if (hasFocus) {
                    if (!isPasswordToggleEnabled()) {
                        // Snapshot the end icon as it was before focus, so it can be put back on
                        // focus loss or when the text is emptied. The tint and click listener come
                        // from the fields written by the secondary-action setters. In password
                        // mode no snapshot is taken, so the toggle is never overwritten by a clear
                        // icon.
                        mPreviousEndIconMode = mSimplePropertyCellTextInputLayout.getEndIconMode();
                        mPreviousEndIconDrawable = mSimplePropertyCellTextInputLayout.getEndIconDrawable();
                        mPreviousEndIconContentDescription = mSimplePropertyCellTextInputLayout.getEndIconContentDescription();
                        mPreviousEndIconClickListener = mEndIconOnClickListener;
                        mPreviousEndIconTintList = mEndIconTintList;
                    }
                    if (wasPreviousEndIconModeNotNone()) {
                        // Removes the error icon while focused, so it does not sit beside the
                        // restored end icon.
                        showErrorIcon(false);
                    }
                    if (!(SimplePropertyFormCell.this instanceof NoteFormCell)) {
                        if (!isPasswordToggleEnabled() && !TextUtils.isEmpty(getValue())) {
                            showErrorIcon(false);
                            setClearTextIconMode();
                        }
                    }
                } else {
                    // On focus loss, an error shows the error icon and leaves the snapshot
                    // untouched. Without an error, the pre-focus icon is restored.
                    if (isError()) {
                        showErrorIcon(true);
                    } else {
                        restorePreviousEndIconFeatures();
                    }
                }
            }
            // The caller's listener runs after the internal handling, and also when the cell is
            // not editable.
            if (onFocusChangeListener != null) {
                onFocusChangeListener.onFocusChange(v, hasFocus);
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On any touch-down outside the focused TextInputEditText, focus is cleared and the
        // keyboard hidden. This covers a field in any cell of the activity, not only this one. The
        // event is still dispatched normally afterwards.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            Activity activity = Utility.findActivity(getContext());
            if (activity != null) {
                View view = activity.getCurrentFocus();
                if (view instanceof com.google.android.material.textfield.TextInputEditText) {
                    Rect outRect = new Rect();
                    view.getGlobalVisibleRect(outRect);
                    if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                        view.clearFocus();
                        InputMethodManager im = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        im.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) { // implicit null check
            Bundle bundle = (Bundle) state;
            super.onRestoreInstanceState(bundle.getParcelable("super"));
            // mInputType has to be restored before setEditable(), because setEditable(true) writes
            // mInputType back onto the field.
            mInputType = bundle.getInt("mInputType");
            setValue(bundle.getCharSequence("value"));
            setEditable(bundle.getBoolean("isEditable"));
            if (isEditable() && isPasswordToggleEnabled()) {
                setPasswordToggleIconMode();
            }
            // setRequiredField() rebuilds the key from getKey(), so the required marker is
            // reapplied from the restored flag.
            setRequiredField(bundle.getBoolean("isRequired"));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("super", super.onSaveInstanceState());
        bundle.putBoolean("isEditable", mIsEditable);
        bundle.putBoolean("isRequired", mIsRequiredField);
        bundle.putCharSequence("value", mSimplePropertyTextInputEditText.getText());
        // This is mInputType, not the field's current input type. After a password secondary
        // action, for example, the field holds the password variation.
        bundle.putInt("mInputType", mInputType);
        return bundle;
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Only this view's own state goes into the container. Each instance inflates the same
        // layout, so several cells in one hierarchy would share child ids and overwrite each
        // other's saved child state. The value is saved through onSaveInstanceState() instead.
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        // Must stay paired with dispatchSaveInstanceState(): children saved nothing, so they
        // restore nothing.
        dispatchThawSelfOnly(container);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, @Nullable Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Reports the current value whenever the cell itself gains or loses focus.
        if (mCellValueChangeListener != null) {
            mCellValueChangeListener.focusChanged(mSimplePropertyTextInputEditText.getText());
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        int keyTextAppearanceToBeSet;
        ColorStateList keyStateColor, overallKeyColor;

        // The focused key style needs all three at once: editable, focused and enabled. Any other
        // combination gets the unfocused style.
        if (isEditable() && FormCellMetadataLayout.arrayContains(getDrawableState(), android.R.attr.state_focused) && FormCellMetadataLayout.arrayContains(getDrawableState(), (android.R.attr.state_enabled))) {
            keyTextAppearanceToBeSet = mKeyTextAppearance;
            keyStateColor = mKeyColorFocused;

        } else {
            keyTextAppearanceToBeSet = mKeyTextAppearanceUnfocused;
            keyStateColor = mKeyColorUnFocused;
            if (!isEditable()) {
                mSimplePropertyCellTextInputLayout.setBoxStrokeWidthFocused(0);
            }
        }
        // An error overrides both focus colors. isError() looks only at the error text, not at
        // isErrorEnabled().
        if (this.isError()) {
            overallKeyColor = mKeyColorError;
        } else {

            overallKeyColor = keyStateColor;
        }
        mSimplePropertyCellKey.setTextAppearance(keyTextAppearanceToBeSet);
        mSimplePropertyCellKey.setTextColor(overallKeyColor);

        CheckableImageButton endIcon = mSimplePropertyCellTextInputLayout.findViewById(R.id.text_input_end_icon);
        if (endIcon != null) {
            // A non-editable cell hides the end icon with alpha 0 and makes it non-clickable. The
            // icon still takes its space in the layout.
            if (isEditable()) {
                endIcon.setAlpha(1);
                endIcon.setClickable(true);
            } else {
                endIcon.setAlpha(0);
                endIcon.setClickable(false);
            }
        }

        // The text cursor and selection-handle drawable getters exist only from API 29. Only the
        // default color of the stroke state list is used, so the tint does not follow the focus
        // state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Tint the cursor and selection handles with the current box stroke color.
            Drawable cursor = mSimplePropertyTextInputEditText.getTextCursorDrawable();
            Drawable handle = mSimplePropertyTextInputEditText.getTextSelectHandle();
            Drawable leftHandle = mSimplePropertyTextInputEditText.getTextSelectHandleLeft();
            Drawable rightHandle = mSimplePropertyTextInputEditText.getTextSelectHandleRight();

            ColorStateList boxStrokeColor;
            if (this.isError()) {
                boxStrokeColor = mSimplePropertyCellTextInputLayout.getBoxStrokeErrorColor();
            } else {
                boxStrokeColor = ColorStateList.valueOf(mSimplePropertyCellTextInputLayout.getBoxStrokeColor());
            }

            cursor.setTint(boxStrokeColor.getDefaultColor());
            handle.setTint(boxStrokeColor.getDefaultColor());
            leftHandle.setTint(boxStrokeColor.getDefaultColor());
            rightHandle.setTint(boxStrokeColor.getDefaultColor());
        }
    }

    private void adjustMargins() {
        // Copying the existing params keeps the width and height from the layout while the margins
        // are replaced.
        LinearLayout.LayoutParams cellKeyParams = new LinearLayout.LayoutParams(mSimplePropertyCellKey.getLayoutParams());
        cellKeyParams.topMargin = (int)getResources().getDimension(R.dimen.simple_property_form_cell_margin);
        cellKeyParams.bottomMargin = (int)getResources().getDimension(R.dimen.simple_property_form_cell_key_bottom_margin);
        cellKeyParams.leftMargin = mHorizontalMargin;
        cellKeyParams.rightMargin = mHorizontalMargin;
        mSimplePropertyCellKey.setLayoutParams(cellKeyParams);

        LinearLayout.LayoutParams cellInputLayoutParams = new LinearLayout.LayoutParams(mSimplePropertyCellTextInputLayout.getLayoutParams());
        cellInputLayoutParams.bottomMargin = (int)getResources().getDimension(R.dimen.simple_property_form_cell_margin);
        cellInputLayoutParams.leftMargin = mHorizontalMargin;
        cellInputLayoutParams.rightMargin = mHorizontalMargin;
        mSimplePropertyCellTextInputLayout.setLayoutParams(cellInputLayoutParams);

        int padding = (int)getResources().getDimension(R.dimen.simple_property_form_cell_padding);
        mSimplePropertyTextInputEditText.setPadding(mSimplePropertyTextInputEditText.getPaddingLeft(), padding, mSimplePropertyTextInputEditText.getPaddingRight(), padding);
    }

    /**
     * Applies the same line height and vertical padding to the helper text and error text views.
     */
    private void adjustHelperAndErrorViewHeight(TextView textView){
        int lineHeightExtra = (int) getResources().getDimension(R.dimen.simple_property_form_cell_helper_error_line_height);
        int vSpace = (int) getResources().getDimension(R.dimen.simple_property_form_cell_helper_error_padding) ;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // setLineHeight() exists only from API 28. Earlier versions get the same line height
            // by adding extra spacing.
            textView.setLineHeight(lineHeightExtra);
        } else {
            textView.setLineSpacing(Utility.getSpacingAdd(textView.getPaint(), lineHeightExtra), 1f);
        }

        textView.setPadding(textView.getPaddingLeft(), vSpace, textView.getPaddingRight(), vSpace);
    }

    private void setClearTextIconMode() {
        // Does nothing unless the value field has focus, so an unfocused cell never gets the clear
        // icon.
        if (mSimplePropertyTextInputEditText.isFocused()) {
            setSecondaryActionIcon(getContext().getResources().getDrawable(R.drawable.ic_outline_cancel_24, getContext().getTheme()));
            setSecondaryActionIconContentDescription(getContext().getResources().getString(R.string.clear_text_end_icon_content_description));
            setSecondaryActionIconTintList(ColorStateList.valueOf(MaterialColors.getColor(getContext(), R.attr.sap_fiori_color_t3, getContext().getResources().getColor(R.color.sap_ui_formcell_hint_color, getContext().getTheme()))));
            setSecondaryActionOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (!TextUtils.isEmpty(getValue())) {
                        // Clearing in place fires the watcher. With empty text, afterTextChanged()
                        // then restores the pre-focus icon.
                        mSimplePropertyTextInputEditText.getText().clear();
                    }
                }
            });
        }
    }

    private void setPasswordToggleIconMode() {
        int cursorPos = mSimplePropertyTextInputEditText.getSelectionEnd();
        // mInputType is left unchanged, so a later setNoneIconMode() brings back the original
        // input type.
        mSimplePropertyTextInputEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mSimplePropertyCellTextInputLayout.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
        mSimplePropertyCellTextInputLayout.setEndIconDrawable(getContext().getResources().getDrawable(R.drawable.ic_show_hide_password, getContext().getTheme()));
        mSimplePropertyCellTextInputLayout.setEndIconTintList(ColorStateList.valueOf(MaterialColors.getColor(getContext(), R.attr.sap_fiori_color_t3, getContext().getResources().getColor(R.color.sap_ui_formcell_hint_color, getContext().getTheme()))));
        restorePreviousCursorPosition(cursorPos);
    }

    private void setScanIconMode() {
        setSecondaryActionIcon(getContext().getResources().getDrawable(R.drawable.ic_scan, getContext().getTheme()));
        setSecondaryActionIconContentDescription(getContext().getResources().getString(R.string.simple_property_form_cell_barcode_desc));
        setSecondaryActionIconTintList(ColorStateList.valueOf(MaterialColors.getColor(getContext(), R.attr.sap_fiori_color_t3, getContext().getResources().getColor(R.color.sap_ui_formcell_hint_color, getContext().getTheme()))));
        setSecondaryActionOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                Activity activity = Utility.findActivity(v.getContext());
                // The scanner needs a FragmentActivity. In any other activity, tapping the icon
                // does nothing.
                if (activity instanceof FragmentActivity){
                    Utility.hideKeyboard(activity);
                    FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
                    QRCodeConfig cfg = new QRCodeConfig.Builder().build();
                    QRCodeReaderDialogFragment dialogFragment = QRCodeReaderDialogFragment.newInstance(cfg);
                    // The listener is keyed by the request key on the activity's fragment manager,
                    // so the last cell that opened the scanner receives the result. The scanned
                    // string replaces the whole value and goes through the watcher.
                    fragmentManager.setFragmentResultListener(QRCodeReaderDialogFragment.BARCODE_REQUEST_KEY, (LifecycleOwner) activity, (requestKey, result) -> {
                        String barcode = result.getString(QRCodeReaderDialogFragment.BARCODE_RESULT_KEY);
                        mSimplePropertyTextInputEditText.setText(barcode);
                    });
                    dialogFragment.show(fragmentManager, QRCodeReaderDialogFragment.TAG);
                }
            }
        });
    }

    private void setNoneIconMode() {
        // Switching to NONE while focused with text shows the clear-text icon instead of removing
        // the end icon.
        if (!(SimplePropertyFormCell.this instanceof NoteFormCell) && !isPasswordToggleEnabled() && !TextUtils.isEmpty(getValue())
                && mSimplePropertyTextInputEditText.isFocused()) {
            setClearTextIconMode();
        } else {
            mSimplePropertyCellTextInputLayout.setEndIconMode(TextInputLayout.END_ICON_NONE);
        }
        // This always restores mInputType, which undoes the password input type set by the
        // password secondary action.
        mSimplePropertyTextInputEditText.setInputType(mInputType);
    }

    private void setHintTypeface() {
        TypedValue value = new TypedValue();
        Typeface typefaceToBeSet;
        // Use the theme's font family if one is set, otherwise the Fiori 72 font
        if (getContext().getTheme().resolveAttribute(android.R.attr.fontFamily, value, true)) {
            typefaceToBeSet = ResourcesCompat.getFont(getContext(), value.resourceId);
        } else {
            typefaceToBeSet = ResourcesCompat.getFont(getContext(), R.font.fiori72);
        }
        // Italic applies only while the value is empty, so it styles the hint. setHintTypeface()
        // runs after every text change, so entered text switches back to mTypefaceStyle.
        if(mItalicizeHintText != 0 && TextUtils.isEmpty(mSimplePropertyTextInputEditText.getText())) {
            mSimplePropertyTextInputEditText.setTypeface(typefaceToBeSet, Typeface.ITALIC);
        } else {
            mSimplePropertyTextInputEditText.setTypeface(typefaceToBeSet, mTypefaceStyle);
        }
    }

    /**
     * Returns the View of the FormCell's error; always {@code null} for this FormCell
     *
     * @return {@code null}
     */
    @Override
    public TextView getErrorView() {
        // Always null here, so callers read the error through getError().
        return null;
    }

    private boolean isError() {
        // An error counts as shown only when its text is non-empty.
        return !TextUtils.isEmpty(getError());
    }

    private boolean wasPreviousEndIconModeNotNone() {
        // True for the -2 sentinel as well, so before the first focus, emptying the text goes
        // through restorePreviousEndIconFeatures().
        return mPreviousEndIconMode != TextInputLayout.END_ICON_NONE;
    }

    private void showErrorIcon(boolean show) {
        Drawable errorIconDrawable = null;
        if (show) {
            errorIconDrawable = getContext().getResources().getDrawable(R.drawable.ic_outline_error_outline_24, getContext().getTheme());
        }
        mSimplePropertyCellTextInputLayout.setErrorIconDrawable(errorIconDrawable);
    }

    private void restorePreviousEndIconFeatures() {
        if (!isPasswordToggleEnabled()) {
            // Still -2 means the field has never gained focus outside password mode, so there is
            // no snapshot to restore.
            if (mPreviousEndIconMode == -2) {
                if (TextUtils.equals(mSimplePropertyCellTextInputLayout.getEndIconContentDescription(), getContext().getResources().getString(R.string.clear_text_end_icon_content_description))) {
                    setNoneIconMode();
                }
            } else {
                mSimplePropertyCellTextInputLayout.setEndIconMode(mPreviousEndIconMode);
                mSimplePropertyCellTextInputLayout.setEndIconDrawable(mPreviousEndIconDrawable);
                setSecondaryActionIconTintList(mPreviousEndIconTintList);
                mSimplePropertyCellTextInputLayout.setEndIconContentDescription(mPreviousEndIconContentDescription);
                // A null snapshot listener is skipped, so the listener currently set stays in
                // place.
                if (mPreviousEndIconClickListener != null) {
                    setSecondaryActionOnClickListener(mPreviousEndIconClickListener);
                }
            }
        }
    }

    private void restorePreviousCursorPosition(int cursorPos) {
        // A cursor at 0 on non-empty text is moved to the end. For example, "abc" with the cursor
        // at 0 ends at 3, so a cursor really placed at the start also jumps to the end.
        if (!TextUtils.isEmpty(getValue()) && cursorPos == 0) {
            mSimplePropertyTextInputEditText.setSelection(getValue().length());
        } else {
            mSimplePropertyTextInputEditText.setSelection(cursorPos);
        }
    }

    /**
     * Declaration order is part of the XML contract, because the secondaryActionType attribute
     * value is used as an index into values(). Reordering or inserting constants changes what
     * existing layouts select.
     */
    public enum SecondaryActionType {

        /**
         * It is used to show no secondary action
         */
        NONE,

        /**
         * It sets the secondary action to open a barcode scan dialog when pressed
         */
        BARCODE,

        /**
         * It sets the secondary action to toggle password visibility when pressed
         */
        PASSWORD,
    }
}
