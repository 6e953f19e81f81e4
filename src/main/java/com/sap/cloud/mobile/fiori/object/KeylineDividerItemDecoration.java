package com.sap.cloud.mobile.fiori.object;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;

import com.google.android.material.color.MaterialColors;
import com.sap.cloud.mobile.fiori.R;

/**
 * A divider line, one separator thick, in the theme's section divider colour, between the rows of
 * a list.
 */
class KeylineDividerItemDecoration extends DividerItemDecoration {

    /**
     * @param orientation {@link #HORIZONTAL} or {@link #VERTICAL}
     */
    KeylineDividerItemDecoration(@NonNull Context context, int orientation) {
        super(context, orientation);
        int thickness = Math.max(1, (int) context.getResources().getDimension(R.dimen.data_table_separator));
        GradientDrawable divider = new GradientDrawable();
        divider.setColor(MaterialColors.getColor(context, R.attr.sap_fiori_color_section_divider,
                context.getResources().getColor(R.color.divider_color, null)));
        divider.setSize(thickness, thickness);
        setDrawable(divider);
    }
}
