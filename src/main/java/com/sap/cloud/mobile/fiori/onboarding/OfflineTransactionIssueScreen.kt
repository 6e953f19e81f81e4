package com.sap.cloud.mobile.fiori.onboarding

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

import com.sap.cloud.mobile.fiori.onboarding.ext.OfflineTransactionIssueScreenSettings
import com.sap.cloud.mobile.onboarding.R

/**
 * A customized Offline transaction issue screen view.
 * This screen is supposed to be used in situations where there are pending transactions that are in conflict or error.
 */

class OfflineTransactionIssueScreen @JvmOverloads
                                    constructor(context: Context,
                                                attrs: AttributeSet? = null,
                                                defStyleAttr: Int = 0,
                                                defStyleRes: Int = 0
) : OfflineErrorBaseScreen<OfflineTransactionIssueScreenSettings>(context, attrs, defStyleAttr, defStyleRes) {
    private val imageAvatar: TextView
    private val prevUserName: TextView
    private val prevUserMail:TextView
    private val instruction2:TextView

    init {
        inflate(context, R.layout.screen_offline_transaction_issue, this)

        // headerText, instruction and button are fields of the base screen. Assigning them from
        // this layout lets the base screen fill in these views.
        headerText = findViewById(R.id.offline_transaction_issue_label)
        instruction = findViewById(R.id.offline_transaction_issue_description1)
        button = findViewById(R.id.offline_transaction_issue_button)
        imageAvatar = findViewById(R.id.imageAvatar)
        prevUserName = findViewById(R.id.offline_transaction_issue_previous_username)
        prevUserMail = findViewById(R.id.offline_transaction_issue_previous_usermail)
        instruction2 = findViewById(R.id.offline_transaction_issue_description2)
    }
    fun setPrevUserName(prevName: String){
        prevUserName.text = prevName
        // The avatar shows the uppercased first character, so "user" gives "U". first() throws on
        // an empty name.
        imageAvatar.text = prevName.first().uppercaseChar().toString()
    }
    fun setPrevUserMail(prevMail: String){
        prevUserMail.text = prevMail
    }

    /**
     * Applies the screen settings: sets instruction2 here, the rest is handled by the base screen.
     *
     * @param settings The OfflineTransactionIssueScreenSettings object
     */
    override fun initialize(settings: OfflineTransactionIssueScreenSettings) {

        // A null instruction2 keeps the layout's text.
        if (settings.instruction2 != null) {
            instruction2.text = settings.instruction2
        }

        super.initialize(settings)
    }
}
