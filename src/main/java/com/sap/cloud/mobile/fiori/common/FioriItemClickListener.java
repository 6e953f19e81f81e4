package com.sap.cloud.mobile.fiori.common;

import android.view.View;

/**
 * Receives clicks and long clicks on the items of a list, with the item's position.
 */
public interface FioriItemClickListener {

    void onClick(View view, int position);

    void onLongClick(View view, int position);
}
