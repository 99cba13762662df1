/*
 * Drives the landing and sign-in screen. onCreate reads the launch extras (session start, log-out
 * flow, guest redirect), then takes one of three paths: a direct log-in from a dynamic link, the
 * intro screen, or the plain landing screen. It then animates the logo and content panel
 * differently for each build flavor and Android version. The sign-in flags behind the SignIn
 * interface live in this activity and are reset in onStart. The stopped flag gates every slide
 * animation: onStop and logInDirectly set it, and onLogOut clears it. onCreate sets pendingLogIn,
 * and the delayed log-in in fillPager reads it inside a lock on the companion object.
 */
package com.dorderio.app

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.dorderio.app.model.Company
import com.dorderio.app.model.Event
import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.network.NetworkErrors
import com.dorderio.app.network.UserRepository
import com.dorderio.app.network.logInWithToken
import com.dorderio.app.utilities.showCompanyLogoOrDefault
import com.dorderio.app.utilities.getDynamicLink
import com.dorderio.app.utilities.initPspdfKit
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.GoogleAuthentication as GoogleSignInHelper
import com.dorderio.app.utilities.LogOutFlow
import com.dorderio.app.utilities.*
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.Config
import com.dorderio.core.base.*
import com.dorderio.core.util.*
import com.dorderio.core.view.AnimatedVectorProgressBar
import com.dorderio.app.utilities.test.feedback
import com.dorderio.app.utilities.test.importPdf
import com.dorderio.app.utilities.test.landing
import com.dorderio.presentations.R
import com.facebook.CallbackManager
import com.squareup.picasso.MemoryPolicy
import com.dorderio.app.utilities.IntroState
import kotlinx.android.synthetic.main.activity_landing.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.anko.find
import org.jetbrains.anko.findOptional
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.toast
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref
import java.util.concurrent.CancellationException
import javax.inject.Inject

/**
 * Backs several SignIn members with the same field, so writing one member changes what the others
 * report.
 */
class LandingActivity : Hilt_LandingActivity(), SignIn {
    /**
     * Used for the formats fetch and the PDF set-up, which are launched here instead of in
     * lifecycleScope.
     */
    @Inject
    lateinit var applicationScope: CoroutineScope

    @Inject
    lateinit var formatsRepository: FormatsRepository

    /**
     * Only logInDirectly uses it, to log in with the token taken from a link or an SSO event.
     */
    @Inject
    lateinit var apiClient: UserRepository

    override lateinit var googleClient: GoogleSignInHelper

    override lateinit var fbCallbacks: CallbackManager

    /**
     * Only resetUi writes it here, and it only ever sets false.
     */
    override var isEmailLoginOpen: Boolean = false
        private set

    /**
     * Taken from the REDIRECT_FROM_GUEST_MODE extra in onCreate; when true, a first run skips the
     * PDF-flavor intro branch.
     */
    override var isRedirectFromGuest: Boolean = false

    /**
     * When true, the guest button is hidden, and finish opens the next screen unless a sign-in is
     * pending.
     */
    var loginRequired: Boolean = false

    /**
     * True only when the argLogOutFlow extra equals the RECOVER ordinal; onCreate copies it into
     * NetworkErrors.inRecoveryFlow.
     */
    var recoveryFlow: Boolean = false
        private set

    /**
     * Written by setProgressVisible, read through isBusy2 and cleared in onStart.
     */
    var signingIn: Boolean = false

    /**
     * Set to true by every start-activity override below and by setFormEnabled(true); cleared in
     * onStart and read by finish.
     */
    var hasPendingSignIn: Boolean = false

    /**
     * The getter and setter both use loginRequired, so isUpgradeFlow and isSignUpFlow can never
     * differ.
     */
    override var isUpgradeFlow: Boolean
        get() = loginRequired
        set(value) {
            loginRequired = value
        }

    override val isSignUpFlow: Boolean get() = loginRequired

    override val isReauthenticating: Boolean get() = recoveryFlow

    /**
     * Reads the same flag that setFormEnabled writes, so the last value passed there is what this
     * returns until a screen is started or onStart runs.
     */
    override fun isSigningIn(): Boolean = hasPendingSignIn

