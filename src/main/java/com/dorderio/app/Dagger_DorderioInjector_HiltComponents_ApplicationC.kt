/*
 * Builds and holds the objects the app shares, and hands them to the application, fragments,
 * activities and view models that ask for them. Builder creates the application component, whose
 * lazy properties form a chain: reading repository builds config, user, formats and the other
 * repositories it needs, each only once. Activity, retained and view model components are inner
 * classes, so all of them read those same instances. Activities reach their injection through the
 * retained component: retainedComponentBuilder, then activityComponentBuilder, then ActivityC.
 * View models are made through ViewModelC, with the SavedStateHandle each gets.
 */
package com.dorderio.app

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Rect
import android.graphics.RectF
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.dorderio.app.activity.AccountSetupActivity_GeneratedInjector
import com.dorderio.app.activity.AudioPickerActivity_GeneratedInjector
import com.dorderio.app.activity.PhotoPickerActivity_GeneratedInjector
import com.dorderio.app.activity.ResizeActivity
import com.dorderio.app.activity.ResizeActivity_GeneratedInjector
import com.dorderio.app.activity.TemplateAutomationActivity
import com.dorderio.app.activity.TemplateAutomationActivity_GeneratedInjector
import com.dorderio.app.activity.VideoPickerActivity_GeneratedInjector
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.activity.main.DesignEditorActivity_GeneratedInjector
import com.dorderio.app.activity.main.EditProfileActivity
import com.dorderio.app.activity.main.EditProfileActivity_GeneratedInjector
import com.dorderio.app.activity.main.ExportActivity
import com.dorderio.app.activity.main.ExportActivity_GeneratedInjector
import com.dorderio.app.activity.main.FormatSelectionActivity
import com.dorderio.app.activity.main.FormatSelectionActivity_GeneratedInjector
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.activity.main.MainActivity_GeneratedInjector
import com.dorderio.app.activity.main.OrderPrintActivity
import com.dorderio.app.activity.main.OrderPrintActivity_GeneratedInjector
import com.dorderio.app.activity.main.PageOrderActivity_GeneratedInjector
import com.dorderio.app.activity.main.SchedulePostActivity_GeneratedInjector
import com.dorderio.app.activity.main.SettingsActivity
import com.dorderio.app.activity.main.SettingsActivity_GeneratedInjector
import com.dorderio.app.coroutines.CoroutineDispatchers
import com.dorderio.app.fragments.Placeholders
import com.dorderio.app.fragments.Placeholders_GeneratedInjector
import com.dorderio.app.fragments.create.FormatOrder
import com.dorderio.app.fragments.create.FormatOrder_GeneratedInjector
import com.dorderio.app.fragments.create.MediaPickerViewModel
import com.dorderio.app.viewmodel.qrcode.QrStateToCreateQrMapper
import com.dorderio.app.viewmodel.qrcode.QrViewModel
import com.dorderio.app.fragments.editor.PageOrder
import com.dorderio.app.fragments.editor.PageOrder_GeneratedInjector
import com.dorderio.app.model.Cache
import com.dorderio.app.model.DesignRepository
import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.LicenseableDeserialization
import com.dorderio.app.model.RectDeserialization
import com.dorderio.app.model.RectFDeserialization
import com.dorderio.app.model.SizeRepository
import com.dorderio.app.model.VersionedEndpointsRepository
import com.dorderio.app.network.ApiClient
import com.dorderio.app.network.ApiImpl
import com.dorderio.app.network.ConfigProperties
import com.dorderio.app.network.ConfigRepository
import com.dorderio.app.network.ConfigRepositoryImpl
import com.dorderio.app.network.ExpensesRepository
import com.dorderio.app.network.Repository
import com.dorderio.app.network.UserRepository
import com.dorderio.app.network.model.CacheFile
import com.dorderio.app.ui.GlobalErrorHandler
import com.dorderio.app.ui.GlobalErrorHandlerImpl
import com.dorderio.app.utilities.httpClient
import com.dorderio.core.activity.ToolbarActivityInjector
import com.dorderio.core.base.openPrefsFile
import com.dorderio.core.util.IntBooleanDeserialization
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import dagger.hilt.android.ActivityRetainedLifecycle
import dagger.hilt.android.ViewModelLifecycle
import dagger.hilt.android.components.ActivityComponent
import dagger.hilt.android.components.ActivityRetainedComponent
import dagger.hilt.android.components.ViewModelComponent
import dagger.hilt.android.internal.builders.ActivityComponentBuilder
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory
import dagger.hilt.android.internal.lifecycle.RetainedLifecycleImpl
import dagger.hilt.android.internal.managers.ActivityComponentManager
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint
import dagger.hilt.android.internal.managers.SavedStateHandleHolder
import dagger.hilt.android.internal.modules.ApplicationContextModule
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory
import dagger.hilt.internal.GeneratedComponent
import java.io.File
import java.util.concurrent.TimeUnit
import javax.inject.Provider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * The app's dependency graph, written by hand in the shape Hilt generates it (no annotation
 * processor runs in this build). The application component creates each app-wide object once, on
 * first use, and sets the injected fields of the application and of the injected fragments; activity
 * components, created per activity through Hilt's ActivityComponentManager, set the injected fields
 * of the activities.
 */
