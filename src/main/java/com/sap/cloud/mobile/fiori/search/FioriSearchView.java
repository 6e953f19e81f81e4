package com.sap.cloud.mobile.fiori.search;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;

import com.sap.cloud.mobile.fiori.R;

/**
 * Search field for an app bar, as a menu item's action view; its query shows in the fiori body
 * text appearance.
 */
public class FioriSearchView extends SearchView {

    public FioriSearchView(@NonNull Context context) {
        this(context, null);
    }

    public FioriSearchView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, R.attr.searchViewStyle);
    }

    public FioriSearchView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TextView query = findViewById(R.id.search_src_text);
        if (query != null) {
            query.setTextAppearance(R.style.FioriTextStyle_Body1);
        }
    }
}