    override fun setFormEnabled(enabled: Boolean) {
        hasPendingSignIn = enabled
    }

    /**
     * Only records the flag; no view is changed here.
     */
    override fun setProgressVisible(visible: Boolean) {
        signingIn = visible
    }

    /** Busy state is the signingIn flag, which only setProgressVisible changes. */
    override var isBusy2: Boolean
        get() = signingIn
        set(busy) = Unit

    /**
     * While true, the logo and content slide animations are skipped or left unstarted. onLogOut
     * clears it one second after it restores the UI.
     */
    internal var stopped: Boolean = false

    /**
     * Set by onCreate when the direct log-in or restored-state path was taken; fillPager reads it
     * under the companion lock.
     */
    internal var pendingLogIn: Boolean = false

    /**
     * Set to true under the companion lock at the moment the delayed log-in in fillPager runs.
     */
    internal var loggedIn: Boolean = false

    /**
     * Maps view ids to views and is filled lazily by findViewCached; nothing here removes entries.
     */
    private val viewCache = LinkedHashMap<Int, View>()

    /**
     * Mirrors whether llContent is meant to be shown; setSignInVisible, onLogOut and logInDirectly
     * keep it in step.
     */
    private var contentVisible = true

    override val layoutRes: Int
        get() = R.layout.activity_landing

    /**
     * False for the PDF and video flavors, so those layouts are not padded for system insets.
     */
    override val usesWindowInsets: Boolean get() = !isPdfFlavor() && !isVideoFlavor()

    /**
     * True if either the utilities check or the SignIn default reports a signed-in user.
     */
    override fun isSignedIn() = com.dorderio.app.utilities.isSignedIn() || super<SignIn>.isSignedIn()

    fun isContentVisible(): Boolean = contentVisible

