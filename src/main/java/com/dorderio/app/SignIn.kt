/*
 * Runs the sign-in flow for a screen with a login form, as an interface whose default methods use
 * the views, flags and provider clients that the implementing screen supplies. An email, Google or
 * Facebook attempt has requestSignIn build a form body once the push token is known, FirestarterK
 * posts it to the login or registration path, and a response handler routes the answer. A success
 * goes through onSignedIn into enter and openNextScreen, which picks the onboarding, upgrade,
 * redirect or main screen and clears the task. onCreateSetup must run before clicks or activity
 * results arrive, because it creates googleClient and fbCallbacks when hasLoginUi is true. State
 * is shared through preferences and through Dorderio's static fields such as activityCallback,
 * freshStart and emailBlacklist.
 */
package com.dorderio.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.activity.main.LoginActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.activity.main.SocialRegisterActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Company
import com.dorderio.app.model.Event
import com.dorderio.app.ServerConfig as Server
import com.dorderio.app.network.AuthState
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.NetworkErrors
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.AppInfo as AppConstants
import com.dorderio.app.utilities.GoogleAuthentication as GoogleSignInHelper
import com.dorderio.app.utilities.businessFeaturesEnabled
import com.dorderio.app.utilities.canShowBusinessOnboarding
import com.dorderio.app.utilities.clearCookies
import com.dorderio.app.utilities.currentCompany
import com.dorderio.app.utilities.defaultLanguageAndCountry
import com.dorderio.app.utilities.hasActiveSubscription
import com.dorderio.app.utilities.hasCompanyMembership
import com.dorderio.app.utilities.isEmail
import com.dorderio.app.utilities.isGuest
import com.dorderio.app.utilities.isPdfApp
import com.dorderio.app.utilities.isUpgradeBlocked
import com.dorderio.app.utilities.isUserLoggedIn
import com.dorderio.app.utilities.logOutOfFacebook
import com.dorderio.app.utilities.processLoginInfo
import com.dorderio.app.utilities.requiresSocialRegistration
import com.dorderio.app.utilities.shouldShowUpgradeOnColdStart
import com.dorderio.app.utilities.showSupportDialog
import com.dorderio.app.utilities.signOut
import com.dorderio.app.utilities.skipsBusinessOnboarding
import com.dorderio.app.utilities.switchEnvironment
import com.dorderio.app.utilities.syncCookies
import com.dorderio.app.utilities.syncUserData
import com.dorderio.app.utilities.test.popup
import com.dorderio.app.utilities.test.signIn
import com.dorderio.app.utilities.userHash
import com.dorderio.app.utilities.userNeedsToGoOnline
import com.dorderio.app.utilities.userPreferences
import com.dorderio.app.utilities.userPrefs
import com.dorderio.app.utilities.showKeyboard
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.Config
import com.dorderio.core.base.DeepLink
import com.dorderio.core.base.colorOf
import com.dorderio.core.base.defaultPrefs
import com.dorderio.core.base.delayed
import com.dorderio.core.base.formatString
import com.dorderio.core.base.getBooleanPref
import com.dorderio.core.base.getStringPref
import com.dorderio.core.base.getStringSetPref
import com.dorderio.core.base.hideKeyboard
import com.dorderio.core.base.putBooleanPref
import com.dorderio.core.base.prefsEditor
import com.dorderio.core.base.putStringPref
import com.dorderio.core.base.removePref
import com.dorderio.core.base.string
import com.dorderio.core.util.LinkSpanHelper
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.customViewDialog
import com.dorderio.core.util.escaped
import com.dorderio.core.util.fromHtml
import com.dorderio.core.util.hasScheme
import com.dorderio.core.util.inflateLayout
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.jsonString
import com.dorderio.core.util.log
import com.dorderio.core.util.logAsHandled
import com.dorderio.core.util.logException
import com.dorderio.core.util.resetShowcase
import com.dorderio.core.util.sanitize
import com.dorderio.core.util.showDialog
import com.dorderio.core.util.toast
import com.dorderio.core.util.warn
import com.dorderio.presentations.R
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException
import com.google.firebase.messaging.FirebaseMessaging
import com.onesignal.OneSignal
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.RequestBody
import org.jetbrains.anko.intentFor
import org.json.JSONObject
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

interface SignIn {
    /**
     * The activity whose intent, lifecycle scope and views the default methods use; extras such as
     * EMAIL, argCompanyDomain and REDIRECT_FROM_GUEST_MODE are read from its intent.
     */
    val hostActivity: ToolbarActivity

    fun finish()

    /**
     * onResumeCheck reads this so that the automatic Google click is not started again while an
     * attempt is already running.
     */
    fun isSigningIn(): Boolean
    fun setProgressVisible(visible: Boolean)
    fun setFormEnabled(enabled: Boolean)
    fun setSignInVisible(visible: Boolean)
    /**
     * The view whose visibility isSignInHidden checks; null counts as hidden.
     */
    val loginUiContainer: View?

    var googleClient: GoogleSignInHelper
    /**
     * Assigned in onCreateSetup only when hasLoginUi is true; handleActivityResult passes every
     * result that yields no Google account on to it.
     */
    var fbCallbacks: CallbackManager

    /**
     * Read from the REDIRECT_FROM_GUEST_MODE extra in onCreateSetup and passed on to
     * LoginActivity, SocialRegisterActivity and the next screen's intent.
     */
    var isRedirectFromGuest: Boolean
    var isUpgradeFlow: Boolean
    /**
     * handleActivityResult sets this to true at the start of every result it receives.
     */
    var isBusy2: Boolean

