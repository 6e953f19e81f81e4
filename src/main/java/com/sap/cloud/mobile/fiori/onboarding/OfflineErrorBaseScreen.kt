package com.sap.cloud.mobile.fiori.onboarding

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.sap.cloud.mobile.fiori.onboarding.ext.OfflineErrorScreenSettings

/**
 * An offline error screen: a header, an instruction and a button. Subclasses inflate their layout and
 * assign the three views; [initialize] fills them from the settings.
 */
abstract class OfflineErrorBaseScreen<T : OfflineErrorScreenSettings> @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : ActionBarContributionScreen<T>(context, attrs, defStyleAttr, defStyleRes) {
    protected lateinit var headerText: TextView
    protected lateinit var instruction: TextView
    protected lateinit var button: Button

    /**
     * Sets the header, instruction and button texts; a null text keeps the layout's text.
     */
    override fun initialize(settings: T) {
        settings.headerText?.let { headerText.text = it }
        settings.instruction?.let { instruction.text = it }
        settings.buttonText?.let { button.text = it }
    }

    fun setButtonClickListener(listener: View.OnClickListener) = button.setOnClickListener(listener)
}