class Dagger_DorderioInjector_HiltComponents_ApplicationC private constructor(
    applicationContextModule: ApplicationContextModule
) : DorderioInjector,
    FormatOrder_GeneratedInjector,
    Placeholders_GeneratedInjector,
    PageOrder_GeneratedInjector,
    HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
    GeneratedComponent {

    /**
     * Resolved once, when the component is constructed. Every lazy property below reads it, so it
     * must be the application context and not a short-lived one.
     */
    private val context: Context = ApplicationContextModule_ProvideContextFactory.provideContext(applicationContextModule)

    //region App-wide objects

    val dispatchers: CoroutineDispatchers by lazy { CoroutineDispatchers() }

    /** Work that outlives any screen. */
    val applicationScope: CoroutineScope by lazy { CoroutineScope(SupervisorJob() + dispatchers.default) }

    /** The same JSON set-up the application gives the rest of the app. */
    val gson: Gson by lazy {
        // Registering the adapter for the primitive boolean type means only fields declared as
        // plain boolean go through IntBooleanDeserialization; a nullable Boolean field is the
        // boxed java.lang.Boolean and is read by Gson's default adapter. Complex map keys make
        // maps with object keys serialize as arrays of key and value pairs instead of using the
        // key's toString.
        GsonBuilder().enableComplexMapKeySerialization()
            .registerTypeAdapter(Boolean::class.javaPrimitiveType, IntBooleanDeserialization)
            .registerTypeAdapter(Rect::class.java, RectDeserialization)
            .registerTypeAdapter(RectF::class.java, RectFDeserialization)
            .registerTypeAdapter(Licenseable::class.java, LicenseableDeserialization)
            .create()
    }

    /**
     * The app's own preferences file (the one prefs(null) opens). Injection runs before the
     * application's setup, so the file is opened from the context here.
     */
    private val preferences: SharedPreferences by lazy {
        // The name follows the convention PreferenceManager uses for default preferences: for a
        // package a.b, the file is a.b_preferences. Config and size repositories share this one
        // instance.
        openPrefsFile(context, "${context.packageName}_preferences")
    }

    /**
     * Private because only apiClient takes it. It is built with a 10 000 ms throttle from
     * ERROR_THROTTLE_MILLIS.
     */
    private val errorHandler: GlobalErrorHandler by lazy {
        GlobalErrorHandlerImpl(dispatchers, ERROR_THROTTLE_MILLIS)
    }

    /**
     * httpClient is a top-level value, not created by this component. Reading apiClient also
     * builds dispatchers and the error handler if they don't exist yet.
     */
    val apiClient: ApiClient by lazy { ApiImpl(context, dispatchers, httpClient, errorHandler) }

    /**
     * The config is cached in files/app_config.json on the io dispatcher. It takes a minimum fetch
     * interval of 60 000 ms and an old age of 86 400 000 ms.
     */
    val configRepository: ConfigRepository by lazy {
        ConfigRepositoryImpl(
            CacheFile(File(context.filesDir, "app_config.json"), dispatchers.io),
            apiClient,
            dispatchers,
            ConfigProperties(CONFIG_MIN_FETCH_INTERVAL, CONFIG_OLD_AGE),
            preferences
        )
    }

    /**
     * Like every property here, it is built on first read; Kotlin's lazy is synchronized by
     * default, so two threads reading at once still get one instance.
     */
    val userRepository: UserRepository by lazy { UserRepository(apiClient, dispatchers) }

    val expensesRepository: ExpensesRepository by lazy { ExpensesRepository(apiClient, dispatchers) }

    val sizeRepository: SizeRepository by lazy { SizeRepository(preferences, apiClient, dispatchers) }

    /**
     * Takes applicationScope so its work can outlive the screen that started it, and uses the
     * files directory path as its storage root.
     */
    val versionedEndpointsRepository: VersionedEndpointsRepository by lazy {
        VersionedEndpointsRepository(context.filesDir.path, applicationScope, dispatchers, gson, apiClient)
    }

    /**
     * Reading this builds the expenses, user, versioned endpoints and size repositories first if
     * they are missing. The same instances are then handed to the application, fragments and
     * activities.
     */
    val formatsRepository: FormatsRepository by lazy {
        FormatsRepository(
            context,
            context.filesDir.path,
            dispatchers,
            expensesRepository,
            userRepository,
            versionedEndpointsRepository,
            sizeRepository,
            gson,
            apiClient,
            preferences
        )
    }

    /**
     * The widest object in the graph: reading it forces config, user and formats repositories and
     * everything they need. Fonts are cached in files/google_fonts.json, and Cache is passed as
     * the object itself.
     */
    val repository: Repository by lazy {
        Repository(
            applicationScope,
            dispatchers,
            apiClient,
            gson,
            configRepository,
            userRepository,
            formatsRepository,
            Cache,
            CacheFile(File(context.filesDir, "google_fonts.json"), dispatchers.io)
        )
    }

    /**
     * Needs only apiClient, so building it triggers no other repository.
     */
    val designRepository: DesignRepository by lazy { DesignRepository(apiClient) }

    //endregion

    override fun inject(app: Dorderio) {
        // Reading repository first builds most of the graph through its constructor. By the end of
        // this method every app-wide object exists, and the application's fields hold the same
        // instances the fragments and activities receive later.
        app.injectedRepository = repository
        app.injectedConfigRepository = configRepository
        app.injectedUserRepository = userRepository
        app.injectedFormatsCache = formatsRepository
        app.injectedVersionedEndpointsRepository = versionedEndpointsRepository
        app.injectedSizeRepository = sizeRepository
        app.injectedDesignRepository = designRepository
        app.injectedExpencesRepository = expensesRepository
        app.dispatchers = dispatchers
    }

    /**
     * Fragments receive the singletons of this application component, not new copies, so state
     * held in a repository is shared with the rest of the app.
     */
    override fun injectFormatOrder(fragment: FormatOrder) {
        fragment.formatsRepository = formatsRepository
        fragment.sizeRepository = sizeRepository
        fragment.userRepository = userRepository
    }

    override fun injectPlaceholders(fragment: Placeholders) {
        fragment.formatsRepository = formatsRepository
    }

    /**
     * projectStore is given designRepository; any change to what designRepository is must keep it
     * assignable to that field.
     */
    override fun injectPageOrder(fragment: PageOrder) {
        fragment.apiClient = apiClient
        fragment.formatsRepository = formatsRepository
        fragment.sizeRepository = sizeRepository
        fragment.projectStore = designRepository
    }

    /**
     * Each call returns a new builder. savedStateHandleHolder must be called before build.
     */
    override fun retainedComponentBuilder(): ActivityRetainedComponentBuilder = object : ActivityRetainedComponentBuilder {
        private var holder: SavedStateHandleHolder? = null

        override fun savedStateHandleHolder(savedStateHandleHolder: SavedStateHandleHolder): ActivityRetainedComponentBuilder =
            apply { holder = savedStateHandleHolder }

        // Calling build without a holder throws IllegalStateException with this message.
        override fun build(): ActivityRetainedComponent = ActivityRetainedC(checkNotNull(holder) { "savedStateHandleHolder not set" })
    }

    /** Lives as long as an activity across configuration changes. */
    inner class ActivityRetainedC(val savedStateHandleHolder: SavedStateHandleHolder) :
        ActivityRetainedComponent,
        ActivityComponentManager.ActivityComponentBuilderEntryPoint,
        HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
        GeneratedComponent {

        /**
         * One lifecycle per retained component; getActivityRetainedLifecycle returns the same
         * instance every time.
         */
        private val lifecycle = RetainedLifecycleImpl()

        override fun getActivityRetainedLifecycle(): ActivityRetainedLifecycle = lifecycle

        /**
         * A new builder each call. ActivityC is an inner class of the application component, not
         * of this retained component, so activities are injected from the app-wide singletons
         * only.
         */
        override fun activityComponentBuilder(): ActivityComponentBuilder = object : ActivityComponentBuilder {
            private var activity: Activity? = null

            override fun activity(activity: Activity): ActivityComponentBuilder = apply { this.activity = activity }

            // Calling build before activity() throws IllegalStateException with this message.
            override fun build(): ActivityComponent = ActivityC(checkNotNull(activity) { "activity not set" })
        }
    }

    /** One per activity: sets the injected fields of the app's activities. */
    inner class ActivityC(val activity: Activity) :
        ActivityComponent,
        GeneratedComponent,
        DefaultViewModelFactories.ActivityEntryPoint,
        ToolbarActivityInjector,
        LandingInjector,
        AccountSetupActivity_GeneratedInjector,
        ResizeActivity_GeneratedInjector,
        VideoPickerActivity_GeneratedInjector,
        TemplateAutomationActivity_GeneratedInjector,
        AudioPickerActivity_GeneratedInjector,
        PhotoPickerActivity_GeneratedInjector,
        SettingsActivity_GeneratedInjector,
        FormatSelectionActivity_GeneratedInjector,
        MainActivity_GeneratedInjector,
        DesignEditorActivity_GeneratedInjector,
        SchedulePostActivity_GeneratedInjector,
        EditProfileActivity_GeneratedInjector,
        ExportActivity_GeneratedInjector,
        PageOrderActivity_GeneratedInjector,
        OrderPrintActivity_GeneratedInjector {

        /**
         * Each field is assigned the matching app-wide singleton listed here; the activity passed
         * in may differ from the one held in [activity], and only the parameter is written to.
         */
        override fun inject(activity: LandingActivity) {
            activity.applicationScope = applicationScope
            activity.formatsRepository = formatsRepository
            activity.apiClient = userRepository
        }

        /**
         * Resize and format selection receive the same pair, formats and size repositories, so
         * both screens see one set of sizes.
         */
        override fun injectResizeActivity(activity: ResizeActivity) {
            activity.formatsRepository = formatsRepository
            activity.sizeRepository = sizeRepository
        }

        override fun injectTemplateAutomationActivity(activity: TemplateAutomationActivity) {
            activity.repository = repository
            activity.networkClient = userRepository
        }

        override fun injectFormatSelectionActivity(activity: FormatSelectionActivity) {
            activity.formatsRepository = formatsRepository
            activity.sizeRepository = sizeRepository
        }

        override fun injectMainActivity(activity: MainActivity) {
            activity.repository = repository
        }

        override fun injectOrderPrintActivity(activity: OrderPrintActivity) {
            activity.sizeRepository = sizeRepository
        }

        /**
         * Export is the only activity that receives formats, main and size repositories together.
         */
        override fun injectExportActivity(activity: ExportActivity) {
            activity.formatsRepo = formatsRepository
            activity.repository = repository
            activity.sizeRepository = sizeRepository
        }

        // These activities have no injected fields.
        override fun injectToolbarActivity() = Unit
        /**
         * Left empty so Hilt's per-activity inject call has a target; adding an injected field to
         * any of these activities needs an assignment here.
         */
        override fun injectAccountSetupActivity() = Unit
        override fun injectVideoPickerActivity() = Unit
        override fun injectAudioPickerActivity() = Unit
        override fun injectPhotoPickerActivity() = Unit
        override fun injectSchedulePostActivity() = Unit
        override fun injectPageOrderActivity() = Unit
        override fun injectSettingsActivity(activity: SettingsActivity) = Unit
        override fun injectDesignEditorActivity(activity: DesignEditorActivity) = Unit
        override fun injectEditProfileActivity(activity: EditProfileActivity) = Unit

        /** The app's Hilt view models are [MediaPickerViewModel] and [QrViewModel]; every other view model comes from the default factory. */
        override fun getHiltInternalFactoryFactory(): DefaultViewModelFactories.InternalFactoryFactory =
            DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(
                mapOf(MediaPickerViewModel::class.java to true, QrViewModel::class.java to true), viewModelComponentBuilder())
    }

    /**
     * Called once per getHiltInternalFactoryFactory call. Each ViewModelC it builds serves the one
     * view model whose SavedStateHandle it received.
     */
    private fun viewModelComponentBuilder(): ViewModelComponentBuilder = object : ViewModelComponentBuilder {
        private var handle: SavedStateHandle? = null

        override fun savedStateHandle(handle: SavedStateHandle): ViewModelComponentBuilder = apply { this.handle = handle }

        // The lifecycle is accepted and not kept, since no view model built here takes it.
        override fun viewModelLifecycle(viewModelLifecycle: ViewModelLifecycle): ViewModelComponentBuilder = this

        // Calling build without a handle throws IllegalStateException with this message.
        override fun build(): ViewModelComponent = ViewModelC(checkNotNull(handle) { "savedStateHandle not set" })
    }

    /** Holds the app's Hilt view models, made with the view model's saved state. */
    inner class ViewModelC(val savedStateHandle: SavedStateHandle) : ViewModelComponent, GeneratedComponent, HiltViewModelFactory.ViewModelFactoriesEntryPoint {
        /**
         * The map is rebuilt on each call, and each Provider makes a new view model when asked.
         * MediaPickerViewModel shares the app's dispatchers and gson, while QrViewModel gets its
         * own new mapper.
         */
        override fun getHiltViewModelMap(): Map<Class<*>, Provider<ViewModel>> =
            mapOf(MediaPickerViewModel::class.java to Provider<ViewModel> { MediaPickerViewModel(savedStateHandle, dispatchers, gson) },
                QrViewModel::class.java to Provider<ViewModel> { QrViewModel(savedStateHandle, QrStateToCreateQrMapper()) })

        /**
         * Neither view model uses assisted injection, so the map is empty.
         */
        override fun getHiltViewModelAssistedMap(): Map<Class<*>, Any> = emptyMap()
    }

    /**
     * The constructor is internal, so outside this module a builder comes only from builder().
     */
    class Builder internal constructor() {
        private var applicationContextModule: ApplicationContextModule? = null

        /**
         * Must be called before build, and a later call replaces the module.
         */
        fun applicationContextModule(module: ApplicationContextModule): Builder = apply { applicationContextModule = module }

        /**
         * Throws IllegalStateException without a module. Each build makes a separate graph with
         * its own singletons, so the app has to build once and keep the result.
         */
        fun build(): Dagger_DorderioInjector_HiltComponents_ApplicationC =
            Dagger_DorderioInjector_HiltComponents_ApplicationC(checkNotNull(applicationContextModule) { "applicationContextModule not set" })
    }

    /**
     * In milliseconds: the error throttle is 10 000, the minimum fetch interval 60 000, and the
     * old age 86 400 000.
     */
    companion object {
        /** Error dialogs of the same kind are shown at most this often. */
        private val ERROR_THROTTLE_MILLIS = TimeUnit.SECONDS.toMillis(10)

        /** The remote config is fetched from the network at most once a minute. */
        private val CONFIG_MIN_FETCH_INTERVAL = TimeUnit.MINUTES.toMillis(1)

        /** A cached remote config older than a day counts as old. */
        private val CONFIG_OLD_AGE = TimeUnit.DAYS.toMillis(1)

        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