    /**
     * When true, onResumeCheck clicks the Google button on its own, and shouldShowSocialLogin
     * returns false.
     */
    val isSignUpFlow: Boolean
    /**
     * When true, onSignedIn returns RESULT_OK and finishes instead of entering, verifyUser
     * compares user hashes, and email suffixes no longer switch the server environment.
     */
    val isReauthenticating: Boolean

    /** An email sign-in form is open on this screen; [resetUi] closes it again. */
    val isEmailLoginOpen: Boolean

    /** Puts the form back as it was before an email sign-in started. */
    fun resetUi()

    /** The email the screen was opened with, so that only the password has to be typed. */
    val prefilledEmail: String?
        get() = hostActivity.intent.getStringExtra("EMAIL")

    /**
     * Guards the creation of the provider clients, the wiring of the buttons and the handling of
     * activity results.
     */
    fun hasLoginUi(): Boolean

    /** The user has confirmed the rights to all future PDF fonts. */
    val hasAllPdfFontRights: Boolean
        get() = userPreferences.getBoolean("prefsKeyHasAllFuturePdfFontsRights", false)

    /**
     * interceptsBackPress combines this with isSignInHidden to decide whether back is consumed.
     */
    fun canCloseSignIn(): Boolean

    fun onCompanyLoaded(company: Company)

    /**
     * Wires the sign-in views once the layout is there; screens with more views add theirs after
     * this.
     */
    fun restoreSignInState(savedInstanceState: Bundle?) {
        setupClickListeners()
    }

    /**
     * A provider answered with something other than a plain success or a client error: when the
     * user is offline the attempt is only marked as failed, otherwise the "could not connect"
     * error is shown.
     */
    fun proceedWithFlow(
        flow: String,
        result: Any? = null,
        statusCode: Int,
        email: String?,
        newUser: Boolean = false,
        token: String? = null,
        givenName: String? = null
    ) {
        // A null email, token or given name becomes an empty string before the action is built, so
        // the action always receives non-null strings; result is passed on unchanged.
        hostActivity.userNeedsToGoOnline(
            SignInCantConnectDialogAction(this, flow, newUser, statusCode, result, email ?: "", token ?: "", givenName ?: "")
        )
    }

    /**
     * Refreshes the config when needed (always for a guest who is online), then checks the email's
     * provider against the blacklist and proceeds.
     */
    fun fetchConfigAndProceed(
        intended: Boolean = false,
        email: String? = null,
        onBlacklistedEmail: ((String) -> Unit)? = null,
        proceed: () -> Unit = OpenNextScreenAction(this, intended)
    ) {
        // The work runs in the host's lifecycle scope, so it is cancelled if the activity is
        // destroyed first. The default proceed action is built once, when this method is called.
        hostActivity.lifecycleScope.launch {
            fetchConfigAndProceedBody(intended, email, onBlacklistedEmail, proceed)
        }
    }

    /**
     * Opens the email sign-in screen with [email] filled in; with [emailNew] it opens on the
     * reset-password form. Its result comes back with request code 1120.
     */
    fun resetEmailField(email: String?, emailNew: Boolean) {
        // The host intent's data is copied, so a pending deep link survives the trip through
        // LoginActivity; RECOVERY_FLOW carries isReauthenticating.
        hostActivity.startActivityForResult(
            hostActivity.intentFor<LoginActivity>(
                "EMAIL" to email,
                "FORGOT_PASSWORD" to emailNew,
                "RECOVERY_FLOW" to isReauthenticating,
                "REDIRECT_FROM_GUEST_MODE" to isRedirectFromGuest,
                "argCompanyDomain" to hostActivity.intent.getStringExtra("argCompanyDomain")
            ).setData(hostActivity.intent.data),
            1120
        )
    }

    /**
     * A user with a session (signed in or guest) skips the form; re-auth, sign-up and
     * guest-redirect flows always show it.
     */
    fun shouldShowSocialLogin(): Boolean =
        !isReauthenticating && !isSignUpFlow && !isRedirectFromGuest && (isUserLoggedIn() || isGuest())

    /** Goes on into the app from the start screen, as an automatic entry. */
    fun enterAppWithDefaults(data: Uri?) {
        // With autoEnter set and guest left false, enter sets not_logged_in to true and
        // offline_mode to false, and openNextScreen treats the entry as started from launch, which
        // allows the "Cold start" reason.
        enter(autoEnter = true, data = data)
    }

    /** Logs a failure that the screen has handled, at the given log priority. */
    fun processError(priority: Int, error: Throwable) {
        error.logAsHandled(priority)
    }

    /**
     * Email sign-in with the usual outcome: success signs in and enters the app, and an invalid or
     * blacklisted email, an unknown user and a wrong password each go to their handler.
     */
    fun continueWithEmailDefaults(
        email: String,
        password: String?,
        emailEmpty: (String) -> Unit,
        emailNotFound: (String) -> Unit,
        passwordIncorrect: (String) -> Unit
    ) {
        signInWithEmail(
            email,
            password,
            onInvalidEmail = emailEmpty,
            onUserDoesNotExist = emailNotFound,
            onFailure = passwordIncorrect
        )
    }