    /**
     * INVISIBLE rather than GONE keeps the panel's space in the layout while it is hidden.
     */
    override fun setSignInVisible(visible: Boolean) {
        contentVisible = visible
        llContent.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    /**
     * true finishes the activity. false restores the landing layout after a log-out: it resets
     * translations, shows the name, description and header according to flavor, and hides
     * progress.
     */
    fun onLogOut(visible: Boolean) {
        if (visible)
            finish()
        else {
            contentVisible = true
            llContent.visibility = View.VISIBLE
            llContent.translationY = 0f
            llAppLogo.translationY = 0f

            if (isFlagshipFlavor() || isBackgroundRemoverFlavor()) {
                tvAppName.visibility = View.VISIBLE
                findOptional<View>(R.id.tvDescription)?.visibility = View.VISIBLE
            }

            // The header image returns unless this is the PDF flavor on a light background.
            if (!isPdfFlavor() || isDarkBackground(this)) {
                ivImage?.visibility = View.VISIBLE
                fixHeaderPosition()
            }

            setProgressVisibility(View.GONE)
            // stopped is cleared only after one second, so slide animations stay blocked until
            // then.
            lifecycleScope.launch {
                delay(1000L)
                stopped = false
            }
        }
    }

    /**
     * Null when the layout has no progressMain view.
     */
    override val loginUiContainer: View? get() = findOptional(R.id.progressMain)

    override val hostActivity: ToolbarActivity get() = this@LandingActivity

    /**
     * Sign-in state is restored only after the base class has rebuilt the activity.
     */
    override fun onCreateFromBundle(savedInstanceState: Bundle?) {
        super.onCreateFromBundle(savedInstanceState)
        restoreSignInState(savedInstanceState)
    }

    /**
     * True only when the layout has a Google button; onDestroy uses this to decide whether to
     * unregister the Facebook callbacks.
     */
    override fun hasLoginUi(): Boolean = findGoogleButton() != null

    /**
     * True before Android 12, or when social login is not shown.
     */
    fun usesCustomSplash(): Boolean = !isAndroid12OrLater() || !shouldShowSocialLogin()

    override fun canCloseSignIn(): Boolean = false

    /**
     * With social login, the delayed log-in is scheduled once per process, or again when
     * activityStarts is 1. The delay is chosen in order. The PDF flavor gets 1 ms. Android 12+
     * with an empty or missing company logo gets 1 ms, and with a logo 1000 ms. Before Android 12,
     * flagship and background-remover get 3000 ms and video 1500 ms. For example, flagship on
     * Android 12 with a logo waits 1000 ms. Without social login, the formats load in the
     * background and the footer fades in.
     */
    override fun fillPager() {
        if (shouldShowSocialLogin()) {
            if (!firstPageShown || activityStarts == 1) {
                firstPageShown = true
                val delay = when {
                    isPdfFlavor() ||
                            (isAndroid12OrLater() && getActiveCompany()?.logoUrl?.isNotEmpty() != true) -> 1L
                    isAndroid12OrLater() -> 1000L
                    isFlagshipFlavor() || isBackgroundRemoverFlavor() -> 3000L
                    isVideoFlavor() -> 1500L
                    else -> 1L
                }

                runAfter(delay) {
                    logDebug("Logged In")

                    provideUserConsent(true)

                    // The companion object guards the hand-over between the delayed log in and onCreate
                    val logInPending = synchronized(LandingActivity) {
                        loggedIn = true
                        pendingLogIn
                    }

                    // The app is entered only if onCreate marked a pending log-in; otherwise the
                    // block ends after setting loggedIn.
                    if (logInPending)
                        enterAppWithDefaults(null)
                }
            }
        }
        else {
            // Consent is recorded as false unless the app is in offline mode.
            if (!isOfflineMode())
                provideUserConsent(false)

            // Formats are fetched only when no stored format sections exist; the launching scope
            // is passed so the template fetches run inside it.
            applicationScope.launchSafely(ioDispatcher, {
                formatsRepository.run {
                    if (readFormatsSections().isEmpty())
                        fetchFormats(fetchAllTemplatesScope = this@launchSafely)
                }
            })

            footerView?.fadeIn()
        }
    }

    /**
     * The email button: the typed email goes on to registration or to the password screen; a
     * password that autofill filled in is sent along.
     */
    private fun authenticateEmail(email: String, password: String?) {
        // The password is handed to continueWithTypedEmail in a mutable holder rather than as a
        // plain string.
        val autoFillPassword = Ref.ObjectRef<String?>()
        autoFillPassword.element = password
        lifecycleScope.launch {
            continueWithTypedEmail(autoFillPassword)
        }
    }

    /**
     * Does nothing when the layout has no header image or no footer.
     */
    internal fun fixHeaderPosition() {
        if (ivImage != null) {
            footerView?.let { footer ->
                fixHeaderPosition(ivImage, footer, llAppLogo, find(android.R.id.content))
            }
        }
    }

    /**
     * Reveals the landing screen after the splash animation. Logo and content start
     * translationStart pixels down (the screen height) and slide to 0. A background of 0 means no
     * header image, so the header is positioned at once.
     */
    private fun initDorderio(translationStart: Float, background: Int) {
        // When stopped, the logo keeps its current visibility and offset instead of being reset
        // below the screen.
        if (!stopped) {
            llAppLogo.visibility = View.GONE
            llAppLogo.translationY = translationStart
        }

        tvAppName.visibility = View.VISIBLE

        if (!isMicroApp)
            findOptional<View>(R.id.tvDescription)?.visibility = View.VISIBLE

        if (isBackgroundRemoverFlavor()) {
            ivAppLogo.visibility = View.GONE
            find<View>(R.id.tvFree).visibility = View.VISIBLE
        } else
            ivAppLogo.setImageResource(R.drawable.app_logo_full)

        if (background != 0)
            // NO_CACHE keeps this image out of Picasso's memory cache; the header is positioned
            // once the image is ready.
            loadAsap(background).memoryPolicy(MemoryPolicy.NO_CACHE).intoWhenReady(ivImage, this) { InitDorderioFixHeader(this, it) }
        else
            fixHeaderPosition()

        lifecycleScope.launch {
            if (!stopped) {
                llContent.translationY = translationStart
                llContent.visibility = View.VISIBLE
                llContent.animate().translationY(0f)
            }
        }

        // The logo becomes visible even when stopped; only its slide is skipped.
        lifecycleScope.launch {
            llAppLogo.visibility = View.VISIBLE
            if (!stopped)
                llAppLogo.animate().translationY(0f)
        }
    }

    /**
     * A non-null token freezes the landing screen: animations are cancelled, the header, name and
     * content are hidden, and the footer is pinned to the top under the logo. The token log-in is
     * launched in every case, including the SSO event path, which passes a null token and leaves
     * the UI untouched.
     */
    internal fun logInDirectly(token: Uri?, userToken: String?, userHash: String?, companyDomain: String?) {
        if (token != null) {
            stopped = true
            contentVisible = false
            ivImage?.visibility = View.GONE

            if (!isStandaloneFlavor() && !isBackgroundRemoverFlavor())
                tvAppName.visibility = View.GONE

            (footerView?.layoutParams as? FrameLayout.LayoutParams)?.let {
                it.gravity = Gravity.TOP
                footerView?.requestLayout()
            }

            with(llContent) {
                clearAnimation()
                animate().cancel()
            }

            with(llAppLogo) {
                clearAnimation()
                animate().cancel()
                alpha = 1f
            }

            // The top margin can only be set after layout, once the logo's height is known.
            llAppLogo.onLaidOut {
                footerView?.let { footerView ->
                    footerView.updateLayoutParams<FrameLayout.LayoutParams> {
                        topMargin = llAppLogo.height
                    }
                }
            }

            llContent.visibility = View.INVISIBLE

            if (isFlagshipFlavor() || isBackgroundRemoverFlavor())
                findOptional<View>(R.id.tvDescription)?.visibility = View.GONE
        }

        lifecycleScope.launch {
            apiClient.logInWithToken(this@LandingActivity, token, companyDomain, userToken, userHash)
        }
    }

    /**
     * When called with a new intent, copies its domain and data onto the activity's own intent,
     * even if no direct log-in follows, so later reads of getIntent see them. A direct log-in
     * needs a user token, a hash and link data, and isNotLoggedIn() must be false. The domain
     * defaults to "examplecorp". Returns whether the direct log-in started.
     */
    private fun handleDynamicLinkIntent(intent: Intent): Boolean {
        val userToken = intent.getStringExtra("user_token")
        val userHash = intent.getStringExtra("user_hash")
        val companyDomain = intent.getStringExtra("argCompanyDomain")

        if (intent != getIntent()) {
            getIntent().putExtra("argCompanyDomain", companyDomain)
            getIntent().data = intent.data
        }

        val directLogIn = userToken != null &&
                userHash != null && intent.data != null &&
                !isNotLoggedIn()

        if (directLogIn)
            logInDirectly(intent.data, userToken, userHash, companyDomain ?: "examplecorp")

        return directLogIn
    }

    /**
     * onNoLink is handed to the handler together with the saved state.
     */
    private fun handleDynamicLink(onNoLink: (() -> Unit)? = null, savedInstanceState: Bundle? = null) {
        getDynamicLink(DynamicLinkHandler(onNoLink, savedInstanceState))
    }

    /**
     * The session-start extra is removed before notifying the listener, so it fires only once per
     * intent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        if (intent.getBooleanExtra("argStartSession", false)) {
            intent.removeExtra("argStartSession")
            Config.activityListener?.onSessionStart(this)
        }

        // -1 when no log-out flow was passed; below, i < 0 on a fresh create selects the animated
        // intro.
        val i = intent.getIntExtra("argLogOutFlow", -1)
        if (i == LogOutFlow.RECOVER.ordinal) {
            recoveryFlow = true
            Dorderio.activityCallback = null
        }
        NetworkErrors.inRecoveryFlow = recoveryFlow

        isRedirectFromGuest = intent.getBooleanExtra("REDIRECT_FROM_GUEST_MODE", false)

        // installSplashScreen is called before super.onCreate, as the splash screen library
        // expects.
        if (isAndroid12OrLater())
            installSplashScreen()

        super.onCreate(savedInstanceState)

        onCreateSetup()

        // Registers the landing views with the test handles.
        landing.button.signIn.set(bAuthenticateEmail)
        landing.button.signInGoogle.set(findGoogleButton())
        landing.button.signInFacebook.set(findFacebookButton())
        landing.button.continueAsGuest.set(bContinueAsGuest)
        landing.textField.email.set(etEmail)

        // The first_run preference defaults to true. Only the final branch clears it, so a direct
        // link or the PDF intro leaves the next launch still counted as first.
        if (!recoveryFlow && prefs(null).getBoolean("first_run", true)) {
            prefs(null).put("first_auth", true)

            Analytics.logEventWithData(
                "App launched",
                linkedMapOf(
                    "landscape" to isLandscape.toString(),
                    "multi_window" to (Build.VERSION.SDK_INT >= 24 && isInMultiWindowMode).toString()
                )
            )

            if (handleDynamicLinkIntent(intent))
                pendingLogIn = true
            else if (!isRedirectFromGuest && isPdfFlavor()) {
                applicationScope.launch(ioDispatcher) {
                    initPspdfKit()
                }

                handleDynamicLink({
                    // Request code 1121 is matched in onActivityResult to complete IntroState.
                    startActivityForResult<IntroActivity>(1121)
                }, savedInstanceState)
            } else {
                prefs(null).put("first_run", false)
                handleDynamicLink(null, savedInstanceState)
            }

            if (isPdfFlavor() && !isPdfFlavor()) {
                val dialogView = inflateToDecor(R.layout.dialog_pdf_intro, this)
                val cbTerms = dialogView.find<CompoundButton>(R.id.cbTerms)
                val cbConfirmedAllRights = dialogView.find<CompoundButton>(R.id.cbConfirmedAllRights)
                importPdf.checkBox.confirmTerms.set(cbTerms)
                importPdf.checkBox.confirmAllFontRights.set(cbConfirmedAllRights)

                val dialog = customAlertCompat {
                    customView = dialogView
                }.withButtonDescriptions()

                dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
                    if (cbTerms.isChecked && cbConfirmedAllRights.isChecked)
                        dialog.dismiss()
                    else
                        toast(R.string.you_must_confirm_that_you_understand_the_terms_of_use)
                }
            }
        } else if (!recoveryFlow && savedInstanceState == null) {
            if (!handleDynamicLinkIntent(intent))
                handleDynamicLink()
            else
                pendingLogIn = true
        } else
            pendingLogIn = true

        llAppLogo.setWindowInsetPaddingSimple(false)
        findOptional<View>(R.id.tvLabel)?.setWindowInsetPadding(true)

        if (isPdfFlavor() && !isDarkBackground(this@LandingActivity))
            ivImage?.visibility = View.GONE

        if (isMicroApp)
            findOptional<View>(R.id.tvDescription)?.visibility = View.GONE

        val screenHeight = screenSize.y.toFloat()

        // Shadows the synthetic llContent. It falls back to footerView when the layout has no
        // llContent, and throws if neither exists.
        val llContent = findOptional<View>(R.id.llContent) ?: footerView!!

        // Three layouts follow: social login (logo centred, content hidden), a fresh start with no
        // log-out flow (animated entrance), or a static screen.
        if (shouldShowSocialLogin()) {
            ivImage?.visibility = View.GONE

            // Centres the logo vertically on screen once it is laid out (top and paddingTop known).
            llAppLogo.onLaidOut(LogoTranslationAction(screenHeight))

            llContent.visibility = View.INVISIBLE

            if (isFlagshipFlavor() || isBackgroundRemoverFlavor()) {
                if (!isAndroid12OrLater())
                    ivAppLogo.setImageDrawable(AnimatedVectorDrawableCompat.create(this, R.drawable.progress_dorderio))

                findOptional<View>(R.id.tvDescription)?.visibility = View.GONE
            }

            if (!isAndroid12OrLater())
                ivAppLogo?.drawable?.let { AnimatedVectorProgressBar.registerCallbacks(ivAppLogo, it) }?.start()
        }
        else if (savedInstanceState == null && i < 0) {
            val imageId = resourceId("header_background", "drawable")

            llContent.translationY = screenHeight

            if (isFlagshipFlavor() || isBackgroundRemoverFlavor()) {
                tvAppName.visibility = View.GONE
                findOptional<View>(R.id.tvDescription)?.visibility = View.GONE

                if (!isAndroid12OrLater()) {
                    llAppLogo.onLaidOut {
                        if (!stopped) {
                            translationY = screenHeight / 2 - top - paddingTop
                        }
                    }

                    ivAppLogo.setImageDrawable(
                        AnimatedVectorDrawableCompat.create(
                            this,
                            R.drawable.progress_dorderio
                        )
                            ?.apply {
                                registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
                                    // The callback holds the activity weakly; if it has been
                                    // collected, the reveal is skipped when the animation ends.
                                    private val activityRef = WeakReference(this@LandingActivity)

                                    override fun onAnimationEnd(drawable: Drawable?) {
                                        activityRef.get()?.initDorderio(screenHeight, imageId)
                                    }
                                })
                                start()
                            })
                } else {
                    initDorderio(screenHeight, imageId)
                }
            } else {
                // Other flavors fade the logo in while the content slides up from below the
                // screen.
                llAppLogo.alpha = 0f

                llAppLogo.onLaidOut {
                    if (!stopped) {
                        translationY = screenHeight / 2 - top - paddingTop
                    }
                }

                llContent.onLaidOut {
                    val content = this
                    lifecycleScope.launch {
                        content.visibility = View.VISIBLE

                        if (!stopped)
                            content.animate().translationY(0f)

                        llAppLogo.animate().alpha(1f)
                    }
                }

                if (imageId != 0)
                    loadAsap(imageId).into(ivImage)
            }
        }
        else {
            val imageId = resourceId("header_background", "drawable")

            if (isBackgroundRemoverFlavor()) {
                ivAppLogo.visibility = View.GONE
                find<View>(R.id.tvFree).visibility = View.VISIBLE
            }

            if (imageId != 0 && (isFlagshipFlavor() || isBackgroundRemoverFlavor())) {
                loadAsap(imageId).intoWhenReady(ivImage, this) { LandingActivityFixHeaderOnImageLoaded(this, it) }
            } else if (imageId != 0) {
                loadAsap(imageId).into(ivImage)
            } else if (isFlagshipFlavor() || isBackgroundRemoverFlavor()) {
                fixHeaderPosition()
            }
        }

        // A signed-out user sees the company logo and name, in the company accent or the fallback
        // colour, when a company is active.
        if (isNotLoggedIn()) {
            tvAppName.visibility = View.VISIBLE

            ivAppLogo?.showCompanyLogoOrDefault(dpToPx(90).toInt())

            getActiveCompany()?.let { activeCompany ->
                ivImage?.visibility = View.INVISIBLE
                tvAppName.setTextColor(activeCompany.accentColor ?: getAccentOrCustomColor(this))
                tvAppName.text = activeCompany.name
            } ?: run {
                if (isFlagshipFlavor() || isBackgroundRemoverFlavor())
                    findOptional<View>(R.id.tvDescription)?.visibility = View.VISIBLE
            }
        }

        // Read at click time, so a value set later by the autofill callback is the one sent.
        val prefilledHashedPassword = Ref.ObjectRef<String?>()

        try {
            val hashedPasswordToPrefill = prefs(null).readString("userProfileKeyHashedPassword")

            val emailToPrefill = prefs(null).readString("user_email")

            // Recovery keeps the stored hash and pre-fills the email; without a stored email, the
            // email sign-in controls are hidden.
            if (recoveryFlow) {
                if (hashedPasswordToPrefill.isNotEmpty())
                    prefilledHashedPassword.element = hashedPasswordToPrefill

                etEmail.setText(emailToPrefill)

                tvDisclaimer.visibility = View.GONE

                if (emailToPrefill.isEmpty()) {
                    tilEmail.visibility = View.GONE
                    bAuthenticateEmail.visibility = View.GONE
                    tvSocialSignInAnchor.visibility = View.GONE
                }
            } else if (emailToPrefill.isNotEmpty() && hashedPasswordToPrefill.isNotEmpty()) {
                // Autofill is offered only when both the email and the hash are stored; the
                // callback receives the holder and the hash.
                etEmail.addAutoFill(emailToPrefill, onComplete = LandingActivityKeepPrefilledPassword(prefilledHashedPassword, hashedPasswordToPrefill))
            }
        } catch (e: Throwable) {
            if (e is CancellationException)
                throw e

            processError(6, e)

            // Stored credentials could not be read, so drop them
            prefs(null).delete("password")
            prefs(null).delete("userProfileKeyHashedPassword")
            prefs(null).delete("user_email")
        }

        // The keyboard action runs the same handler as the button.
        etEmail.setOnImeAction { bAuthenticateEmail.callOnClick() }
        bAuthenticateEmail.setOnClickListener {
            authenticateEmail(etEmail.text.toString(), prefilledHashedPassword.element)
        }

        // The guest button is hidden offline, when log-in is required, or in recovery; a handler
        // is attached here only for the PDF or video flavor.
        if (isOfflineMode() || loginRequired || recoveryFlow)
            bContinueAsGuest.visibility = View.GONE
        else if (isPdfFlavor() && isPdfFlavor() || isVideoFlavor()) {
            bContinueAsGuest.setOnClickListener {
                fetchConfigAndProceed(intended = true, proceed = GuestModeAction(this))
            }
        }

        // The SSO button is shown only for the flagship, non-standalone build, and only if the
        // layout has one.
        if (isFlagshipFlavor() && !isStandaloneFlavor()) {
            bSsoLogIn?.run {
                visibility = View.VISIBLE

                setOnClickListener {
                    logInWithSso()
                }
            }
        }

        // Network errors are silenced only when the ban alert was actually created.
        if (i == LogOutFlow.BAN.ordinal) {
            if (alertCompat(
                    formatString(
                        R.string.you_were_banned_from_s1_please_contact_s2_to_regain_access,
                        AppInfo.appName(),
                        string(R.string.support_at_app_com)
                    ),
                    string(R.string.attention)
                ) {
                    positiveButton(formatString(R.string.contact_s, AppInfo.appName()), ContactBannedUserAction(this@LandingActivity))

                    negativeButton(android.R.string.cancel) {}
                }.withButtonDescriptions(feedback.button.contact.key) != null
            )
                NetworkErrors.showErrors = false
        } else if (i == LogOutFlow.SILENT.ordinal) {
            val companyDomain = intent.getStringExtra("argCompanyDomain")
            if (companyDomain != null && companyDomain.isNotEmpty())
                openCompanyLogIn(this, intent.getStringExtra("argCompanyDomain")!!)
        }
    }

    /**
     * Clears the startup state and the recovery flag. When log-in is required and no sign-in is
     * pending, the next screen opens before this one closes.
     */
    override fun finish() {
        if (Dorderio.startupComplete) {
            Dorderio.startupComplete = false
            Dorderio.activityCallback = null
        }

        NetworkErrors.inRecoveryFlow = false

        if (loginRequired && !hasPendingSignIn)
            openNextScreen(true)

        super.finish()
    }

    /**
     * Sets stopped and snaps the logo and content to their end positions, so a return shows the
     * final layout instead of a half-run animation.
     */
    override fun onStop() {
        onResumeCheck()

        super.onStop()

        stopped = true

        llAppLogo.animate().cancel()
        llContent.animate().cancel()

        llAppLogo.alpha = 1f

        llAppLogo.translationY = 0f
        llContent.translationY = 0f
    }

    override fun onDestroy() {
        if (hasLoginUi())
            fbCallbacks.unregisterFbCallback()

        super.onDestroy()
    }

    /**
     * Coming back to the screen clears the busy and pending flags and the refresh request.
     */
    override fun onStart() {
        super.onStart()

        signingIn = false
        hasPendingSignIn = false
        Dorderio.refreshRequested = false
    }

    /**
     * Request code -1 means no result is expected, so the keyboard stays as is; every start marks
     * a sign-in as pending.
     */
    @SuppressLint("RestrictedApi")
    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        if (requestCode != -1) {
            showEmailKeyboard(false)
        }

        hasPendingSignIn = true

        super.startActivityForResult(intent, requestCode, options)
    }

