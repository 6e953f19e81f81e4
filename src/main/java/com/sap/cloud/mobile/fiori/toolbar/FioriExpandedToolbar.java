package com.sap.cloud.mobile.fiori.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sap.cloud.mobile.fiori.R;

/**
 * The default expanded part of a {@link FioriCollapsingToolbar}: an empty area under the collapsed
 * bar, as high as the bar and the expanded title together, in which the large title shows.
 */
public class FioriExpandedToolbar extends View {

    public FioriExpandedToolbar(@NonNull Context context) {
        this(context, null);
    }

    public FioriExpandedToolbar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int barHeight = (int) getResources().getDimension(R.dimen.toolbar_height);
        int height = 2 * barHeight + (int) getResources().getDimension(R.dimen.toolbar_expanded_bottom_padding);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }
}
