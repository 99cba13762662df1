/*
 * Runs an email-and-password sign-in screen that can turn into a reset-password form on the same
 * layout and back again. restoreSignInState wires the fields and buttons. loginImpl checks the
 * input and passes the credentials to continueWithEmailDefaults. showResetPasswordForm points the
 * login button at a USER_RESET_PASSWORD request, and onForgotPasswordResponse turns the reply into
 * dialogs. Which form is showing is read from view visibility: onSaveInstanceState saves it,
 * onCreate restores it, and handleBackOnScreen reverts it. The remember-me choice is kept under
 * "prefsKeyRememberMe" in the prefs returned by getPrefs(null).
 */
package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.dorderio.app.Dorderio
import com.dorderio.app.SignInActivity
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.model.Event
import com.dorderio.app.network.API
import com.dorderio.app.network.ApiRequest
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.NetworkErrors
import com.dorderio.app.network.NetworkManager
import com.dorderio.app.utilities.AppInfo
import com.dorderio.app.utilities.GoogleAuthentication as GoogleSignInHelper
import com.dorderio.app.utilities.isOfflineMode
import com.dorderio.app.utilities.provideUserConsent
import com.dorderio.app.utilities.runIfOnline
import com.dorderio.app.utilities.showGenericError
import com.dorderio.app.utilities.showKeyboard
import com.dorderio.app.utilities.showSuggestContactDialog
import com.dorderio.app.utilities.test.signIn
import com.dorderio.core.base.formatString
import com.dorderio.core.base.getPrefs
import com.dorderio.core.base.putBoolean
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.ViewUtils
import com.dorderio.core.util.addAfterTextListener
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.clearInputError
import com.dorderio.core.util.getTrimmedText
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.setFocusableState
import com.dorderio.core.util.setOnImeAction
import com.dorderio.core.util.showDialog
import com.dorderio.core.util.showInputError
import com.dorderio.core.view.Button
import com.dorderio.core.view.CheckBox
import com.dorderio.core.view.TextInputEditText
import com.dorderio.presentations.R
import com.google.android.material.textfield.TextInputLayout
import org.json.JSONObject

class LoginActivity : SignInActivity() {
    companion object {}

    override val layoutRes get() = R.layout.activity_login

    /**
     * Hides the keyboard, then stores the remember-me state before any check, so the choice is
     * saved even when the attempt stops at an empty password. Sign-in only goes ahead when
     * isSignInHidden is true. It runs through runIfOnline and checks the flag again inside that
     * block.
     */
    fun loginImpl() {
        ViewUtils.hideKeyboard(
            findViewById<TextInputEditText>(ViewIds.etEmail),
            findViewById<TextInputEditText>(ViewIds.etPassword)
        )

        getPrefs(null).putBoolean("prefsKeyRememberMe", findViewById<CheckBox>(ViewIds.cbRememberMe).isChecked)

        if (findViewById<TextInputEditText>(ViewIds.etPassword).getTrimmedText().isEmpty())
            findViewById<TextInputEditText>(ViewIds.etPassword).showInputError(R.string.please_enter_password)
        else if (isSignInHidden)
            runIfOnline(this) {
                if (isSignInHidden)
                    // The emailEmpty callback gets the typed email. Non-empty text means the
                    // address is invalid, while empty text means it is missing. Both email
                    // callbacks re-enable the field, because restoreSignInState locks it when an
                    // email is prefilled.
                    continueWithEmailDefaults(findViewById<TextInputEditText>(ViewIds.etEmail).getTrimmedText(), findViewById<TextInputEditText>(ViewIds.etPassword).getTrimmedText(), emailEmpty = { email ->
                        findViewById<TextInputEditText>(ViewIds.etEmail).showInputError(if (email.isNotEmpty()) R.string.please_enter_a_valid_email_address else R.string.please_enter_your_email)
                        findViewById<TextInputEditText>(ViewIds.etEmail).isEnabled = true
                    }, emailNotFound = { _ ->
                        findViewById<TextInputEditText>(ViewIds.etEmail).showInputError(R.string.email_not_found)
                        findViewById<TextInputEditText>(ViewIds.etEmail).isEnabled = true
                    }, passwordIncorrect = { _ ->
                        findViewById<TextInputEditText>(ViewIds.etPassword).showInputError(R.string.incorrect_password)
                    })
            }
    }

