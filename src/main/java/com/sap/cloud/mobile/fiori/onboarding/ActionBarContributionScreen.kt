package com.sap.cloud.mobile.fiori.onboarding

import android.content.Context
import android.util.AttributeSet
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.FrameLayout

/**
 * An onboarding screen that may add items to its activity's action bar. The hosting activity hands
 * on its options menu calls and tells the screen when it is destroyed.
 */
abstract class ActionBarContributionScreen<T> @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes), BaseScreen<T> {

    /**
     * Adds the screen's items to the menu; none by default.
     */
    open fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) = Unit

    /**
     * Handles a click on one of the screen's menu items.
     *
     * @return true when the click was handled
     */
    open fun onOptionMenuItemClicked(item: MenuItem): Boolean = false

    /**
     * Releases what the screen holds when its activity is destroyed.
     */
    open fun onScreenDestroy() = Unit
}