    override fun startActivityFromChild(child: Activity, intent: Intent, requestCode: Int, options: Bundle?) {
        hasPendingSignIn = true
        super.startActivityFromChild(child, intent, requestCode, options)
    }

    override fun startActivityFromFragment(fragment: Fragment, intent: Intent, requestCode: Int, options: Bundle?) {
        hasPendingSignIn = true
        super.startActivityFromFragment(fragment, intent, requestCode, options)
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        if (requestCode != -1) {
            showEmailKeyboard(false)
        }

        hasPendingSignIn = true

        super.startActivityForResult(intent, requestCode)
    }

    override fun startScreen(intent: Intent, andDo: (() -> Unit)?) {
        hasPendingSignIn = true
        super.startScreen(intent, andDo)
    }

    /**
     * Errors from the base handling are reported with code 6 and do not stop handleActivityResult.
     * Code 1121 completes the intro whatever the result; code 1120 finishes only on RESULT_OK.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            super.onActivityResult(requestCode, resultCode, data)
        } catch (e: Throwable) {
            if (e is CancellationException)
                throw e

            processError(6, e)
        }

        handleActivityResult(requestCode, resultCode, data)

        if (requestCode == 1121) {
            IntroState.complete()
        } else if (requestCode == 1120 && resultCode == Activity.RESULT_OK) {
            // LoginActivity completed the sign-in
            finish()
        }
    }

    /**
     * Misses are not cached, so an id whose view is absent is looked up again on each call.
     */
    override fun findViewCached(id: Int): View? {
        viewCache[id]?.let { return it }
        val view = findViewById<View>(id) ?: return null
        viewCache[id] = view
        return view
    }

