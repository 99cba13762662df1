/*
 * Sets up the application process and routes push notifications. onCreate copies the Hilt-injected
 * repositories into companion properties and configures HTTP, locale, theme, fonts and logging on
 * the calling thread. It then launches network refreshes and SDK starts on appScope. OneSignal
 * calls remoteNotificationReceived when a push arrives and notificationOpened when one is tapped.
 * The companion's onNotificationReceived and onNotificationOpened map the payload's "go" value to
 * work or to a screen. The companion's lateinit repositories must be assigned in
 * initAppConfigAndRepository before anything reads them.
 */
package com.dorderio.app

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Rect
import android.graphics.RectF
import android.view.ContextThemeWrapper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.multidex.MultiDex
import com.dorderio.app.activity.AppReopenActivity
import com.dorderio.app.activity.CreditOfferActivity
import com.dorderio.app.activity.CreditPacksActivity
import com.dorderio.app.activity.MoreAppsActivity
import com.dorderio.app.activity.ScrollableUpgradeOfferActivity
import com.dorderio.app.activity.UpgradeOfferActivity
import com.dorderio.app.activity.main.TeamActivity
import com.dorderio.app.coroutines.CoroutineDispatchers
import com.dorderio.app.model.Cache
import com.dorderio.app.model.DesignRepository
import com.dorderio.app.model.Event
import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.LicenseableDeserialization
import com.dorderio.app.model.LimitedOffer
import com.dorderio.app.model.ConversionStatus as PdfImportStatus
import com.dorderio.app.model.RectDeserialization
import com.dorderio.app.model.RectFDeserialization
import com.dorderio.app.model.ScheduledPost
import com.dorderio.app.model.SizeRepository
import com.dorderio.app.model.VersionedEndpointsRepository
import com.dorderio.app.model.recyclerState
import com.dorderio.app.network.ConfigRepository
import com.dorderio.app.network.ExpensesRepository
import com.dorderio.app.network.NetworkErrors
import com.dorderio.app.network.Repository
import com.dorderio.app.network.UserRepository
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.isVideoFlavor as IS_VIDEO_FLAVOR
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.SessionListener
import com.dorderio.app.utilities.TemplateAutomation
import com.dorderio.app.utilities.appLocale
import com.dorderio.app.utilities.canBuyCredits
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.hasFullAccess
import com.dorderio.app.utilities.httpClient as client
import com.dorderio.app.utilities.handleConversion
import com.dorderio.app.utilities.editor.EditorWebViewer
import com.dorderio.app.utilities.flushCookies
import com.dorderio.app.utilities.getActiveCompany
import com.dorderio.app.utilities.getLogFilePath
import com.dorderio.app.utilities.getUserPrefs
import com.dorderio.app.utilities.handleNewPdfStatus
import com.dorderio.app.utilities.hasAccount
import com.dorderio.app.utilities.initHttpCache
import com.dorderio.app.utilities.initUtilities
import com.dorderio.app.utilities.isCompanyMember
import com.dorderio.app.utilities.isFreeUser
import com.dorderio.app.utilities.isGuest
import com.dorderio.app.utilities.isOffline
import com.dorderio.app.utilities.isProPlusUser
import com.dorderio.app.utilities.isProUser
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.isTrialUser
import com.dorderio.app.utilities.isUnknownIndustry
import com.dorderio.app.utilities.onAppCreated
import com.dorderio.app.utilities.onFileConverted
import com.dorderio.app.utilities.onLocaleApplied
import com.dorderio.app.utilities.onPdfParsed
import com.dorderio.app.utilities.onPdfPushHandled
import com.dorderio.app.utilities.openWorkspaceSetup
import com.dorderio.app.utilities.pdfMutex
import com.dorderio.app.utilities.portLegacyPreferences
import com.dorderio.app.utilities.refreshBrandKit
import com.dorderio.app.utilities.scheduleBackgroundWork
import com.dorderio.app.utilities.shareTo
import com.dorderio.app.utilities.showGenericError
import com.dorderio.app.utilities.syncCookies
import com.dorderio.app.utilities.toJsonRequestBody
import com.dorderio.core.base.Config
import com.dorderio.core.base.notificationManager
import com.dorderio.core.base.PagerScreen
import com.dorderio.core.base.DrawerItemSpec
import com.dorderio.core.base.UserPrefs
import com.dorderio.core.base.activitiesCreated
import com.dorderio.core.base.activitiesVisible
import com.dorderio.core.base.defaultPrefs
import com.dorderio.core.base.editor
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.loadObject
import com.dorderio.core.base.loadStringSet
import com.dorderio.core.base.readString
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.schedule
import com.dorderio.core.base.setup
import com.dorderio.core.base.storeString
import com.dorderio.core.base.storeStringSet
import com.dorderio.core.base.updateResources
import com.dorderio.core.base.writeString
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.DateSerialization
import com.dorderio.core.util.IntBooleanDeserialization
import com.dorderio.core.util.LogFilters
import com.dorderio.core.util.LogFormatter
import com.dorderio.core.util.ViewStyler
import com.dorderio.core.util.asyncAll
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.httpClient
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.keyName
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.log
import com.dorderio.core.util.logDebug
import com.dorderio.core.util.logException
import com.dorderio.core.util.logWarning
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.normalizeUrl
import com.dorderio.core.util.setDayNightMode
import com.dorderio.core.util.openUrl
import com.dorderio.core.util.optStringNull
import com.dorderio.core.util.parseJson
import com.dorderio.core.util.runAsync
import com.dorderio.core.util.snakeToTitle
import com.dorderio.core.util.toJson
import com.dorderio.core.util.toUpperCaseUS
import com.dorderio.presentations.R
import com.dots.abedalkareem.amdotsview.AMDots
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.google.firebase.remoteconfig.remoteConfig
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.onesignal.OneSignal
import com.onesignal.OSSubscriptionStateChanges
import com.onesignal.OSNotificationOpenedResult
import com.onesignal.OSNotificationReceivedEvent
import com.qonversion.android.sdk.Qonversion
import com.qonversion.android.sdk.QonversionConfig
import com.qonversion.android.sdk.dto.QEnvironment
import com.qonversion.android.sdk.dto.QLaunchMode
import io.sentry.Sentry
import java.lang.reflect.Field
import java.security.SecureRandom
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.logging.FileHandler
import java.util.logging.Handler
import java.util.logging.Logger
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.runOnUiThread
import org.json.JSONArray
import org.json.JSONObject
import androidx.appcompat.view.ContextThemeWrapper as AppCompatContextThemeWrapper
import android.app.Application
import com.dorderio.app.model.ConversionStatus

