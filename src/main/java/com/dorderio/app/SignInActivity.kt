/*
 * Abstract base activity for sign-in screens that implements SignIn on top of ToolbarActivity.
 * Most interface members map onto a few private flags: setFormEnabled sets signInStarted,
 * setProgressVisible sets the busy flag, and one flag backs both the sign-up and upgrade
 * properties. Every screen launch sets signInStarted before delegating, and onStart clears it and
 * the busy flag, so finish can tell whether the screen is leaving to open another. Activity
 * results reach handleActivityResult even when the base handling throws.
 */
package com.dorderio.app

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.dorderio.app.model.Company
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.GoogleAuthentication as GoogleSignInHelper
import com.dorderio.app.utilities.unregisterFbCallback
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.logAsHandled
import com.dorderio.presentations.R
import com.facebook.CallbackManager
import java.util.concurrent.CancellationException

abstract class SignInActivity : ToolbarActivity(), SignIn {
    override lateinit var fbCallbacks: CallbackManager
    override lateinit var googleClient: GoogleSignInHelper
    /**
     * Backs both isSignUpFlow and isUpgradeFlow, so setting isUpgradeFlow also changes
     * isSignUpFlow.
     */
    private var signOutOnFinish = false
    protected var showForgotPassword = false
    private var redirectFromGuestMode = false
    /**
     * True once any screen or activity is launched from here; cleared again in onStart.
     */
    private var signInStarted = false
    private var redirectingToLogin = false
    /**
     * Exposed as isEmailLoginOpen; resetUi clears it, and handleSignInResponse skips its async
     * sign-in while it is true.
     */
    protected var loginInProgress = false

    val hasFacebookSignIn: Boolean
        get() = shouldShowSocialLogin()

    override val loginUiContainer get() = findViewById<View?>(R.id.progressMain)
    override fun setSignInVisible(visible: Boolean) = Unit
    /**
     * Busy state is the redirectingToLogin flag, which only setProgressVisible changes; setting
     * it does nothing.
     */
    override var isBusy2: Boolean
        get() = redirectingToLogin
        set(busy) = Unit

    override fun setProgressVisible(visible: Boolean) {
        redirectingToLogin = visible
    }

    override fun setFormEnabled(formEnabled: Boolean) {
        signInStarted = formEnabled
    }

    override fun restoreSignInState(savedInstanceState: Bundle?) {
        setupClickListeners()
    }

    override fun resetUi() {
        loginInProgress = false
    }

    /**
     * Login UI counts as present only when a Facebook button is found; onDestroy unregisters the
     * Facebook callback only in that case.
     */
    override fun hasLoginUi() = findFacebookButton() != null
    override val isEmailLoginOpen get() = loginInProgress
    fun isSignInScreen() = true
    /**
     * isSignInScreen always returns true, so this always returns false.
     */
    override fun canCloseSignIn() = !isSignInScreen()

    override fun isSigningIn() = signInStarted

    override val isSignUpFlow get() = signOutOnFinish

    override val isReauthenticating get() = showForgotPassword

    override var isRedirectFromGuest: Boolean
        get() = redirectFromGuestMode
        set(doIt) {
            redirectFromGuestMode = doIt
        }

    override fun isSignedIn() = hasFacebookSignIn

    override fun finish() {
        // In a sign-up flow where nothing has been launched since onStart, the next screen is
        // opened before the activity closes.
        if (isSignUpFlow && !isSigningIn()) {
            openNextScreen(true)
        }

        super.finish()
    }

    override var isUpgradeFlow: Boolean
        get() = signOutOnFinish
        set(doIt) {
            signOutOnFinish = doIt
        }

    override val hostActivity get() = this@SignInActivity

    /**
     * Base handling comes first; interceptsBackPress runs only when the base class does not
     * consume the press.
     */
    override fun handleBackOnScreen() = super.handleBackOnScreen() || interceptsBackPress()

    override fun startScreen(intent: Intent, andDo: (() -> Unit)?) {
        setFormEnabled(true)

        super.startScreen(intent, andDo)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        onCreateSetup()
    }

    /** Runs once the layout is set, so the sign-in views can be wired. */
    override fun onCreateFromBundle(savedInstanceState: Bundle?) {
        super.onCreateFromBundle(savedInstanceState)

        restoreSignInState(savedInstanceState)
    }

    /**
     * Errors from the base handling are logged, with cancellation rethrown, so
     * handleActivityResult still runs after any other failure.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            super.onActivityResult(requestCode, resultCode, data)
        } catch (e: Throwable) {
            // CancellationException is rethrown rather than logged so cancellation still
            // propagates.
            if (e is CancellationException) throw e
            else e.logAsHandled(6)
        }

        handleActivityResult(requestCode, resultCode, data)
    }

    @SuppressLint("RestrictedApi")
    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        // Compares the request code with RESULT_OK; setting isBusy2 does nothing here, so only
        // setFormEnabled has an effect.
        if (requestCode != Activity.RESULT_OK)
            isBusy2 = false

        setFormEnabled(true)

        super.startActivityForResult(intent, requestCode, options)
    }

    @Suppress("DEPRECATION")
    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        if (requestCode != Activity.RESULT_OK)
            isBusy2 = false

        setFormEnabled(true)

        super.startActivityForResult(intent, requestCode)
    }

    override fun startActivityFromChild(child: Activity, intent: Intent, requestCode: Int, options: Bundle?) {
        // Launches from children and fragments mark sign-in as started too, like the other launch
        // paths.
        setFormEnabled(true)

        super.startActivityFromChild(child, intent, requestCode, options)
    }

    override fun startActivityFromFragment(fragment: Fragment, intent: Intent, requestCode: Int, options: Bundle?) {
        setFormEnabled(true)

        super.startActivityFromFragment(fragment, intent, requestCode, options)
    }

    /**
     * The sign-up form's social sign-in row: starts Google sign-in through the screen's Google
     * button, as the sign-up flow does on its own (see onResumeCheck).
     */
    fun onSignInRequested() {
        findGoogleButton()?.performClick()
    }

    /** The sign-up form's "sign in instead" row: back to the sign-in screen that opened the form. */
    fun navigateToSignIn() {
        finish()
    }

    override fun onCompanyLoaded(company: Company) {}

    override fun onEventMainThread(event: Event) {
        // Both supertypes define onEventMainThread, so each is called explicitly, the toolbar one
        // first.
        super<ToolbarActivity>.onEventMainThread(event)
        super<SignIn>.onEventMainThread(event)
    }

    override fun onDestroy() {
        if (hasLoginUi())
            fbCallbacks.unregisterFbCallback()

        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()

        // Returning to the screen clears the busy and started flags, so a later finish in the
        // sign-up flow opens the next screen again.
        setProgressVisible(false)
        setFormEnabled(false)
    }

    override fun onStop() {
        // Runs the resume check on every stop, before the base class stops.
        onResumeCheck()

        super.onStop()
    }
}
