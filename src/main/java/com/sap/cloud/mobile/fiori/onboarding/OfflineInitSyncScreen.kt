package com.sap.cloud.mobile.fiori.onboarding

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar
import android.widget.TextView

import com.sap.cloud.mobile.fiori.onboarding.ext.OfflineInitSyncScreenSettings
import com.sap.cloud.mobile.onboarding.R

/**
 * A customized offline screen view to indicate the progress of initial data sync.
 *
 * A view displaying a preview progress of initial data sync.
 */
class OfflineInitSyncScreen @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : ActionBarContributionScreen<OfflineInitSyncScreenSettings>(context, attrs, defStyleAttr, defStyleRes) {
    private val progressBar: ProgressBar
    private val headerText: TextView
    private val description: TextView

    init {
        // Inflating comes first, because the lookups below only find views that this call adds.
        inflate(context, R.layout.screen_offline_init_sync, this)

        // get progress bar from screen_offline_init_sync.xml
        progressBar = findViewById(R.id.init_offline_progress_bar)
        headerText = findViewById(R.id.init_offline_label)
        description = findViewById(R.id.init_offline_description)
    }

    /**
     * Initialize the Offline Screen by ScreenStateProvider settings.
     *
     * @param settings The ScreenSettings
     */
    override fun initialize(settings: OfflineInitSyncScreenSettings) {
        // A null header or description leaves the layout's text in place instead of clearing it.
        if (settings.headerText != null) {
            headerText.text = settings.headerText
        }

        if (settings.description != null) {
            description.text = settings.description
        }
    }

    /**
     * Update Progress bar Progress and Max Progress status of Initial Sync Progress bar.
     *
     * @param progress The current progress value to be set
     * @param max The max progress value used to measure the progress completion
     *
     */
    fun updateProgressBar(progress: Int, max: Int) {
        // Equal values are allowed, so 10 of 10 marks a finished sync. Only progress above max is
        // rejected, and that happens before either bar value changes, so the bar keeps its
        // previous state.
        if (progress > max) {
            throw IllegalStateException("Progress cannot larger than MaxProgress");
        }
        // max goes first, otherwise the progress is clamped to the old max
        progressBar.max = max
        progressBar.progress = progress
    }
}