    /**
     * Stores the session of a successful email sign-up (RegisterActivity) off the main thread;
     * social tokens of an earlier sign-in are dropped, so only the email session stays. [onSuccess]
     * runs on the main thread afterwards. A sign-in finishes in signInWithResponse.
     */
    fun finishEmailSignIn(json: JSONObject, password: String?, email: String, onSuccess: (String) -> Unit) {
        // The application context is taken before launching, so the work on the IO dispatcher uses
        // it and not the activity.
        val context = hostActivity.applicationContext
        hostActivity.lifecycleScope.launch {
            val error = withContext(ioDispatcher) {
                try {
                    // Both social tokens are removed before processLoginInfo runs, so socialToken
                    // returns null for this session afterwards.
                    val editor = prefsEditor()
                    editor.remove("userProfileKeyGoogleToken")
                    editor.remove("userProfileKeyFacebookToken")
                    editor.apply()
                    context.processLoginInfo(json, password, fullFetch = true, clearPreviousUserData = true)
                    null
                } catch (e: Throwable) {
                    // Cancellation is rethrown, so cancelling the lifecycle scope stops the
                    // coroutine and is not reported to the user as a sign-in error.
                    if (e is CancellationException) throw e
                    e
                }
            }
            // withContext returns to the launching dispatcher, so onSuccess or the error dialog
            // runs there; a failure is shown with flow "email" and reason "android_error".
            if (error == null) {
                onSuccess(email)
            } else {
                logException(error)
                onSignInError("email", "android_error", email, error = error)
            }
        }
    }

    /** Shows the email field's keyboard, or hides it. */
    fun showEmailKeyboard(show: Boolean) {
        // On a screen without etEmail the lookup is null and nothing happens.
        hostActivity.findViewById<View>(R.id.etEmail)?.showKeyboard(show)
    }