    /**
     * Hides the password field, the forgot-password button and the checkbox, then relabels and
     * rebinds the login button. handleBackOnScreen and onSaveInstanceState later read these hidden
     * views to tell that this form is active. The email field is enabled so a locked, prefilled
     * address can be edited.
     */
    fun showResetPasswordForm() {
        setTitle(R.string.forgot_password)
        findViewById<TextInputEditText>(ViewIds.etEmail).isEnabled = true
        findViewById<TextInputLayout>(ViewIds.tilPassword).visibility = View.GONE
        findViewById<Button>(ViewIds.bForgotPassword).visibility = View.GONE
        findViewById<CheckBox>(ViewIds.cbRememberMe).visibility = View.GONE
        signIn.button.resetPassword.set(findViewById<Button>(ViewIds.bLogin))
        (findViewById<Button>(ViewIds.bLogin).layoutParams as ViewGroup.MarginLayoutParams).topMargin = findViewById<Button>(ViewIds.bForgotPassword).paddingBottom
        findViewById<Button>(ViewIds.bLogin).setText(R.string.reset_password)
        // This replaces the loginImpl listener. An empty trimmed email is rejected without a
        // request. Otherwise the email is sent as the "email" argument, and the reply goes to
        // onForgotPasswordResponse.
        findViewById<Button>(ViewIds.bLogin).setOnClickListener {
            when {
                findViewById<TextInputEditText>(ViewIds.etEmail).getTrimmedText().isEmpty() -> findViewById<TextInputEditText>(ViewIds.etEmail).showInputError(R.string.please_enter_your_email)
                else -> NetworkManager.request(
                    ApiRequest(API.USER_RESET_PASSWORD, args = listOf("email" to findViewById<TextInputEditText>(ViewIds.etEmail).getTrimmedText())),
                    ::onForgotPasswordResponse
                )
            }
        }
    }

    /**
     * Registers the views with the signIn hooks before anything else. A non-empty prefilled email
     * is shown and locked.
     */
    override fun restoreSignInState(savedInstanceState: Bundle?) {
        setupClickListeners()

        signIn.button.signIn.set(findViewById<Button>(ViewIds.bLogin))
        signIn.button.forgotPassword.set(findViewById<Button>(ViewIds.bForgotPassword))
        signIn.textField.email.set(findViewById<TextInputEditText>(ViewIds.etEmail))
        signIn.textField.password.set(findViewById<TextInputEditText>(ViewIds.etPassword))

        prefilledEmail?.let { email ->
            findViewById<TextInputEditText>(ViewIds.etEmail).setText(email)

            if (email.isNotEmpty())
                findViewById<TextInputEditText>(ViewIds.etEmail).isEnabled = false

            // Focus the first field to fill in and bring up the keyboard once it is laid out
            if (savedInstanceState == null)
                (if (email.isNotEmpty()) findViewById<TextInputEditText>(ViewIds.etPassword) else findViewById<TextInputEditText>(ViewIds.etEmail)).onLaidOut {
                    // Waits 100 ms after layout before showing the keyboard. Focus goes to the
                    // password field when an email is known and to the email field otherwise. This
                    // only happens on a fresh start, not after recreation.
                    runDelayed(100L) {
                        showKeyboard(this)
                    }
                }
        }

        findViewById<TextInputEditText>(ViewIds.etPassword).setOnImeAction {
            // The IME action fires whatever listener the login button holds at that moment.
            findViewById<Button>(ViewIds.bLogin).callOnClick()
        }

        // Any edit clears a previous password error, such as "incorrect password".
        findViewById<TextInputEditText>(ViewIds.etPassword).addAfterTextListener { _, _, _, _ ->
            findViewById<TextInputEditText>(ViewIds.etPassword).clearInputError()
        }

        // Defaults to unchecked when nothing has been saved.
        findViewById<CheckBox>(ViewIds.cbRememberMe).isChecked = getPrefs(null).getBoolean("prefsKeyRememberMe", false)

        findViewById<Button>(ViewIds.bLogin).setOnClickListener { loginImpl() }

        findViewById<Button>(ViewIds.bForgotPassword).setOnClickListener {
            showResetPasswordForm()
        }
    }