/**
 * The application object also observes push subscription changes and acts as both OneSignal
 * handlers, so a single instance receives every push callback.
 */
class Dorderio : Hilt_Dorderio(), SubscriptionObserver, OneSignal.OSRemoteNotificationReceivedHandler, OneSignal.OSNotificationOpenedHandler {

    /**
     * Becomes true only after initSentry has called SentryAndroid.init; nothing in this class sets
     * it back to false.
     */
    internal var sentryStarted = false

    /**
     * Hilt fills these fields. initAppConfigAndRepository copies them into the companion's
     * lateinit properties so code with no reference to this instance can use them.
     */
    @Inject lateinit var injectedRepository: Repository

    @Inject lateinit var injectedConfigRepository: ConfigRepository

    @Inject lateinit var injectedUserRepository: UserRepository

    @Inject lateinit var injectedFormatsCache: FormatsRepository

    @Inject lateinit var injectedVersionedEndpointsRepository: VersionedEndpointsRepository

    @Inject lateinit var injectedSizeRepository: SizeRepository

    @Inject lateinit var injectedDesignRepository: DesignRepository

    @Inject lateinit var injectedExpencesRepository: ExpensesRepository

    /**
     * Supplies the IO dispatcher for the startup launch in onCreate and is handed to
     * SessionListener.
     */
    @Inject lateinit var dispatchers: CoroutineDispatchers