    /**
     * Arguments go to signInBody by position: deviceLang becomes the already-encoded password
     * field, iv becomes language_code, hash becomes country_code and emailNew becomes
     * email_consent. The default deviceLang is the escaped deviceId, or null when no deviceId is
     * given.
     */
    fun requestSignIn(
        idToken: String? = null,
        id: String? = null,
        flow: String? = null,
        firstName: String? = null,
        lastName: String? = null,
        email: String? = null,
        deviceId: String? = null,
        deviceLang: String? = deviceId?.let { escaped(it) } ?: deviceId,
        iv: String? = null,
        hash: String? = null,
        emailNew: Boolean? = null,
        callback: (RequestBody) -> Unit
    ) {
        // The first_auth flag in the default prefs only decides whether this attempt is also
        // tracked as a first auth attempt.
        if (getBooleanPref(defaultPrefs(null), "first_auth")) {
            Analytics.track("First auth attempt", true, true)
        }
        // The body is built only after the push-token task completes; when the task fails the form
        // simply has no push_token, and the sign-in still goes ahead.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            val pushToken = if (task.isSuccessful) task.result else null
            callback(
                signInBody(idToken, id, flow, firstName, lastName, email, deviceLang, iv, hash, emailNew, pushToken)
            )
        }
    }

    /**
     * The sign-in form: only the values given are sent. The password comes already URL-encoded,
     * so it is added as encoded.
     */
    private fun signInBody(
        idToken: String?,
        id: String?,
        flow: String?,
        firstName: String?,
        lastName: String?,
        email: String?,
        encodedPassword: String?,
        languageCode: String?,
        countryCode: String?,
        emailConsent: Boolean?,
        pushToken: String?
    ): RequestBody {
        val form = FormBody.Builder()
        flow?.let { form.add("auth_type", it) }
        idToken?.let { form.add("token", it) }
        id?.let { form.add("social_id", it) }
        firstName?.let { form.add("first_name", it) }
        lastName?.let { form.add("last_name", it) }
        email?.let { form.add("email", it) }
        encodedPassword?.let { form.addEncoded("password", it) }
        languageCode?.let { form.add("language_code", it) }
        countryCode?.let { form.add("country_code", it) }
        // The Boolean is sent as the text "true" or "false".
        emailConsent?.let { form.add("email_consent", it.toString()) }
        pushToken?.let { form.add("push_token", it) }
        return form.build()
    }

    /**
     * Picks the destination: with no data in the argument or the host intent, it chooses business
     * onboarding in MainActivity, UpgradeActivity or plain MainActivity. With data it goes to
     * RedirectActivity. Every path clears the task.
     */
    fun openNextScreen(startedFromLaunch: Boolean, guest: Boolean = isGuest(), data: Uri? = null) {
        // prefsKeyNew in the user prefs marks a new user; enter sets it for an explicit guest
        // entry.
        val isNew = getBooleanPref(userPrefs(), "prefsKeyNew")
        val intent: Intent
        if (data == null && hostActivity.intent.data == null) {
            var reason = "Sign in"
            // && binds tighter than ||, so the middle test is isNew, or else (whats-new version
            // shown below 3, where -1 means never shown, and business_onboarding not among the
            // seen pages). For example, a returning user with version 2 shown who has not seen
            // onboarding still qualifies.
            if (businessFeaturesEnabled() && !hasCompanyMembership() && !skipsBusinessOnboarding() && (isNew ||
                        defaultPrefs(null).getInt("prefsKeyWhatsNewInReleaseVersionShown", -1) < 3 &&
                        !getStringSetPref(defaultPrefs(null), "seen_pages").contains("business_onboarding")) &&
                canShowBusinessOnboarding()
            ) {
                val mainIntent = mainActivityIntent()
                // The first matching case wins: cold start, then guest, then sign-up; otherwise
                // the reason stays "Sign in".
                if (startedFromLaunch) {
                    reason = "Cold start"
                } else if (guest) {
                    reason = "Guest"
                } else if (isNew) {
                    reason = "Sign up"
                }
                intent = mainIntent.putExtra("argReason", reason)
            } else if (!isRedirectFromGuest) {
                // The upgrade screen needs no pending activityCallback, no active subscription and
                // no block. Then either it is a cold start with the cold-start flag set, or a
                // guest who has not yet been shown it, or a signed-in user who is new, in first
                // auth or has not yet seen the upgrade screen.
                if (Dorderio.activityCallback == null && !hasActiveSubscription() && !isUpgradeBlocked() &&
                    (startedFromLaunch && shouldShowUpgradeOnColdStart() || (if (guest) {
                        !getBooleanPref(defaultPrefs(null), "prefsKeyShowedUpgradeToGuest")
                    } else {
                        isNew || getBooleanPref(defaultPrefs(null), "first_auth") ||
                                !getBooleanPref(userPrefs(), "prefsKeySeenUpgradeScreen")
                    }))
                ) {
                    // "Cold start" needs both the launch and the flag here, so a guest launch
                    // without the flag is reported as "Guest".
                    val upgradeOnColdStart = shouldShowUpgradeOnColdStart()
                    if (startedFromLaunch && upgradeOnColdStart) {
                        reason = "Cold start"
                    } else if (guest) {
                        reason = "Guest"
                    } else if (isNew) {
                        reason = "Sign up"
                    }
                    intent = hostActivity.intentFor<UpgradeActivity>("argReason" to reason)
                } else {
                    intent = mainActivityIntent()
                }
            } else {
                intent = mainActivityIntent()
            }
        } else {
            // A callback that is already set is kept only when the data came in as an argument;
            // with data only on the host intent it is replaced. The new callback runs onLogin
            // before the kept one.
            val doOnLogin = if (data != null) Dorderio.activityCallback else null
            Dorderio.activityCallback = { activity: Activity ->
                UserSession.instance.onLogin()
                doOnLogin?.invoke(activity)
            }
            intent = hostActivity.intentFor<RedirectActivity>().setData(data ?: hostActivity.intent.data)
        }
        // Every destination gets argStartSession, and argAutoEnter tells it whether the entry came
        // from launch.
        intent.putExtra("argStartSession", true).putExtra("argAutoEnter", startedFromLaunch)
        if (isRedirectFromGuest) {
            intent.putExtra("REDIRECT_FROM_GUEST_MODE", true)
        }
        // Together with NEW_TASK, CLEAR_TASK removes the sign-in screen and everything under it,
        // so back cannot return to the form.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The progress indicator is hidden in the callback passed to startScreen.
        hostActivity.startScreen(intent) {
            hostActivity.setProgressVisibility(View.GONE)
        }
    }

    /**
     * A deep link from the host intent keeps its own intent, with only the target class changed to
     * MainActivity; without one a plain MainActivity intent is used.
     */
    private fun mainActivityIntent(): Intent =
        DeepLink.fromIntent(hostActivity.intent)?.intent()?.setClass(hostActivity, MainActivity::class.java)
            ?: hostActivity.intentFor<MainActivity>()

    fun enter(guest: Boolean = false, autoEnter: Boolean = false, data: Uri? = null) {
        // Marks the app as no longer on a fresh start before any screen is opened.
        Dorderio.freshStart = false
        // Only an explicit guest entry syncs cookies, is tracked, marks the user as new and resets
        // the PDF showcase; an automatic guest entry skips all of this.
        if (guest && !autoEnter) {
            syncCookies(hostActivity, true)
            Analytics.track("Continue as guest", true, true)
            putBooleanPref(userPrefs(), "prefsKeyNew", true)
            if (isPdfApp()) {
                resetShowcase(R.string.prefsShowcasePdfAdd)
            }
        } else if (data != null) {
            syncCookies(hostActivity, true)
        }
        // The two flags are always written as opposites: a guest gets not_logged_in false and
        // offline_mode true.
        putBooleanPref(defaultPrefs(null), "not_logged_in", !guest)
        putBooleanPref(defaultPrefs(null), "offline_mode", guest)
        // The current company's accent colour is applied before the next screen is opened, so that
        // screen starts with it.
        Config.setCustomAccentColor(currentCompany().accentColor)
        Dorderio.invokeAsync {
            Dorderio.formatsRepository.fetchFormats()
        }
        // Only non-guest users sync their data. The application context is captured so that the
        // deferred block does not keep the activity, which openNextScreen below replaces.
        if (!guest) {
            val applicationContext = hostActivity.applicationContext
            delayed(0L) {
                syncUserData(applicationContext, data)
                continueEnter(data, applicationContext)
            }
        }
        openNextScreen(autoEnter, guest, data)
    }

    fun onSignedIn(flow: String, signUp: Boolean, companyDomain: String?, data: Uri?) {
        // Read before any branch, so the success is tracked with the first-auth state the attempt
        // started with.
        val firstAuth = getBooleanPref(defaultPrefs(null), "first_auth")
        if (signUp) {
            Analytics.trackSignUp(flow, true, firstAuth)
        } else {
            Analytics.trackSignIn(flow, true, firstAuth)
        }
        // Re-authentication only reports success to the caller and finishes; it does not enter the
        // app or open another screen.
        if (isReauthenticating) {
            AuthState.reauthenticated = true
            hostActivity.setResult(Activity.RESULT_OK)
            finish()
            return
        }
        if (signUp) {
            // The progress indicator is hidden only when there is no link data.
            if (data == null) {
                hostActivity.setProgressVisibility(View.GONE)
            }
            enter(data = data)
            return
        }
        // The company to enter with is picked from the user's companies (FetchCompaniesAndProceed)
        // before entering, so the next screen already sees it.
        hostActivity.lifecycleScope.launch {
            fetchCompaniesAndProceed(companyDomain, data, signUp)
        }
    }

    /**
     * Enters with [companyId] once its member profile is read (SignInMemberProfile). It runs in
     * the host's lifecycle scope, so it is dropped if the activity is destroyed first.
     */
    fun launchAfterDelay(companyId: Long, redirectUri: Uri?) {
        hostActivity.lifecycleScope.launch {
            fetchMemberProfileAndProceedBody(companyId, redirectUri)
        }
    }

    /**
     * Splits the failure between the sign-up and sign-in analytics events, each tagged with the
     * current first_auth flag.
     */
    fun trackAuthFailure(flow: String, signUp: Boolean) {
        val firstAuth = getBooleanPref(defaultPrefs(null), "first_auth")
        if (signUp) {
            Analytics.trackSignUp(flow, false, firstAuth)
        } else {
            Analytics.trackSignIn(flow, false, firstAuth)
        }
    }

    fun onSignInError(
        flow: String,
        reason: String,
        email: String?,
        signUp: Boolean = false,
        details: String? = null,
        title: String = string(R.string.can_not_sign_in),
        extra: String? = null,
        error: Throwable? = null,
        onDismiss: (() -> Unit)? = null
    ) {
        // The failure is tracked first, then the support dialog is shown; its action receives
        // empty strings in place of a null email, details or extra.
        trackAuthFailure(flow, signUp)
        showSupportDialog(hostActivity, reason, title, onDismiss) {
            SignInCantSignInAction(this, email ?: "", details ?: "", flow, signUp, reason, extra ?: "", error)()
        }
        // The progress indicator is hidden right after the dialog is shown, not when the dialog is
        // dismissed.
        hostActivity.setProgressVisibility(View.GONE)
    }

    fun showExistingEmailDialog(flow: String, email: String?) {
        // An existing email counts as a failed sign-up in analytics.
        trackAuthFailure(flow, true)
        val view = hostActivity.inflateLayout(R.layout.dialog_register_with_existing_email)
        val tvEmail = view.findViewById<TextView>(R.id.tvEmail)
        val bLogin = view.findViewById<View>(R.id.bLogin)
        val bCancel = view.findViewById<View>(R.id.bCancel)
        val bForgotPassword = view.findViewById<View>(R.id.bForgotPassword)
        // Without an email the address line and the forgot-password button are hidden, since there
        // is no address to reset.
        if (email != null) {
            tvEmail.text = email
        } else {
            tvEmail.visibility = View.GONE
            bForgotPassword.visibility = View.GONE
        }
        signIn.emailAlreadyExists.button.login.set(bLogin)
        popup.button.cancel.set(bCancel)
        signIn.emailAlreadyExists.button.forgotPassword.set(bForgotPassword)
        val tvMessage = view.findViewById<TextView>(R.id.tvMessage)
        tvMessage.text = formatString(R.string.such_email_already_exists_on_s, AppConstants.appName())
        // showDialog may return null; then no click listeners are set on the buttons.
        val dialog = showDialog(customViewDialog(hostActivity, string(R.string.existing_user_q), view, null, null))
        if (dialog != null) {
            // Log in reopens LoginActivity with the email filled in; forgot password opens the
            // same screen on the reset form.
            bLogin.setOnClickListener {
                dialog.dismiss()
                resetEmailField(email, false)
            }
            bCancel.setOnClickListener { dialog.dismiss() }
            bForgotPassword.setOnClickListener {
                dialog.dismiss()
                resetEmailField(email, true)
            }
        }
    }

    /**
     * When re-authenticating, makes sure the account that signed in is the current user.
     * Signs out of the provider and shows an error otherwise.
     */
    fun verifyUser(flow: String, json: JSONObject?, email: String?, hash: String?): Boolean {
        // The check applies only during re-authentication and only when there is a response; in
        // every other case the method returns true.
        if (isReauthenticating && json != null) {
            // The top-level user_hash is read only when there is no credentials object. An absent
            // key makes getString throw a JSONException.
            val userHashInResponse = json.optJSONObject("credentials")?.getString("hash") ?: json.getString("user_hash")
            // The response's hash is compared with the passed hash, or with the stored userHash
            // when none is passed.
            if (userHashInResponse != (hash ?: userHash())) {
                trackAuthFailure(flow, false)
                // Only the provider that was just used is signed out, so its session is dropped
                // before the next try.
                when (flow) {
                    "sso" -> removePref(defaultPrefs(null), "prefsKeySsoCookie")
                    "fb" -> logOutOfFacebook()
                    "g" -> GoogleSignInHelper.signOut(hostActivity)
                }
                clearCookies()
                hostActivity.setProgressVisibility(View.GONE)
                val responseEmail = jsonString("email", null, json)
                hostActivity.showSnackbarText(
                    string(R.string.can_not_sign_in) + '\n' + getStringPref(defaultPrefs(null), "user_email") +
                            " \u2260 " + (responseEmail ?: email),
                    0,
                    colorOf(R.color.error, hostActivity)
                )
                return false
            }
        }
        return true
    }

    fun checkProviderAndProceed(
        intended: Boolean,
        email: String?,
        onBlacklistedEmail: ((String) -> Unit)?,
        proceed: () -> Unit
    ) {
        // The blacklist is checked only for an unintended attempt that has both an email and a
        // handler; otherwise proceed runs at once.
        if (!intended && email != null && onBlacklistedEmail != null) {
            val provider = email.substringAfter('@', email)
            val providers = Dorderio.emailBlacklist
            // When no blacklist is loaded, every provider passes.
            if (providers != null && providers.contains(provider)) {
                Analytics.track("blacklisted_provider", mapOf("provider" to provider))
                onBlacklistedEmail(email)
            } else {
                proceed()
            }
        } else {
            proceed()
        }
    }

    /**
     * The Google token is preferred when both are stored; the result is null when neither is
     * stored.
     */
    fun socialToken(): String? {
        var token: String? = null
        if (defaultPrefs(null).contains("userProfileKeyGoogleToken")) {
            token = getStringPref(defaultPrefs(null), "userProfileKeyGoogleToken")
        } else if (defaultPrefs(null).contains("userProfileKeyFacebookToken")) {
            token = getStringPref(defaultPrefs(null), "userProfileKeyFacebookToken")
        }
        return token
    }

    fun fetchDefaultSupportedLocale(email: String, callback: (String, String) -> Unit) {
        // The callback receives two strings through FetchSupportedLocaleAction, together with the
        // email.
        hostActivity.defaultLanguageAndCountry(FetchSupportedLocaleAction(this, callback, email))
    }

    fun signInWithEmail(
        emailWithSuffix: String,
        password: String?,
        firstName: String? = null,
        lastName: String? = null,
        onInvalidEmail: ((String) -> Unit)? = null,
        onUserDoesNotExist: ((String) -> Unit)? = null,
        onFailure: (String) -> Unit
    ) {
        // Push consent is given as soon as an email attempt starts, before the email is checked.
        OneSignal.provideUserConsent(true)
        Analytics.track("Sign in with Email", true, true)
        hostActivity.hideKeyboard()
        var email = emailWithSuffix
        // A suffix on the entered email picks the server environment to use
        val environment: String? = if (!isReauthenticating) {
            if (email.contains("@env@")) {
                var env = email.substringAfter("@env@")
                email = email.substringBefore("@env@", email)
                if (!env.contains("-host")) {
                    env += "-host.example"
                } else if (!env.contains(".example")) {
                    env += ".example"
                }
                if (!env.endsWith('/')) {
                    env += "/"
                }
                if (!hasScheme(env)) {
                    env = "http://$env"
                }
                env
            } else if (email.endsWith("@dev")) {
                email = email.removeSuffix("@dev")
                "https://dev.example/"
            } else if (email.endsWith("@qa")) {
                email = email.removeSuffix("@qa")
                "https://qa.example/"
            } else if (email.endsWith("@qc")) {
                email = email.removeSuffix("@qc")
                "https://qc.example/"
            } else if (email.endsWith("@build") || email.endsWith("@stage")) {
                // Both suffixes lead to the same host; only the one that is present is actually
                // removed.
                email = email.removeSuffix("@build").removeSuffix("@stage")
                "https://build.example/"
            } else if (!Server.isProduction && email.endsWith("@live")) {
                email = email.removeSuffix("@live")
                "https://live.example/"
            } else {
                null
            }
        } else {
            null
        }
        // The override is stored and the environment is switched before the request is built, so
        // requestSignInWith later reads the new base URL; the caches are cleared so no data from
        // the old server is reused.
        if (environment != null) {
            putStringPref(defaultPrefs(null), "prefsKeyEnvironmentOverride", environment)
            switchEnvironment(hostActivity, environment, true)
            Cache.clearCaches(false)
        }
        // The email, with its suffix removed, must be non-empty and valid; the suffix itself is
        // not sent.
        if (email.isNotEmpty() && isEmail(email)) {
            // The email is passed to SignInWithPasswordAction inside a mutable holder.
            val emailRef = Ref.ObjectRef<String>()
            emailRef.element = email
            fetchConfigAndProceed(
                email = email, onBlacklistedEmail = onInvalidEmail,
                proceed = SignInWithPasswordAction(this, emailRef, password ?: "", null, firstName, onInvalidEmail, onUserDoesNotExist, onFailure)
            )
        } else {
            (onInvalidEmail ?: onFailure).invoke(emailWithSuffix)
        }
    }

    /**
     * The email sign-in's form for [email] with [password] (URL-encoded), or a stored
     * [autoFillPassword] as it is; [onResult] sends it.
     */
    fun authWithCredentials(email: String?, password: String, autoFillPassword: String?, onResult: (RequestBody) -> Unit) {
        // A stored password is sent as it is; a typed password is escaped first; an empty typed
        // password adds no password field at all.
        requestSignIn(email = email, deviceLang = autoFillPassword ?: password.takeIf { it.isNotEmpty() }?.let { escaped(it) }, callback = onResult)
    }

    /**
     * Sends the email sign-in; [handleSignInResponse] routes the answer. With [onSuccess] (a
     * sign-up) a successful answer goes there.
     */
    fun requestSignInWith(
        body: RequestBody,
        email: String,
        password: String?,
        firstName: String?,
        reactivate: Boolean,
        onInvalidEmail: ((String) -> Unit)?,
        onUserDoesNotExist: ((String) -> Unit)?,
        onWrongCredentials: (String) -> Unit,
        onSuccess: ((String) -> Unit)? = null
    ) {
        // Reactivation uses the same login path with an extra query flag.
        val path = if (reactivate) "business/users/login?reactivate_account=true" else "business/users/login"
        // The request runs in the host's lifecycle scope, so it is cancelled with the activity;
        // the response object is the receiver and is passed on as this.
        FirestarterK<JSONObject>(hostActivity.lifecycleScope, path, body, Server.baseUrl(), true) {
            handleSignInResponse(
                this, reactivate, email, onInvalidEmail, onWrongCredentials, onUserDoesNotExist, firstName, password, body, onSuccess
            )
        }
    }

    fun signInWithFacebook(
        token: AccessToken,
        email: String,
        firstName: String?,
        lastName: String?,
        enteredCustomEmail: Boolean
    ) {
        // When social registration is required, the user finishes on SocialRegisterActivity with
        // the token and names, and the progress indicator is hidden first.
        if (requiresSocialRegistration()) {
            hostActivity.setProgressVisibility(View.GONE)
            hostActivity.startActivity(
                hostActivity.intentFor<SocialRegisterActivity>(
                    "FACEBOOK_TOKEN" to token,
                    "EMAIL" to email,
                    "ENTERED_CUSTOM_EMAIL" to enteredCustomEmail,
                    "FIRST_NAME" to firstName,
                    "LAST_NAME" to lastName,
                    "REDIRECT_FROM_GUEST_MODE" to isRedirectFromGuest,
                    "argCompanyDomain" to hostActivity.intent.getStringExtra("argCompanyDomain")
                ).setData(hostActivity.intent.data)
            )
        } else {
            fetchDefaultSupportedLocale(email, SignInFacebookLocaleCallback(this, token, email, firstName, lastName, enteredCustomEmail))
        }
    }

    fun signInWithGoogle(googleAccount: GoogleSignInAccount) {
        if (requiresSocialRegistration()) {
            hostActivity.setProgressVisibility(View.GONE)
            hostActivity.startActivity(
                hostActivity.intentFor<SocialRegisterActivity>(
                    "GOOGLE_ACCOUNT" to googleAccount,
                    "REDIRECT_FROM_GUEST_MODE" to isRedirectFromGuest,
                    "argCompanyDomain" to hostActivity.intent.getStringExtra("argCompanyDomain")
                ).setData(hostActivity.intent.data)
            )
        } else {
            // The account's email is forced non-null here; an account without one throws.
            fetchDefaultSupportedLocale(googleAccount.email!!, GoogleSignInLocaleAction(this, googleAccount))
        }
    }

    fun requestFacebookSignIn(
        token: AccessToken,
        email: String?,
        firstName: String?,
        lastName: String?,
        enteredCustomEmail: Boolean,
        reactivate: Boolean,
        iv: String?,
        hash: String?,
        emailNew: Boolean?
    ) {
        // Progress is shown before the push token is fetched; the callback action receives all the
        // arguments again to post the body.
        hostActivity.setProgressVisibility(View.VISIBLE)
        requestSignIn(
            token.token, token.userId, "facebook", firstName, lastName, email,
            iv = iv, hash = hash, emailNew = emailNew,
            callback = SignInFacebookPostAction(this, token, email, firstName, lastName, enteredCustomEmail, reactivate, iv, hash, emailNew)
        )
    }

    fun signInWithGoogleAccount(
        account: GoogleSignInAccount,
        reactivate: Boolean,
        iv: String?,
        hash: String?,
        emailNew: Boolean?
    ) {
        hostActivity.setProgressVisibility(View.VISIBLE)
        // The names and the email are sanitized before they are sent; a null idToken simply adds
        // no token field.
        requestSignIn(
            account.idToken, account.id, "google", sanitize(account.givenName), sanitize(account.familyName),
            sanitize(account.email), iv = iv, hash = hash, emailNew = emailNew,
            callback = SignInGoogleLoginLambda(this, account, reactivate, iv, hash, emailNew)
        )
    }

    /** Sends a Facebook sign-in (or, with [register], a sign-up) and routes the answer. */
    fun signInWithFacebook(
        body: RequestBody,
        token: AccessToken,
        email: String?,
        firstName: String?,
        lastName: String?,
        enteredCustomEmail: Boolean,
        reactivate: Boolean,
        iv: String?,
        hash: String?,
        emailNew: Boolean?,
        register: Boolean
    ): FirestarterK<JSONObject> {
        // A registration runs in the app scope, so it is not cancelled if this activity is
        // destroyed; a login is tied to the activity.
        val scope = if (register) Dorderio.appScope else hostActivity.lifecycleScope
        // register takes precedence over reactivate, so a sign-up never uses the reactivation
        // path.
        val path = if (register) {
            "business/users"
        } else if (reactivate) {
            "business/users/login?reactivate_account=true"
        } else {
            "business/users/login"
        }
        return FirestarterK(scope, path, body, Server.baseUrl(), true) {
            handleFacebookSignInResponse(this, reactivate, register, email ?: "", token, firstName, lastName, enteredCustomEmail, iv, hash, emailNew, body)
        }
    }

    /** Sends a Google sign-in (or, with [register], a sign-up) and routes the answer. */
    fun signInWithGoogle(
        body: RequestBody,
        account: GoogleSignInAccount,
        reactivate: Boolean,
        iv: String?,
        hash: String?,
        emailNew: Boolean?,
        register: Boolean
    ): FirestarterK<JSONObject> {
        // The same scope choice as for Facebook: a registration outlives the activity, a login
        // does not.
        val scope = if (register) Dorderio.appScope else hostActivity.lifecycleScope
        val path = if (register) {
            "business/users"
        } else if (reactivate) {
            "business/users/login?reactivate_account=true"
        } else {
            "business/users/login"
        }
        return FirestarterK(scope, path, body, Server.baseUrl(), true) {
            // Null iv and hash values reach the Google handler as empty strings.
            handleGoogleSignInResponse(reactivate, register, account, iv ?: "", hash ?: "", body, emailNew, this)
        }
    }

    fun onCreateSetup() {
        // The flags are read from the intent first, because isSignedIn below reads
        // isRedirectFromGuest.
        isRedirectFromGuest = hostActivity.intent.getBooleanExtra("REDIRECT_FROM_GUEST_MODE", false)
        isUpgradeFlow = hostActivity.intent.getBooleanExtra("UPGRADE_FLOW", false)

        // The progress indicator and the form start off.
        setProgressVisible(false)
        setFormEnabled(false)

        // The provider clients exist only on screens with a login UI; the other methods check
        // hasLoginUi before they use them.
        if (hasLoginUi()) {
            googleClient = GoogleSignInHelper()
            fbCallbacks = CallbackManager.Factory.create()
        }

        // A screen opened with an existing session goes straight on as an automatic entry.
        if (isSignedIn()) {
            log("Logged In")
            enter(autoEnter = true)
        }
    }

    fun setupClickListeners() {
        if (hasLoginUi()) {
            // Each click builds a new action object and invokes it.
            findGoogleButton()?.setOnClickListener {
                SignInGoogleLoginAction(this)()
            }

            findFacebookButton()?.setOnClickListener {
                SignInFacebookLoginAction(this)()
            }

            val tvDisclaimer = hostActivity.findViewById<View>(R.id.tvDisclaimer) as? TextView
            // The disclaimer is filled with the terms and privacy links, and LinkSpanHelper makes
            // those links react to taps.
            tvDisclaimer?.let { tv ->
                tv.text = fromHtml(
                    formatString(
                        R.string.by_continuing_you_agree_to_the_s1_terms_of_service_and_s2_privacy_policy,
                        AppConstants.termsOfServiceUrl(),
                        AppConstants.privacyPolicyUrl()
                    )
                )
                LinkSpanHelper.handleLinks(hostActivity, tv)
            }
        }
    }

    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdResetPassword" -> {
                // The reset form opens only while the host is running, with an empty email.
                if (hostActivity.isRunning) {
                    resetEmailField("", true)
                }
            }

            "cmdContinueWithEmail" -> {
                val et = hostActivity.findViewById<View>(R.id.etEmail) as? EditText
                if (et != null) {
                    // Focus and the keyboard come after a short delay so the view is ready; screens
                    // without an email field close instead.
                    delayed(100L, ShowEditTextKeyboard(this, et))
                } else {
                    finish()
                }
            }
        }
    }

    fun onResumeCheck() {
        // A sign-up flow clicks the Google button on its own after 500 ms and shows progress
        // meanwhile; this is skipped while finishing, while a sign-in is running, or when
        // redirected from guest mode.
        if (isSignUpFlow && !isRedirectFromGuest && !isSigningIn() && !hostActivity.isFinishing) {
            setProgressVisible(true)
            delayed(500L) {
                findGoogleButton()?.performClick()
            }
        }
    }

    /**
     * A session lets the screen skip the form; see [shouldShowSocialLogin].
     */
    fun isSignedIn(): Boolean = shouldShowSocialLogin()

    /**
     * Returns true, meaning back is consumed, only with an empty fragment back stack, a closable
     * sign-in and a visible login UI. For example, with one back-stack entry it returns false and
     * leaves the progress indicator as it is.
     */
    fun interceptsBackPress(): Boolean {
        if (hostActivity.supportFragmentManager.backStackEntryCount <= 0) {
            if (canCloseSignIn() && !isSignInHidden) {
                return true
            }
            hostActivity.setProgressVisibility(View.GONE)
        }
        return false
    }

    /**
     * A null container counts as hidden.
     */
    val isSignInHidden: Boolean get() = loginUiContainer?.visibility != View.VISIBLE

    fun findFacebookButton(): TextView? {
        return hostActivity.findViewById<View>(R.id.bLoginFacebook) as? TextView
    }

    fun findGoogleButton(): View? {
        return hostActivity.findViewById<View>(R.id.bLoginGoogle)
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        isBusy2 = true
        if (hasLoginUi()) {
            val gh = googleClient
            val activity = hostActivity
            // After a successful result for request code 802, the helper starts Google sign-in
            // again and there is no account yet.
            val account: GoogleSignInAccount? = if (requestCode == 802 && resultCode == Activity.RESULT_OK) {
                gh.signIn(activity)
                null
            } else if (requestCode == 801) {
                var signedIn: GoogleSignInAccount? = null
                val failure: Throwable? = try {
                    val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                    if (task.isSuccessful && task.result != null) {
                        signedIn = task.result
                    } else if (task.exception is ApiException) {
                        throw task.exception as ApiException
                    } else {
                        gh.logAndShowError(activity, task.exception, (task.exception as? ApiException)?.statusCode)
                    }
                    null
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    e
                }
                if (signedIn != null) {
                    signedIn
                } else if (failure is ApiException) {
                    // The account may still be available after this status code
                    val lastAccount = if (failure.statusCode == 12502) {
                        GoogleSignIn.getLastSignedInAccount(activity.applicationContext)
                    } else {
                        null
                    }
                    // When a last account is found, the failure is only logged as a warning and
                    // the sign-in continues with that account.
                    if (lastAccount != null) {
                        warn(failure)
                    } else {
                        gh.logAndShowError(activity, failure, failure.statusCode)
                    }
                    lastAccount
                } else if (failure != null) {
                    gh.logAndShowError(activity, failure, null)
                    null
                } else {
                    null
                }
            } else {
                null
            }

            // An account without an ID cannot be sent, so it is logged, the progress indicator is
            // hidden and a toast asks the user to try again.
            if (account != null) {
                if (account.id != null) {
                    signInWithGoogle(account)
                } else {
                    logException(Exception("Google user ID missing"))
                    hostActivity.setProgressVisibility(View.GONE)
                    hostActivity.toast(
                        string(R.string.terrible_failure) + "\n" + string(R.string.please_try_again_soon)
                    )
                }
            } else {
                // Every result that yields no Google account, including a failed one for request
                // code 801, is forwarded to the Facebook callback manager.
                fbCallbacks.onActivityResult(requestCode, resultCode, data)
            }
        }
    }
}
