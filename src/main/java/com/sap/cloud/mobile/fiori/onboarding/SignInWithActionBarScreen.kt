/*
 * Shows a sign-in screen that collects a passcode, can swap to a list of local users, and adds a
 * search field and a create-account item to the action bar. The binding is inflated once in init,
 * which ties the OK button to the passcode content and to the keyboard's done action. initialize
 * then sets labels and visibility from the settings, falling back to string resources.
 * onCreateOptionsMenu reads the stored settings and querySearchTextListener, so both must be set
 * before the menu is built to take effect. The error, clear and user-name methods all write into
 * that same binding.
 */
package com.sap.cloud.mobile.fiori.onboarding

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.sap.cloud.mobile.fiori.formcell.FormCell
import com.sap.cloud.mobile.fiori.onboarding.ext.SignInWithActionBarScreenSettings
import com.sap.cloud.mobile.fiori.search.FioriSearchView
import com.sap.cloud.mobile.onboarding.R
import com.sap.cloud.mobile.onboarding.databinding.ScreenSignInBinding
import java.text.MessageFormat

/**
 * Sign-in screen with a passcode field, an optional local user list and an action bar menu.
 */
class SignInWithActionBarScreen @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0)
    :ActionBarContributionScreen<SignInWithActionBarScreenSettings>(context, attrs, defStyleAttr, defStyleRes){
    /**
     * Stored by initialize and null until then; while null, the search hint and the retry messages
     * fall back to their defaults.
     */
    private var settings: SignInWithActionBarScreenSettings? = null
    private var _screenSignIn: ScreenSignInBinding? = null
    var userListView: RecyclerView
        private set

    internal val screenSignIn: ScreenSignInBinding

    /**
     * Passcode cell layout params captured on the first setUserName call and reused to restore its
     * margins when an email is shown.
     */
    var oriPasscodeLayout: ConstraintLayout.LayoutParams? = null
    /**
     * Attached only inside onCreateOptionsMenu, so assigning it after the menu exists does not
     * reach the current search view.
     */
    var querySearchTextListener: SearchView.OnQueryTextListener? = null
    /**
     * Assigned in onCreateOptionsMenu; reading it before then throws.
     */
    private lateinit var searchView: FioriSearchView
    var createAccountOptionMenuHandler: (() -> Unit)? = null


    init {
        val inflater = LayoutInflater.from(context)
        _screenSignIn = ScreenSignInBinding.inflate(inflater, this, true)
        // Gives a non-null handle to the binding for all the other members.
        screenSignIn = _screenSignIn!!
        userListView = screenSignIn.localUserList
        userListView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

        screenSignIn.signInPasscodeCell.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        screenSignIn.signInPasscodeCell.setCellValueChangeListener(object : FormCell.CellValueChangeListener<CharSequence>() {
            override fun cellChangeHandler(value: CharSequence?) {
                // OK is enabled only for a non-empty passcode; for example, deleting the last
                // character disables it again.
                screenSignIn.signInScreenOkButton.isEnabled = value != null && value.toString().isNotEmpty()
            }
        })

        // Pressing "done" on the keyboard triggers the sign-in button when it is enabled
        screenSignIn.signInPasscodeCell.valueView.setOnEditorActionListener { view, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE
                    && view == screenSignIn.signInPasscodeCell.valueView
                    && screenSignIn.signInScreenOkButton.isEnabled) {
                screenSignIn.signInScreenOkButton.callOnClick()
            }
            // Returning false leaves the action unconsumed, so the default editor handling still
            // runs after the click.
            false
        }
    }

    override fun initialize(settings: SignInWithActionBarScreenSettings) {
        this.settings = settings
        settings.apply {
            screenSignIn.signInScreenSwitchAccountButton.visibility = if (this.showSwitchButton) View.VISIBLE else View.GONE
            screenSignIn.signInScreenForgetPasscodeButton.visibility = if (this.showForgetPasscodeButton) View.VISIBLE else View.GONE
            screenSignIn.signInUpdateBiometric.visibility = if (this.showUpdateBiometric) View.VISIBLE else View.GONE

            // Each label takes the settings value when it is non-null and otherwise the built-in
            // string resource.
            screenSignIn.signInScreenOkButton.text = this.signinButtonLabel ?: context.getString(R.string.passcode_enter_button_text)
            screenSignIn.signInScreenTitle.text = this.screenTitle ?: context.getString(R.string.basic_auth_title)
            screenSignIn.signInUpdateBiometric.text = this.updateBiometricLabel ?: context.getString(R.string.sign_in_update_biometric)
            screenSignIn.signInScreenSwitchAccountButton.text = this.switchButtonLabel ?: context.getString(R.string.sign_in_switch_acct)
            screenSignIn.signInScreenForgetPasscodeButton.text = this.forgetPasscodeButtonLabel ?: context.getString(R.string.sign_in_forgot_passcode)
            screenSignIn.signInPasscodeCell.setHint(this.passcodeHint ?: context.getString(R.string.sign_in_passcode_hint))
        }
    }

    override  fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.sign_in_user_menu, menu)

        val searchItem = menu.findItem(R.id.sign_in_user_search_view)
        searchView = searchItem.actionView as FioriSearchView
        searchView.setBackgroundResource(R.color.transparent)
        // The hint is set only when settings and searchQueryHint are both non-null.
        settings?.apply {
            searchQueryHint?.apply {
                searchView.queryHint = searchQueryHint
            }
        }

       querySearchTextListener?.let{
           searchView.setOnQueryTextListener(it)
       }
    }

    override fun onOptionMenuItemClicked(item: MenuItem): Boolean {
        // The item counts as handled even when no createAccountOptionMenuHandler is set.
        if (item.itemId == R.id.sign_in_screen_crt_account_menu_item) {
            createAccountOptionMenuHandler?.let { it() }
            return true
        }
        return super.onOptionMenuItemClicked(item)
    }

    override fun onScreenDestroy() {
        super.onScreenDestroy()
        // Removing the listeners stops the binding's views from calling back into this screen
        // after destroy.
        screenSignIn.signInPasscodeCell.setCellValueChangeListener(null)
        screenSignIn.signInPasscodeCell.valueView.setOnEditorActionListener(null)
        _screenSignIn = null
    }
    /**
     * true shows the user list and hides the passcode container; false does the reverse.
     */
    fun switchToUserListView(userView: Boolean) {
        userListView.visibility = if (userView) View.VISIBLE else View.GONE
        screenSignIn.signInScreenContainer.visibility = if (userView) View.GONE else View.VISIBLE
    }

    fun setForgetPasscodeClickListener(listener: (View) -> Unit) = screenSignIn.signInScreenForgetPasscodeButton.setOnClickListener { v: View -> listener(v) }

    fun setSwitchAccountClickListener(listener: (View) -> Unit) = screenSignIn.signInScreenSwitchAccountButton.setOnClickListener { v: View -> listener(v) }

    fun getPasscode() = screenSignIn.signInPasscodeCell.value.toString()

    fun getForceUpdateBiometric() = screenSignIn.signInUpdateBiometric.isChecked


    /**
     * Disables OK directly so the button matches the empty field without depending on the change
     * listener.
     */
    fun clearPasscode() {
        screenSignIn.signInPasscodeCell.value = ""
        screenSignIn.signInScreenOkButton.isEnabled = false
    }



   fun clearError() {
        screenSignIn.signInPasscodeCell.isErrorEnabled = false
        clearPasscode()
    }


    /**
     * A count of exactly 1 uses the single-attempt message. Any other count, including 0, formats
     * the multiple-attempts pattern with MessageFormat. For example, 3 with the pattern "{0}
     * attempts left" gives "3 attempts left".
     */
    fun showError(retryLeft: Int) {
        val errorMessage = if (retryLeft == 1) settings?.oneRetryLeftErrorMessage
                ?: getResources().getString(R.string.one_attempt_left_message)
        else {
            val msg = settings?.multipleRetryLeftErrorMessage ?: getResources().getString(R.string.attempts_left_message)
            MessageFormat.format(msg, retryLeft)
        }
        showError(errorMessage)
    }

    /**
     * OK is also disabled, so the user must edit the passcode before submitting again.
     */
    fun showError(message: String) {
        screenSignIn.signInPasscodeCell.isErrorEnabled = true
        screenSignIn.signInPasscodeCell.error = message
        screenSignIn.signInScreenOkButton.isEnabled = false
    }

    fun forceUpdateBiometric( force:Boolean = false) {
         screenSignIn.signInUpdateBiometric.isChecked = force
    }

    @JvmOverloads
    fun setUserName(name: String, email: String? = null) {
        // Captured only once, so later calls always start from the first params rather than from a
        // modified copy.
        if (oriPasscodeLayout == null) {
            oriPasscodeLayout = screenSignIn.signInPasscodeCell.layoutParams as ConstraintLayout.LayoutParams
        }
        screenSignIn.signInScreenUserName.text = name
        // name must be non-empty, because first() throws on an empty string; the avatar shows its
        // uppercased first letter.
        screenSignIn.imageAvatar.text = name.first().uppercaseChar().toString()
        if (email == null || email.isEmpty()) {
            screenSignIn.signInScreenEmail.visibility = GONE
            // Copies the original params so the saved ones stay intact for the email case; the 8
            // is in pixels, since layout margins are pixel values.
            val params = ConstraintLayout.LayoutParams(oriPasscodeLayout!!)
            params.topMargin = 8
            screenSignIn.signInPasscodeCell.layoutParams = params
        } else {
            screenSignIn.signInScreenEmail.visibility = VISIBLE
            screenSignIn.signInScreenEmail.text = email
            screenSignIn.signInPasscodeCell.layoutParams = oriPasscodeLayout
        }
    }

    fun setPasscodeFieldEnabled(enabled: Boolean) {
        screenSignIn.signInPasscodeCell.isEnabled = enabled
    }

    /**
     * Looks up the progress bar by id instead of through the binding; INVISIBLE keeps its space in
     * the layout.
     */
    fun showProgressBar(show: Boolean) = findViewById<View>(R.id.progress_bar).setVisibility(if (show) VISIBLE else INVISIBLE)


    /**
     * Wraps the Kotlin lambda in a click listener on the OK button, which the done action also
     * triggers.
     */
    fun setSignInClickListener(listener: (View) -> Unit) = screenSignIn.signInScreenOkButton.setOnClickListener { v: View -> listener(v) }
}