    override fun resetUi() {
        isEmailLoginOpen = false
    }

    /**
     * A new intent can start a direct log-in but does not resolve a dynamic link.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        if (intent != null)
            handleDynamicLinkIntent(intent)
    }

    /**
     * An SSO log-in drops the stored social tokens and passwords. It then logs in with text as the
     * user token, extra as the hash and data as the domain. Other events go to both parents'
     * handlers, the base class first.
     */
    override fun onEventMainThread(event: Event) {
        if (event.command == "cmdSsoLoggedIn") {
            with(prefsEditor()) {
                remove("userProfileKeyGoogleToken")
                remove("userProfileKeyFacebookToken")
                remove("password")
                remove("userProfileKeyHashedPassword")
                apply()
            }

            logInDirectly(null, event.text, event.extra, event.data as? String)
        }
        else {
            super<Hilt_LandingActivity>.onEventMainThread(event)
            super<SignIn>.onEventMainThread(event)
        }
    }

    override fun showEmailKeyboard(show: Boolean) {
        etEmail.showKeyboard(show)
    }

    /**
     * Applies the company logo, name and accent colour, and makes the name visible.
     */
    override fun onCompanyLoaded(company: Company) {
        ivAppLogo?.showCompanyLogoOrDefault(dpToPx(90).toInt())
        tvAppName.setTextColor(company.accentColor ?: getAccentOrCustomColor(this))
        tvAppName.text = company.name
        tvAppName.visibility = View.VISIBLE
    }

    /**
     * Also serves as the lock object for the pendingLogIn and loggedIn hand-over in fillPager.
     */
    companion object {
        /** The landing pages were filled once in this process; the delayed log in runs only then (or when this is the only screen). */
        var firstPageShown = false

        /**
         * API level 31 and above.
         */
        fun isAndroid12OrLater() = Build.VERSION.SDK_INT > 30

        /**
         * Shifts the header down so it clears the image bottom below the logo. Example: image
         * bottom 900, logo bottom 400, content top 100 gives a translation of 400; negative
         * results clamp to 0. Views are held weakly; once any of them is gone, the listener does
         * nothing.
         */
        fun fixHeaderPosition(image: ImageView, header: View, logo: View, content: View) {
            val headerRef = WeakReference(header)
            val logoRef = WeakReference(logo)
            val contentRef = WeakReference(content)

            image.onLayoutChange(FixHeaderPositionCheck) { imageView ->
                val headerView = headerRef.get()
                val logoView = logoRef.get()
                val contentView = contentRef.get()

                if (headerView != null && logoView != null && contentView != null)
                    headerView.translationY = maxOf(0, imageView.bottom - logoView.bottom - contentView.top).toFloat()
            }
        }
    }
}