    /**
     * Returning true means the back press was consumed. The superclass gets the first chance.
     * Fragments on the back stack return false so the default pop handles them. Next, an active
     * reset form is switched back to sign-in, which reverses every change made by
     * showResetPasswordForm.
     */
    override fun handleBackOnScreen(): Boolean =
        if (super.handleBackOnScreen()) {
            true
        } else if (supportFragmentManager.backStackEntryCount > 0) {
            false
        } else if (
            isSignInHidden
            && findViewById<TextInputLayout>(ViewIds.tilPassword).visibility == View.GONE
        ) {
            setTitle(R.string.sign_in)
            findViewById<TextInputLayout>(ViewIds.tilPassword).visibility = View.VISIBLE
            findViewById<Button>(ViewIds.bForgotPassword).visibility = View.VISIBLE
            findViewById<CheckBox>(ViewIds.cbRememberMe).visibility = View.VISIBLE
            signIn.button.signIn.set(findViewById<Button>(ViewIds.bLogin))
            (findViewById<Button>(ViewIds.bLogin).layoutParams as ViewGroup.MarginLayoutParams).topMargin = 0
            findViewById<Button>(ViewIds.bLogin).setText(R.string.sign_in)
            findViewById<Button>(ViewIds.bLogin).setOnClickListener { loginImpl() }
            true
        } else {
            // Otherwise the progress indicator is hidden, and consent is requested unless the app
            // is offline. Returning false lets back continue.
            mainProgressVisibility = View.GONE

            if (!isOfflineMode)
                provideUserConsent(this@LoginActivity, false)

            false
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The recovery flag is read and applied before super.onCreate runs, so the base setup
        // already sees showForgotPassword and NetworkErrors.inRecoveryFlow.
        val recoveryFlow = intent.getBooleanExtra("RECOVERY_FLOW", false)
        showForgotPassword = recoveryFlow
        NetworkErrors.inRecoveryFlow = recoveryFlow
        super.onCreate(savedInstanceState)
        setTitle(R.string.sign_in)
        // On a fresh start the reset form comes from the intent extra. After recreation it comes
        // from the flag written by onSaveInstanceState, so the form survives rotation.
        if (if (savedInstanceState == null) intent.getBooleanExtra("FORGOT_PASSWORD", false) else savedInstanceState.getBoolean("FORGOT_PASSWORD"))
            showResetPasswordForm()
    }

    /**
     * Setting this only toggles whether the two fields can take focus, using the busy value. Reads
     * still return the superclass value.
     */
    override var isBusy2: Boolean
        get() = super.isBusy2
        set(busy) {
            findViewById<TextInputEditText>(ViewIds.etEmail).setFocusableState(busy)
            findViewById<TextInputEditText>(ViewIds.etPassword).setFocusableState(busy)
        }

    override fun onEventMainThread(event: Event) {
        // A "cmdContinueWithEmail" event closes this screen. Every other command goes to the
        // superclass.
        if (event.command == "cmdContinueWithEmail") {
            finish()
        } else {
            super.onEventMainThread(event)
        }
    }

    /**
     * Hides the progress indicator first. A data type of "success" shows the two sent-email
     * messages joined by a newline. Data of any other type asks whether the email was typed
     * correctly. No data falls through to the error-code branch.
     */
    private fun onForgotPasswordResponse(response: ApiResponse<JSONObject>) {
        mainProgressVisibility = View.GONE

        if (response.data?.optString("type") == "success") {
            if (GoogleSignInHelper.showContact == false) {
                GoogleSignInHelper.showContact = true
            }
            alertCompat(listOf(R.string.we_have_sent_an_email_to_your_specified_address_etc, R.string.if_you_are_having_trouble_locating_the_email_please_check_the_junk_folder).joinToString("\n") { getString(it) }, null) {
                positiveButton(android.R.string.ok) { }
            }.showDialog()
        } else if (response.data != null) {
            alertCompat(R.string.have_your_entered_your_email_correctly_q, R.string.hmm) {
                positiveButton(android.R.string.ok) { }
            }.showDialog()
        } else {
            val errCode = response.code

            // The range is inclusive, so 400 and 500 both match. A null showContact is not equal
            // to false and leads to the generic error. For example, code 404 with showContact
            // false sets both flags and shows the contact dialog tagged "email_sign_in_404".
            if (GoogleSignInHelper.showContact == false && errCode in 400..500) {
                GoogleSignInHelper.showContact = true
                GoogleSignInHelper.hasLoggedError = true
                showSuggestContactDialog("email_sign_in_$errCode", formatString(R.string.could_not_connect_to_s_servers, AppInfo.appName))
            } else
                showGenericError()
        }
    }

    override fun finish() {
        // The startup state is cleared only when startup had completed, and then the activity
        // callback is dropped as well.
        if (Dorderio.startupComplete) {
            Dorderio.startupComplete = false
            Dorderio.activityCallback = null
        }

        super.finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves true when the forgot-password button is not visible, which is the case while the
        // reset form is showing.
        outState.putBoolean("FORGOT_PASSWORD", findViewById<Button>(ViewIds.bForgotPassword).visibility != View.VISIBLE)
    }
}
