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

/**
 * Keeps sign-in state in plain flags behind the SignIn interface, with no visible form; each
 * getter returns whatever its setter last stored.
 */
abstract class SignInActivity : ToolbarActivity(), SignIn {
    override lateinit var fbCallbacks: CallbackManager
    override lateinit var googleClient: GoogleSignInHelper
    private var signOutOnFinish = false
    private var showForgotPassword = false
    private var redirectFromGuestMode = false
    private var signInStarted = false
    private var redirectingToLogin = false
    private var loginInProgress = false

    val hasFacebookSignIn: Boolean
        get() = shouldShowSocialLogin()

    override val signInView get() = findViewById<View?>(R.id.progressMain)
    override fun setSignInVisible(visible: Boolean) = Unit
    override fun setBusy(busy: Boolean) = Unit
    /**
     * Busy state is the redirectingToLogin flag, which only setProgressVisible changes; setBusy
     * does nothing.
     */
    override fun isBusy() = redirectingToLogin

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

    override fun hasLoginUi() = getFacebookButton() != null
    override val isLoginScreenVisible get() = loginInProgress
    override fun isSignInScreen() = true

    override fun isSigningIn() = signInStarted

    override fun isSignUpFlow() = signOutOnFinish

    override fun isResultMode() = showForgotPassword

    override fun isRedirectFromGuest() = redirectFromGuestMode

    /**
     * Reports whether social login is shown, not whether a user is signed in.
     */
    override fun isSignedIn() = hasFacebookSignIn

    override fun finish() {
        // Closing during the sign-up flow before any sign-in has started still opens the next
        // screen.
        if (isSignUpFlow() && !isSigningIn()) {
            openNextScreen(true)
        }

        super.finish()
    }

    override fun setRedirectFromGuest(doIt: Boolean) {
        redirectFromGuestMode = doIt
    }

    override fun setUpgradeFlow(doIt: Boolean) {
        signOutOnFinish = doIt
    }

    override val hostActivity get() = this@SignInActivity

    /**
     * Base handling comes first; handleBackPressed runs only when the base class does not consume
     * the press.
     */
    override fun handlesBackPress() = super.handlesBackPress() || handleBackPressed()

    override fun startIntentWithCallback(intent: Intent, callback: (() -> Unit)?) {
        // Marks sign-in as started so finish() will not open the next screen while the launched
        // screen is in front.
        setFormEnabled(true)

        super.startIntentWithCallback(intent, callback)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        onCreateSetup()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            super.onActivityResult(requestCode, resultCode, data)
        } catch (e: Throwable) {
            // Cancellation is rethrown so coroutine cancellation still propagates; other failures
            // are logged, and handleActivityResult runs regardless.
            if (e is CancellationException) throw e
            else e.logAsHandled(6)
        }

        handleActivityResult(requestCode, resultCode, data)
    }

    @SuppressLint("RestrictedApi")
    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        // Compares the request code with RESULT_OK; setBusy is a no-op here, so only
        // setFormEnabled has an effect.
        if (requestCode != Activity.RESULT_OK)
            setBusy(false)

        setFormEnabled(true)

        super.startActivityForResult(intent, requestCode, options)
    }

    @Suppress("DEPRECATION")
    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        if (requestCode != Activity.RESULT_OK)
            setBusy(false)

        setFormEnabled(true)

        super.startActivityForResult(intent, requestCode)
    }

    override fun startActivityFromChild(child: Activity, intent: Intent, requestCode: Int, options: Bundle?) {
        setFormEnabled(true)

        super.startActivityFromChild(child, intent, requestCode, options)
    }

    override fun startActivityFromFragment(fragment: Fragment, intent: Intent, requestCode: Int, options: Bundle?) {
        setFormEnabled(true)

        super.startActivityFromFragment(fragment, intent, requestCode, options)
    }

    override fun onCompanyLoaded(company: Company) {}

    override fun onEventMainThread(event: Event) {
        super<ToolbarActivity>.onEventMainThread(event)
        super<SignIn>.onEventMainThread(event)
    }

    override fun onDestroy() {
        // The Facebook callback is unregistered only when a Facebook button exists, since
        // fbCallbacks may otherwise never be set.
        if (hasLoginUi())
            fbCallbacks.unregisterFbCallback()

        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()

        // Every start clears the progress and started flags, so state left from a launched screen
        // does not carry over.
        setProgressVisible(false)
        setFormEnabled(false)
    }

    override fun onStop() {
        onResumeCheck()

        super.onStop()
    }
}
