/*
 * A search bar built from an inflated layout with these parts: a text field, a left icon that
 * opens or closes the search, a clear button, an overflow button that swaps with a progress
 * indicator, and a location button. Taps, focus changes and text edits are passed to the one
 * Listener set through setListener, and each callback first checks that a listener is set. The
 * field sSearchBarFocus tracks focus: focusSearch and the focus-change listener write it, and the
 * left icon's handler reads it to decide whether to open or close the search.
 */
package com.sap.content2go.layout;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.sap.content2go.R;

public class SimpleSearch extends LinearLayout {
    /**
     * Callbacks the host receives: gaining focus reports true with empty text, and each text
     * change reports false with the whole current text.
     */
    public interface Listener {
        void onOverflowClick(final View view);
        void onLocationClick();
        void onFocusedOrTextChanged(final boolean focused, final String searchString);
        void onFocusLost();
    }

    private Context mContext;
    private ImageView mClearButton;
    private ImageView mOverflowButton;
    private ImageView mLocationButton;
    private ProgressBar mRightActivityIndicator;
    private AutoCompleteTextView mSearchInput;
    private ImageView mLeftAction;
    private Listener mListener;
    private boolean sSearchBarFocus;

    public SimpleSearch(final Context context) {
        this(context, null);
    }

    public SimpleSearch(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleSearch(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public SimpleSearch(final Context context, final AttributeSet attrs, final int defStyle,
                                       final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);

        // Inflation must come before the findViewById calls, because they look up children of the
        // inflated layout; init then wires listeners onto those children.
        inflate(context, R.layout.layout_search, this);

        mClearButton = findViewById(R.id.image_search_right);
        mOverflowButton = findViewById(R.id.button_overflow);
        mLocationButton = findViewById(R.id.button_location);
        mRightActivityIndicator = findViewById(R.id.search_right_activity_indicator);
        mSearchInput = findViewById(R.id.text_search);
        mLeftAction = findViewById(R.id.image_search_left);
        mContext = context;

        init();
    }

    public void setListener(final Listener listener) {
        mListener = listener;
    }

    /**
     * Requesting focus fires the focus listener, then the soft keyboard is requested; a null input
     * method manager only skips the keyboard.
     */
    public void focusSearch() {
        final InputMethodManager imm = (InputMethodManager) mContext.getSystemService(
                Context.INPUT_METHOD_SERVICE);

        mSearchInput.requestFocus();

        if (imm != null) {
            imm.showSoftInput(mSearchInput, 0);
        }

        sSearchBarFocus = true;
    }

    /**
     * Shows the progress indicator in place of the overflow button while active. INVISIBLE keeps
     * the space, so the bar's layout does not shift.
     */
    public void toggleRightActivityIndicator(final boolean active) {
        if (active) {
            mRightActivityIndicator.setVisibility(View.VISIBLE);
            mOverflowButton.setVisibility(View.INVISIBLE);
        } else {
            mRightActivityIndicator.setVisibility(View.INVISIBLE);
            mOverflowButton.setVisibility(View.VISIBLE);
        }
    }

    public void setSearchText(final int resId) {
        mSearchInput.setText(resId);
    }

    private void init() {
        setUpSearchBox();

        // Clear icon on right of search bar
        // toggles on/off depending on text input
        mClearButton.setVisibility(INVISIBLE);
        mOverflowButton.setVisibility(VISIBLE);

        // Clearing the text triggers onTextChanged, which hides this button again and reports the
        // empty string to the listener.
        mClearButton.setOnClickListener(view -> mSearchInput.setText(""));

        mOverflowButton.setOnClickListener(view -> {
            if (mListener != null) {
                mListener.onOverflowClick(mOverflowButton);
            }
        });

        mLocationButton.setOnClickListener(view -> {
            if (mListener != null) {
                mListener.onLocationClick();
            }
        });

        // The text is cleared first, so the listener sees the empty text before any focus change.
        mLeftAction.setOnClickListener(view -> {
            mSearchInput.setText("");

            // When the field is unfocused, this focuses it; otherwise it drops focus and hides the
            // keyboard using this icon's window token.
            if (!sSearchBarFocus) {
                focusSearch();
            } else {
                final InputMethodManager imm = (InputMethodManager) mContext.getSystemService(
                        Context.INPUT_METHOD_SERVICE);

                // Swap the Search Icon for a Back Icon
                toggleSearchIcon(R.drawable.ic_back, R.string.back);
                // clearFocus fires the focus listener with false, which puts the search icon in
                // place of the back icon set just above and calls onFocusLost.
                mSearchInput.clearFocus();

                if (imm != null) {
                    imm.hideSoftInputFromWindow(mLeftAction.getWindowToken(), 0);
                }

                sSearchBarFocus = false;
            }
        });
    }

    private void setUpSearchBox() {
        mSearchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence charSequence, final int i, final int i1,
                                          final int i2) {
                // Do nothing
            }

            @Override
            public void onTextChanged(final CharSequence charSequence, final int i, final int i1,
                                      final int i2) {
                final String input = mSearchInput.getText().toString();

                // If there's no input, hide the clear icon and show the overflow button
                if (input.isEmpty()) {
                    mClearButton.setVisibility(View.INVISIBLE);
                    mOverflowButton.setVisibility(View.VISIBLE);
                } else {
                    mClearButton.setVisibility(View.VISIBLE);
                    mOverflowButton.setVisibility(View.INVISIBLE);
                }

                if (mListener != null) {
                    mListener.onFocusedOrTextChanged(false, input);
                }
            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // Do nothing
            }
        });

        mSearchInput.setOnFocusChangeListener((view, focused) -> {
            // Gaining focus shows the back icon with the back description; losing focus shows the
            // search icon with the search hint.
            sSearchBarFocus = focused;

            // Switch icons based on search bar focus/not-focus state
            toggleSearchIcon(focused ? R.drawable.ic_back : R.drawable.ic_search,
                    focused ? R.string.back : R.string.search_hint);

            if (mListener == null) {
                return;
            }

            if (focused) {
                mListener.onFocusedOrTextChanged(true, "");
            } else {
                mListener.onFocusLost();
            }
        });
    }

    /**
     * Loads the drawable with the context's theme and sets a matching content description for
     * accessibility.
     */
    private void toggleSearchIcon(final int drawable, final int contentDesc) {
        mLeftAction.setImageDrawable(mContext.getResources().getDrawable(drawable,
                mContext.getTheme()));
        mLeftAction.setContentDescription(mContext.getString(contentDesc));
    }
}