    /**
     * Inside this class's instance methods the name userId means this property, not the
     * companion's. onOSSubscriptionChanged compares it with the current user id to drop a stale
     * subscription.
     */
    override var userId: String = ""

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)

        // Installed as soon as the base context is attached, before onCreate, so classes in
        // secondary dex files can load during startup.
        MultiDex.install(this)
    }

    override fun notificationOpened(openedResult: OSNotificationOpenedResult?) {
        // Taps that carry no notification are ignored. The runner is posted through Anko's
        // runOnUiThread, so the tap is handled on the main thread.
        openedResult?.notification?.let { notification ->
            logDebug("notification tapped: ${notification.rawPayload}")
            runOnUiThread(DorderioNotificationOpenedRunner(notification))
        }
    }

    override fun onCreate() {
        // Hilt performs field injection inside super.onCreate(), so the @Inject fields are only
        // usable after this call.
        super.onCreate()
        // Points core's httpClient at the app's httpClient, so both modules send requests through
        // the same client object.
        httpClient = client
        initHttpClients()
        // Must run before any use of the companion repositories below, including the asyncAll
        // launch and SessionListener.
        initAppConfigAndRepository()

        ViewStyler.fRegular = R.font.nunito
        ViewStyler.fItalic = R.font.nunito_italic
        ViewStyler.fBold = R.font.nunito_bold
        ViewStyler.fBoldItalic = R.font.nunito_bold_italic
        ViewStyler.fSemiBold = R.font.nunito_semibold
        ViewStyler.fAccentRegular = R.font.nunito_semibold
        // Zero is never a valid resource id, so these three accent slots get no font file.
        ViewStyler.fAccentBold = 0
        ViewStyler.fAccentBoldItalic = 0
        ViewStyler.fAccentSemiBold = 0
        // Maps the system typeface names to Nunito files: SERIF and DEFAULT get the regular file,
        // while SANS_SERIF and DEFAULT_BOLD get the bold one.
        ViewStyler.overrideFont(this, R.font.nunito, "SERIF")
        ViewStyler.overrideFont(this, R.font.nunito, "DEFAULT")
        ViewStyler.overrideFont(this, R.font.nunito_bold, "SANS_SERIF")
        ViewStyler.overrideFont(this, R.font.nunito_bold, "DEFAULT_BOLD")

        // Log calls made earlier in onCreate run before the file logger and the log filters exist.
        initLogs()

        // Touching the PDF tools mutex makes sure it is initialized early
        pdfMutex

        portLegacyPreferences()

        // Registered in Application.onCreate, before any activity is created, so the listener sees
        // every activity in the process.
        registerActivityLifecycleCallbacks(ActivityLifecycleListener())

        onAppCreated(this)

        // These four refreshes and the Twitter kit's start run in parallel on the default dispatcher.
        appScope.launch(defaultDispatcher) {
            // The lambdas and Dorderio* objects read the companion repositories assigned in
            // initAppConfigAndRepository, so this launch has to stay after that call.
            asyncAll(
                { userRepository.refreshUser() },
                DorderioGetAll(versionedEndpointsRepository),
                DorderioGetFormatsSections(formatsRepository),
                { refreshBrandKit(this@Dorderio) },
                DorderioTwitterInitializer(this@Dorderio)
            )
        }

        // The steps in this coroutine run one after another on the IO dispatcher. Qonversion and
        // Sentry start first, then file cleanup is scheduled, then cookies are synced.
        appScope.launch(dispatchers.io) {
            initQonversion()
            initSentry()
            // This only starts a further invokeAsync job, so the deletions may still be running
            // while the lines below execute.
            cleanUpContentProviders()

            // Passes true for a signed-in user or a guest and false for anyone else.
            syncCookies(isSignedIn() || isGuest(), this@Dorderio)

            // Drops the two discount-related keys from the user prefs on every start. apply writes
            // the change asynchronously.
            getUserPrefs().editor().remove("prefsKeyOfferingDiscount").remove("prefsKeyBlockShowingDiscount").apply()

            // Only signed-in users get their cookies flushed and the editor web view preloaded.
            // Guests stop after the sync above.
            if (isSignedIn()) {
                flushCookies()
                EditorWebViewer.preload(this@Dorderio)
            }
        }

        // Runs through invokeAsync, so the work is launched with appScope.launchSafely on
        // ioDispatcher and does not block onCreate.
        invokeAsync(block = this::scheduleBackgroundWork)

        invokeAsync {
            // initWithContext runs before setAppId and before the handler setters below.
            OneSignal.initWithContext(this@Dorderio)
            OneSignal.setAppId(getString(R.string.onesignal_app_id))
            OneSignal.unsubscribeWhenNotificationsAreDisabled(true)
            // An existing received-notification handler is kept (OneSignal's setter for it is not
            // public). The opened-notification handler is always replaced with this app.
            OneSignal::class.java.getDeclaredMethod("setRemoteNotificationReceivedHandler", OneSignal.OSRemoteNotificationReceivedHandler::class.java)
                .apply { isAccessible = true }
                .invoke(null, this@Dorderio)
            OneSignal.setNotificationOpenedHandler(this@Dorderio)
            // Turns location sharing off and suppresses the prompt shown when Google Play services
            // are missing.
            OneSignal.setLocationShared(false)
            OneSignal.disableGMSMissingPrompt(true)
        }
    }

    /**
     * Starts the HTTP cache setup in the background, then calls core's setup with a Gson that
     * registers IntBooleanDeserialization for primitive booleans and adapters for Rect, RectF and
     * Licenseable. The cache setup may still be running when setup returns.
     */
    private fun initHttpClients() {
        invokeAsync {
            initHttpCache(this@Dorderio)
        }

        try {
            setup(
                    this,
                    GsonBuilder().enableComplexMapKeySerialization()
                            .registerTypeAdapter(Boolean::class.javaPrimitiveType, IntBooleanDeserialization)
                            .registerTypeAdapter(Rect::class.java, RectDeserialization)
                            .registerTypeAdapter(RectF::class.java, RectFDeserialization)
                            .registerTypeAdapter(Licenseable::class.java, LicenseableDeserialization)
                            .create(),
                    DorderioInitHttpClientsSetup(this)
            )
        } catch (e: Throwable) {
            // A failure in setup is logged at level 6 and startup continues. A
            // CancellationException is rethrown instead of being logged.
            if (e is CancellationException) throw e
            logException(6, e)
        }
    }

    private fun initAppConfigAndRepository() {
        // The prefs name is registered with the user id that utilities' getUserId returns at this
        // moment, before UserPrefs.initialize runs.
        UserPrefs.registerUserPrefs("material_showcaseview_prefs", com.dorderio.app.utilities.getUserId())

        UserPrefs.initialize(this)

        initUtilities(3, this, false)

        NetworkErrors.suppressed = false

        // From here on the companion's lateinit repositories hold the injected instances. Reading
        // one before this point throws UninitializedPropertyAccessException.
        formatsRepository = injectedFormatsCache
        versionedEndpointsRepository = injectedVersionedEndpointsRepository
        repository = injectedRepository
        configRepository = injectedConfigRepository
        userRepository = injectedUserRepository
        sizeRepository = injectedSizeRepository
        designRepository = injectedDesignRepository
        expensesRepository = injectedExpencesRepository

        // The locale from appLocale goes to four places in turn: the JVM default, the base
        // context's configuration, AppCompat's application locales, and finally the resources
        // through updateResources.
        Config.localeProvider = LocaleContextConfig()
        val locale = appLocale
        Locale.setDefault(locale)
        baseContext?.resources?.configuration?.setLocale(locale)
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.create(locale))
        updateResources(this)

        initDayNightMode()

        // Each enum's values are copied into an array typed by the interface the enum implements,
        // which is the element type Config stores.
        Config.screens = Screen.values().toList<PagerScreen>().toTypedArray()
        Config.drawerItems = DrawerItem.values().toList<DrawerItemSpec>().toTypedArray()
        // Only the video flavor changes the progress drawable. Other flavors keep Config's own
        // value.
        if (IS_VIDEO_FLAVOR)
            Config.progressDrawableRes = R.drawable.progress_video_editor
        Config.quaternaryColorAttr = R.attr.colorQuaternary
        Config.showcasePrefsProvider = UserIdProvider
        // Receives null when there is no active company or the company has no accent color.
        Config.setCustomAccentColor(getActiveCompany()?.accentColor)
        Config.iconTintColorAttr = android.R.attr.textColorPrimary
        Config.fragmentListener = DefaultUiConfig()
        Config.preferenceTracker = RecyclerStrategy()
        Config.viewListener = ProgressViewConfig()
        // SessionListener takes the companion repository, so this line must stay after the
        // assignments above.
        Config.activityListener = SessionListener(repository, appScope, dispatchers)

        // The fetch interval comes from DorderioRemoteConfigFetchInterval. fetchAndActivate is not
        // awaited, so fetched values may only become active after startup has moved on.
        Firebase.remoteConfig.setConfigSettingsAsync(remoteConfigSettings(DorderioRemoteConfigFetchInterval))
        Firebase.remoteConfig.fetchAndActivate()
    }

    /**
     * Converts the theme preference string to an AppCompat night mode; -1 is AppCompat's
     * follow-system mode. A stored "0" is rewritten to "-1" and applied as -1. A stored "2" keeps
     * 2, launches setDayNightMode on appScope and is then set as the default night mode.
     */
    private fun initDayNightMode() {
        var nightMode = defaultPrefs(null).readString(R.string.prefsKeyTheme, "-1").toInt()

        if (nightMode == 0) {
            defaultPrefs(null).writeString(R.string.prefsKeyTheme, "-1")
            nightMode = -1
        } else if (nightMode != -1) {
            // Only stored values other than -1 and 0 reach setDayNightMode. It is launched on
            // appScope, which uses lifecycleScope's main dispatcher.
            appScope.launch {
                setDayNightMode(this@Dorderio, true)
            }
        }

        AppCompatDelegate.setDefaultNightMode(nightMode)
    }

    private fun initLogs() {
        // Log to file
        try {
            val fileLogger = Logger.getLogger(Dorderio::class.java.name)
            // Rotates between 2 files of at most 524288 bytes (512 KiB) each and appends to
            // existing files instead of truncating them.
            val handler: Handler = FileHandler(getLogFilePath(this), 524288, 2, true)
            handler.formatter = LogFormatter()
            fileLogger.addHandler(handler)
            // Stops records from also reaching the root logger's handlers.
            fileLogger.useParentHandlers = false
            // Only reached when the handler was created. If creation fails, logger stays null and
            // the error is logged at level 6.
            logger = fileLogger
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            logException(6, e)
        }

        // Severity codes 6 and 7 go to Crashlytics, Sentry and the log file (in red), 5 to the log
        // file in amber and 4 to it plainly (a throwable as an error). Lower levels are not written.
        LogFilters.add(DorderioErrorLogOnMessage, DorderioErrorLogOnThrowable, DorderioErrorLogOnMessageAndThrowable, 6, 7)
        LogFilters.add(DorderioWarnLogOnMessage, DorderioWarnLogOnThrowable, DorderioWarnLogOnMessageAndThrowable, 5)
        LogFilters.add(DorderioInfoLogOnMessage, DorderioInfoLogOnThrowable, DorderioInfoLogOnMessageAndThrowable, 4)
    }

    /**
     * Starts Qonversion in analytics launch mode in the production environment and syncs
     * historical purchase data right after. An empty key skips all of this with a warning, and
     * failures are logged at level 5.
     */
    private fun initQonversion() {
        val key = getTextResource(R.string.qonversion_key)
        if (key.isNotEmpty()) {
            try {
                Qonversion.initialize(
                    QonversionConfig.Builder(
                        this,
                        key,
                        QLaunchMode.Analytics
                    )
                        .setEnvironment(QEnvironment.Production)
                        .build()
                )

                Qonversion.shared.syncHistoricalData()
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                logException(5, e)
            }
        } else {
            logWarning("App is not set up to use Qonversion")
        }
    }

    /**
     * Starts Sentry with an Android logger and an empty options block, then sets sentryStarted. It
     * runs on the IO coroutine launched in onCreate.
     */
    private fun initSentry() {
        io.sentry.android.core.SentryAndroid.init(this, io.sentry.android.core.AndroidLogger()) { }
        Sentry.configureScope { }
        sentryStarted = true
    }

    /**
     * Runs the deletions on filesDir in a separate invokeAsync job, so the IO startup coroutine
     * does not wait for them.
     */
    private fun cleanUpContentProviders() {
        invokeAsync {
            filesDir.cleanUpContentProviders()
        }
    }

    /**
     * For cmdRegisterPushSubscription, the event text is passed as the player id, or null when the
     * text is null or empty. cmdCancelPushRegistration stops observing subscription changes. Every
     * other command is ignored.
     */
    override fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdRegisterPushSubscription" -> {
                registerPushSubscription(event.text?.takeIf { it.isNotEmpty() })
            }
            "cmdCancelPushRegistration" -> {
                OneSignal.removeSubscriptionObserver(this)
            }
        }
    }

    /**
     * Every branch that acts removes this observer, so each registration attempt ends after at
     * most one outcome. When the user is unchanged, no silent sign-in is running and the new state
     * has no player id yet, the observer stays for the next change.
     */
    override fun onOSSubscriptionChanged(state: OSSubscriptionStateChanges) {
        if (userId != com.dorderio.app.utilities.getUserId()) {
            log("Logged out or user changed, cancelling push subscription")
            OneSignal.removeSubscriptionObserver(this)
        } else if (NetworkErrors.silentSignIn.isRunning()) {
            log("Silent sign in in progress, cancelling push subscription")
            OneSignal.removeSubscriptionObserver(this)
        } else if (state.to?.userId != null) {
            log("Push subscription complete")
            OneSignal.removeSubscriptionObserver(this)
            registerPushSubscription(playerId = state.to.userId)
        }
    }

    override fun remoteNotificationReceived(context: Context?, notification: OSNotificationReceivedEvent?) {
        // A missing context or event ends the call. So does an event whose notification is null.
        if (context == null || notification == null)
            return

        notification.notification?.let { payload ->
            logDebug("notification received: ${payload.rawPayload}")

            // Ids -1 and 0 are replaced by a random one
            val notificationId = if (payload.androidNotificationId >= -1 && payload.androidNotificationId <= 0)
                // For example, ids -1 and 0 are both replaced by SecureRandom().nextInt(), while
                // id 5 is kept as it is.
                SecureRandom().nextInt()
            else
                payload.androidNotificationId

            // The handling runs through runAsync on the given context, not through appScope.
            context.runAsync {
                handleRemoteNotification(context.notificationManager, context, notificationId, payload, notification)
            }
        }
    }

    /**
     * Provides Config's locale. attachLocale and overrideContext return a new configuration
     * context that carries appLocale. applyLocale and refreshLocale both rewrite an existing
     * context in place. Each reflected mResources field is looked up once and cached in the
     * properties below.
     */
    class LocaleContextConfig : Config.LocaleProvider {
        private var themeWrapperResourcesField: Field? = null
        private var appCompatWrapperResourcesField: Field? = null
        private var activityResourcesField: Field? = null

        override val locale: Locale get() = appLocale

        override fun attachLocale(context: Context): Context =
            context.createConfigurationContext(
                context.resources.configuration.apply {
                    val locale = appLocale
                    setLocale(locale)
                    onLocaleApplied(locale)
                }
            )

        override fun applyLocale(context: Context) {
            applyLocaleToContext(context)
        }

        override fun refreshLocale(context: Context) {
            applyLocaleToContext(context)
        }

        override fun overrideContext(context: Context) = attachLocale(context)

        // Clears the cached Resources so they get recreated with the current configuration
        fun clearThemeResources(context: Context) {
            // Android's ContextThemeWrapper and AppCompat's are separate classes, so each needs
            // its own field. An AppCompatActivity is also an Android ContextThemeWrapper, so it
            // has both the wrapper field and its own mResources cleared. A missing field makes
            // getDeclaredField throw, and applyLocaleToContext catches and logs that.
            when (context) {
                is ContextThemeWrapper -> {
                    if (this.themeWrapperResourcesField == null) {
                        this.themeWrapperResourcesField = ContextThemeWrapper::class.java.getDeclaredField("mResources")
                        this.themeWrapperResourcesField!!.isAccessible = true
                    }

                    this.themeWrapperResourcesField!!.set(context, null)
                }
                is AppCompatContextThemeWrapper -> {
                    if (this.appCompatWrapperResourcesField == null) {
                        this.appCompatWrapperResourcesField = AppCompatContextThemeWrapper::class.java.getDeclaredField("mResources")
                        this.appCompatWrapperResourcesField!!.isAccessible = true
                    }

                    this.appCompatWrapperResourcesField!!.set(context, null)
                }
            }

            if (context is AppCompatActivity) {
                if (this.activityResourcesField == null) {
                    this.activityResourcesField = AppCompatActivity::class.java.getDeclaredField("mResources")
                    this.activityResourcesField!!.isAccessible = true
                }

                this.activityResourcesField!!.set(context, null)
            }
        }

        fun applyLocaleToContext(context: Context) {
            try {
                // When a night mode is forced rather than following the system, the application
                // configuration's uiMode is copied from this context, so both agree on light or
                // dark.
                if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                    context.applicationContext?.resources?.configuration?.apply { uiMode = context.resources.configuration.uiMode }

                clearThemeResources(context)

                val locale = appLocale

                Locale.setDefault(locale)
                // Skipped when the context is the application itself, because the next line
                // already covers it.
                if (context != context.applicationContext)
                    context.applicationContext.resources.configuration.setLocale(locale)
                context.resources.configuration.setLocale(locale)

                // Walks the wrapper chain and sets the locale on each base context. For example,
                // with an activity, its base context is updated, then that context's base if it is
                // also a wrapper, and the walk stops at the first non-wrapper or null.
                var parent: Context? = context
                while (parent is ContextWrapper) {
                    parent.baseContext?.resources?.configuration?.setLocale(locale)
                    parent = parent.baseContext
                }
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                logException(6, e)
            }
        }
    }

    /**
     * Keeps a timestamp for each data key in its recyclerState and picks a cache duration per key.
     * It also decides when a visible list lets the bottom navigation show.
     */
    class RecyclerStrategy : Config.PreferenceTracker {
        override fun recordTime(l: Long, dataKey: String) {
            dataKey.recyclerState.time = l
        }

        override fun getTimestamp(dataKey: String): Long {
            return dataKey.recyclerState.time
        }

        /**
         * For a screen fragment that is visible to the user, posts cmdShowBottomNavigation when
         * the list is empty or fully on screen. For example, 5 items showing positions 0 through 4
         * qualify, but 0 through 3 does not.
         */
        override fun onRecyclerAttached(recycler: Recycler<*>) {
            (recycler.fragment as? ScreenFragment)?.takeIf { it.userVisible }?.run {
                if (recycler.isEmpty() || (recycler.firstVisiblePosition == 0 && recycler.lastVisiblePosition == recycler.layoutManager!!.itemCount - 1))
                    Event("cmdShowBottomNavigation").postDelayed(0L)
            }
        }

        override fun onRecyclerDetached(recycler: Recycler<*>) {
            // Checks again shortly after the removal
            10L.schedule {
                onRecyclerAttached(recycler)
            }
        }

        override fun getDuration(dataKey: String) =
            if (dataKey.startsWith(Screen.TEMPLATES.name.snakeToTitle())) ServerConfig.templatesCacheDuration else Recycler.DEFAULT_TIMEOUT
    }

    class ProgressViewConfig : Config.ViewListener {
        override fun setViewVisible(progressMain: View, visible: Boolean) {
            // Showing an AMDots stops and restarts its animation, and hiding it only stops the
            // animation without changing its visibility. Any other view switches between VISIBLE
            // and GONE.
            if (progressMain is AMDots)
                if (visible) {
                    progressMain.stop()
                    progressMain.start()
                } else {
                    progressMain.stop()
                }
            else
                progressMain.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    companion object {
        /*
         * Application subclass; its companion holds the type token used to deserialize conversion status
         * JSON.
         */
        // Gson type token for ConversionStatus
        class CompanionTypeToken : TypeToken<ConversionStatus>()

        var initialized = false

        /** The full-screen progress of a long setup and its current message (TemplateAutomation). */
        val fullScreenProgress = com.dorderio.app.utilities.FullScreenProgress()

        var launchData: JSONObject? = null

        /**
         * Set to true by markRefreshRequested and markReopenRequested. Nothing in this class sets
         * them back to false.
         */
        var refreshRequested = false
        var reopenRequested = false
        var startupComplete = false

        /** No sign-in has entered the app yet in this process (SignIn.enter clears it). */
        var freshStart = true

        var pendingAction = ""

        /** The id of the user whose profile screen is shown (a friend's projects); empty when none is. */
        var userId = ""

        /**
         * The process lifecycle scope. Launches without a named dispatcher run on the main thread,
         * and the scope lasts as long as the process.
         */
        val appScope = ProcessLifecycleOwner.get().lifecycleScope

        /**
         * Launches the block on appScope through launchSafely, on ioDispatcher by default. The
         * returned Job lets callers cancel or join it.
         */
        fun invokeAsync(dispatcher: CoroutineDispatcher = ioDispatcher, block: suspend () -> Unit): Job =
            appScope.launchSafely(dispatcher, { block() })

        /**
         * Null until initLogs has created the file handler.
         */
        var logger: Logger? = null

        /**
         * Replaced by the bdg value of a push in updateBadgeCount.
         */
        var badgeCount = 0

        var cacheLimit = 8

        private var emailBlacklistCache: List<String>? = null

        /**
         * Loaded from default prefs on first read. An empty stored list is treated as absent and
         * cached as null, so each later read reloads from prefs until a non-empty list appears.
         * The setter only replaces the cache and writes nothing to prefs.
         */
        var emailBlacklist: List<String>?
            set(value) {
                emailBlacklistCache = value
            }
            get() {
                if (emailBlacklistCache == null) {
                    emailBlacklistCache = defaultPrefs(null).loadObject(
                            "prefsKeyEmailBlacklist",
                            object : TypeToken<List<String>>() {}
                    )
                    if (emailBlacklistCache!!.isEmpty())
                        emailBlacklistCache = null
                }
                return emailBlacklistCache
            }

        var activityCallback: ((Activity) -> Unit)? = null

        lateinit var formatsRepository: FormatsRepository

        lateinit var versionedEndpointsRepository: VersionedEndpointsRepository

        lateinit var repository: Repository

        /** The active company's details (refreshed when the user switches company). */
        val companyRepository: com.dorderio.app.network.CompanyRepository by lazy { com.dorderio.app.network.CompanyRepository(repository, appScope) }

        lateinit var configRepository: ConfigRepository

        lateinit var userRepository: UserRepository

        lateinit var sizeRepository: SizeRepository

        lateinit var designRepository: DesignRepository

        lateinit var expensesRepository: ExpensesRepository

        /**
         * Turns a tapped push's data into an activity start. The badge is updated first. A
         * reqBuild above this build's VERSION_CODE opens PleaseUpdateActivity, and data that is
         * missing or has no go value reopens the app. Every start adds FLAG_ACTIVITY_NEW_TASK
         * because the context need not be an activity.
         */
        fun onNotificationOpened(context: Context, data: JSONObject?, activitiesAboutToCloseCount: Int = 0) {
            log("Push notification opened with payload data: $data")

            updateBadgeCount(data)
            UserPrefs.initialize(context)

            val redirect = data?.let { optStringNull("go", null, it) }

            // optInt reads a missing reqBuild as 0, so only a payload that names a newer build is
            // blocked. For example, reqBuild 500 on VERSION_CODE 480 opens PleaseUpdateActivity.
            if (data != null && data.optInt("reqBuild") > BuildConfig.VERSION_CODE) {
                logWarning("Push notification REDIRECT FAILED, requires more recent app version, is ${BuildConfig.VERSION_CODE} but needs ${data.optInt("reqBuild")}")

                context.startActivity(context.intentFor<PleaseUpdateActivity>().apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                })
            } else if (data != null && redirect != null) {
                when (redirect) {
                    "notifs", "addon" -> {
                        log("Push notification REDIRECT, reopening app")

                        // The reopen carries the caller's count of activities about to close (0 by
                        // default) and asks for the notifications screen.
                        context.startActivity(context.intentFor<AppReopenActivity>(
                                "ACTIVITIES_ABOUT_TO_CLOSE" to activitiesAboutToCloseCount,
                                "OPEN_NOTIFICATIONS_SCREEN" to true
                        ).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        })
                    }
                    "new_format", "format" -> {
                        // optString turns a missing format_id into an empty string, which is
                        // passed on unchanged.
                        val id = data.optString("format_id")
                        log("Push notification REDIRECT to format $id")
                        RedirectTarget.FORMAT.go(context, id)
                    }
                    "pdf" -> {
                        val projectId = data.optString("project_id")
                        val action = data.optString("action_performed")
                        log("Push notification REDIRECT to PDF action $action for project $projectId")
                        RedirectTarget.PDF.go(context, projectId, action)
                    }
                    "url" -> {
                        log("Push notification REDIRECT to open URL")
                        context.openUrl(data.optString("url"))
                    }
                    "send_post" -> {
                        // This try only covers code up to the launch. Exceptions thrown inside the
                        // coroutine, such as a missing social_network_type, are handled by launchSafely.
                        try {
                            // getString throws when post_id is missing. The catch below logs that
                            // at level 6 before anything is launched.
                            val id = data.getString("post_id")

                            appScope.launchSafely(ioDispatcher, {
                                log("Push notification REDIRECT to send scheduled post $id from reminder")

                                // The post is marked posted, with its schedule time set to the
                                // normalized current time in DATE_FORMAT.
                                val now = Calendar.getInstance()
                                ScheduledPost.normalize(now)

                                val joParams = JSONObject()
                                        .put("post_ids", JSONArray().put(id))
                                        .put(
                                                "edit_data",
                                                JSONObject()
                                                        .put("posted", "1")
                                                        .put("schedule_time", DateSerialization.DATE_FORMAT.format(now.time))
                                        )

                                // Cached scheduled posts are reset and refreshed only when the
                                // edit returns status 200. The post is sent to the network
                                // whatever the status.
                                if (repository.request("schedulepost/editpost", joParams.toJsonRequestBody()).status == 200) {
                                    Cache.setCachedScheduledPosts(null)

                                    withContext(mainDispatcher) {
                                        postScheduledEvent()
                                    }
                                }

                                // The network name is upper-cased with US rules and must match an
                                // App constant; for example, "abc" is looked up as "ABC". valueOf
                                // throws when no constant matches.
                                val network = App.valueOf(data.getString("social_network_type").toUpperCaseUS())
                                val imageUrl = data.getString("url")
                                val postText = data.optString("text")

                                shareTo(context, network, imageUrl, id, postText)
                            })
                        } catch (e: Throwable) {
                            if (e is CancellationException) throw e
                            logException(6, e)
                        }
                    }
                    RedirectTarget.ADD_VIDEO.keyName() -> {
                        // Joins company and type with a colon, defaulting to "false" and "VIDEO".
                        // For example, no keys gives "false:VIDEO", while company "true" with type
                        // "IMAGE" gives "true:IMAGE".
                        RedirectTarget.ADD_VIDEO.go(context, "${data.optString("company", "false")}:${data.optString("type", "VIDEO")}")
                    }
                    "team_up" -> {
                        // Users without full access get nothing: no screen and no reopen.
                        if (hasFullAccess()) {
                            context.startActivity(context.intentFor<TeamActivity>().apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            })
                        }
                    }
                    "ads" -> {
                        context.startActivity(context.intentFor<MoreAppsActivity>().apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        })
                    }
                    "remove_background" -> {
                        RedirectTarget.REMOVE_BACKGROUND.go(context)
                    }
                    "collection" -> {
                        RedirectTarget.TEMPLATE_COLLECTION.go(context, optStringNull("type", null, data))
                    }
                    "upgrade", "credits" -> {
                        // For credits, only users who are not company members continue. For
                        // upgrade, Pro+ users never continue, and a Pro user continues only when
                        // reason contains "Retention". For example, a Pro user with reason
                        // "Retention push" proceeds, while one with reason "Promo" is sent to a
                        // plain reopen.
                        val goToUi = if (redirect == "credits")
                            !isCompanyMember()
                        else
                            !isProPlusUser() && (!isProUser() || data.optString("reason").contains("Retention"))

                        if (!goToUi) {
                            logWarning(
                                    "Push notification REDIRECT to $redirect FAILED, user is " +
                                            (if (isCompanyMember()) "part of a company" else "already subscribed to Pro+")
                            )

                            context.startActivity(context.intentFor<AppReopenActivity>(
                                    "ACTIVITIES_ABOUT_TO_CLOSE" to activitiesAboutToCloseCount
                            ).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            })
                        } else if (data.optString("flow").contains("discount")) {
                            log("Push notification REDIRECT to $redirect discount offer")

                            // Without a reason key, the reason becomes "Push discount campaign "
                            // followed by the campaign value, or by "unspecified" when there is
                            // none.
                            val reason = if (data.has("reason")) data.getString("reason")
                            else "Push discount campaign ${data.optString("campaign", "unspecified")}".trim()

                            val proPlusFlow = data.optString("flow").contains("pro_plus")

                            // "credits" is chosen only for credits pushes when credits can be
                            // bought. Free or trial users with a scrollable flow get
                            // "upgradeScrollable". Everything else becomes "upgrade", including a
                            // credits push when credits cannot be bought.
                            val offerType = if (redirect == "credits" && canBuyCredits())
                                "credits"
                            else if ((isFreeUser() || isTrialUser()) && data.optString("flow").contains("scrollable"))
                                "upgradeScrollable"
                            else
                                "upgrade"

                            // Empty for credits, "monthly" when the flow contains "monthly", and
                            // "annual" otherwise. For example, flow "discount_monthly" gives
                            // "monthly".
                            val duration = if (redirect == "credits") "" else if (data.optString("flow").contains("monthly")) "monthly" else "annual"

                            val offer = LimitedOffer(offerType, duration, 0L)

                            // The offer's types value picks the activity, and the offer goes along
                            // serialized as JSON under OFFER.
                            when (offer.types) {
                                "credits" -> {
                                    context.startActivity(context.intentFor<CreditOfferActivity>(
                                            "FROM_REDIRECT" to true,
                                            "argReason" to reason,
                                            "OFFER" to offer.toJson()
                                    ).apply {
                                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    })
                                }
                                "upgrade" -> {
                                    context.startActivity(context.intentFor<UpgradeOfferActivity>(
                                            "FROM_REDIRECT" to true,
                                            "argReason" to reason,
                                            "PRO_PLUS_FLOW" to proPlusFlow,
                                            "OFFER" to offer.toJson()
                                    ).apply {
                                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    })
                                }
                                "upgradeScrollable" -> {
                                    context.startActivity(context.intentFor<ScrollableUpgradeOfferActivity>(
                                            "FROM_REDIRECT" to true,
                                            "argReason" to reason,
                                            "PRO_PLUS_FLOW" to proPlusFlow,
                                            "OFFER" to offer.toJson()
                                    ).apply {
                                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    })
                                }
                            }
                        } else {
                            log("Push notification REDIRECT to $redirect screen")

                            val reason = if (data.has("reason")) data.getString("reason")
                            else "Push campaign ${data.optString("campaign", "unspecified")}".trim()

                            // A named industry needs the top industry options. They are fetched
                            // once when missing, and if they are still null, or isUnknownIndustry
                            // reports the industry, a generic error is shown and the coroutine
                            // stops.
                            if (optStringNull("flow", null, data) == "business") {
                                appScope.launchOnMain {
                                    val reasonForAnalytics = "Create workspace from $reason"
                                    val industry = optStringNull("industry", null, data)
                                    if (industry != null && Cache.topIndustryOptions == null)
                                        repository.getRootIndustryOptions()

                                    val rootIndustryOptions = Cache.topIndustryOptions

                                    if (industry != null) {
                                        if (rootIndustryOptions == null) {
                                            showGenericError(context)
                                            return@launchOnMain
                                        }
                                        if (withContext(ioDispatcher) { isUnknownIndustry(industry, rootIndustryOptions) }) {
                                            showGenericError(context)
                                            return@launchOnMain
                                        }
                                    }

                                    // Users already in the company flow open workspace setup.
                                    // Others go to the upgrade target with a flow of "business"
                                    // plus the industry, such as "businessretail", or just
                                    // "business" when no industry is given.
                                    if (withContext(defaultDispatcher) { isInCompanyFlow() })
                                        context.openWorkspaceSetup(
                                                1L,
                                                "argCreateWorkspaceFlow" to true,
                                                "argOnboardingWorkspaceForCustomization" to industry,
                                                "argReason" to reasonForAnalytics
                                        )
                                    else
                                        RedirectTarget.UPGRADE.go(context, reasonForAnalytics, "business${industry.orEmpty()}")
                                }
                            } else if (redirect != "credits") {
                                // Other upgrade pushes pass the raw flow value, which may be null,
                                // to the upgrade target.
                                RedirectTarget.UPGRADE.go(context, reason, optStringNull("flow", null, data))
                            } else if (canBuyCredits()) {
                                context.startActivity(context.intentFor<CreditPacksActivity>(
                                        "FROM_REDIRECT" to true,
                                        "argReason" to reason
                                ).apply {
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                })
                            }
                        }
                    }
                    "auto_create" -> {
                        // Launched on appScope because handleAutoCreationStatus suspends. The
                        // constant true stands where onNotificationReceived passes whether an
                        // activity is visible.
                        appScope.launch {
                            TemplateAutomation.handleAutoCreationStatus(data, context, true)
                        }
                    }
                    else -> {
                        // An unknown tab name makes valueOf throw, which is logged at level 3 and
                        // yields null. The value is then compared with IMPORT_PDF, ignoring case,
                        // before the app is reopened.
                        val tab = try {
                            BottomTab.valueOf(redirect.toUpperCaseUS())
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Throwable) {
                            logException(3, e)
                            null
                        }

                        if (tab != null && tab.supportDeepLink()) {
                            log("Push notification REDIRECT to $tab")
                            RedirectTarget.TAB.go(context, tab.name)
                        } else if (redirect.equals("IMPORT_PDF", ignoreCase = true)) {
                            log("Push notification REDIRECT to IMPORT_PDF")
                            RedirectTarget.TAB.go(context, "IMPORT_PDF")
                        } else {
                            logWarning("Push notification REDIRECT FAILED, UNSUPPORTED DEEP LINK $redirect, reopening app")

                            context.startActivity(context.intentFor<AppReopenActivity>(
                                    "ACTIVITIES_ABOUT_TO_CLOSE" to activitiesAboutToCloseCount
                            ).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            })
                        }
                    }
                }
            } else {
                logWarning("Push notification REDIRECT FAILED, NO DEEP LINK, reopening app")

                context.startActivity(context.intentFor<AppReopenActivity>(
                        "ACTIVITIES_ABOUT_TO_CLOSE" to activitiesAboutToCloseCount
                ).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                })
            }
        }

        fun markReopenRequested() {
            reopenRequested = true
        }

        fun markRefreshRequested() {
            refreshRequested = true
        }

        fun updateBadgeCount(data: JSONObject?) {
            // Only users with an account get a badge update. bdg must be readable as an int, and
            // cmdNewNotifications is then posted with no delay.
            if (data != null && data.has("bdg") && hasAccount()) {
                badgeCount = data.getInt("bdg")
                Event("cmdNewNotifications").postDelayed(0L)
            }
        }

        /**
         * Handles the data of a received push and returns whether it was handled here.
         */
        suspend fun onNotificationReceived(context: Context, title: String?, body: String?, data: JSONObject?, notificationId: Int): Boolean {
            log("Push notification received with payload data: $data")

            val redirect = data?.let { optStringNull("go", null, it) }

            // Each push that names a campaign is logged to Analytics as "Pushed " followed by the
            // campaign.
            data?.let { optStringNull("campaign", null, it) }?.also { campaign ->
                Analytics.logEvent("Pushed $campaign", true, true)
            }

            // The badge is updated on the main thread, and only while at least one activity exists
            // in the process.
            if (activitiesCreated > 0)
                withContext(mainDispatcher) { data?.updateBadgeCountFromNotification() }

            var handled = false

            if (data != null && redirect != null) {
                when (redirect) {
                    "auto_create" -> handled = TemplateAutomation.handleAutoCreationStatus(data, context, activitiesVisible > 0)
                    "upgrade", "credits" -> {
                        // Upgrade and credits pushes are opened at once only while an activity is
                        // visible. In the background they stay unhandled.
                        if (activitiesVisible > 0) {
                            log("Immediate push handling triggered")
                            withContext(mainDispatcher) { context.openReceivedNotification(data) }
                            handled = true
                        }
                    }
                    "pdf" -> {
                        val action = data.optString("action_performed")
                        log("Push notification executing PDF action $action for project ${data.optString("project_id")}")

                        // "parsed" launches onPdfParsed without waiting for it. It is the only
                        // action that does not redirect to the PDF screen below.
                        if (action == "parsed")
                            appScope.launch {
                                onPdfParsed()
                            }

                        // A missing status or "{}" counts as no status. A parse error is logged
                        // and also yields null, which leaves handled false.
                        val status: PdfImportStatus? = try {
                            val string = getUserPrefs().getString("prefsKeyPdfImportStatus", null)
                            if (string != null && string != "{}")
                                parseJson(string, object : TypeToken<PdfImportStatus>() {}, "")
                            else
                                null
                        } catch (e: Throwable) {
                            if (e is CancellationException) throw e
                            logException(6, e)
                            null
                        }

                        handled = if (status != null)
                            context.handleNewPdfStatus(data.optString("project_id"), status, action, notificationId)
                        else
                            false

                        if (action != "parsed")
                            RedirectTarget.PDF.go(context, data.optString("project_id"), action)

                        // onPdfPushHandled runs on IO only when handleNewPdfStatus has returned
                        // true.
                        if (handled)
                            withContext(ioDispatcher) { onPdfPushHandled() }
                    }
                    "addon" -> {
                        // Requires a connection. A download_url that normalizeUrl turns into null
                        // leaves handled false, and getString throws when download_url is missing.
                        if (!isOffline(context)) {
                            log("Push notification executing file conversion action")
                            handled = normalizeUrl(data.getString("download_url"))?.let { context.handleConversion(it) } ?: false
                            if (handled)
                                withContext(ioDispatcher) { onFileConverted() }
                        } else
                            logWarning("Push notification prevented from executing file conversion action, device has no connection")
                    }
                    "account_hold" -> {
                        // Writes to the prefs of the user named in the payload, not necessarily
                        // the current user. The order id is added to the stored set, so a repeated
                        // id leaves it unchanged, and the subscription id becomes the pending
                        // product. handled stays false.
                        val prefs = UserPrefs.getPrefs(context, data.getString("user_id"), false)
                        Analytics.logEvent("Account hold detected", true, true)
                        prefs.storeStringSet(
                                "prefsKeyAccountHoldOrderIds",
                                prefs.loadStringSet("prefsKeyAccountHoldOrderIds") + data.getString("order_id")
                        )
                        prefs.storeString("prefsKeyPendingAccountHoldProduct", data.getString("subscription_id"))
                    }
                }
            }

            // Shows a toast when the push has a title or body and an activity is visible, except
            // for auto_create pushes and handled pdf or addon pushes. For example, a handled
            // upgrade push still shows a toast, but a handled pdf push does not.
            if ((title != null || body != null) && activitiesVisible > 0 && redirect != "auto_create" && (!handled || (redirect != "pdf" && redirect != "addon")))
                withContext(mainDispatcher) { context.showNotificationToast(title, body) }

            return handled
        }
    }
}
