/*
 * A base activity that builds a toolbar-based screen and routes navigation, dialogs, progress
 * indicators and snackbars through one place. onCreate inflates layoutRes (or fallbackLayoutRes),
 * looks up the coordinator, collapsing toolbar, app bar and toolbar by id, reads the item id,
 * name, index and text from the saved state or the intent, and registers the back stack and app
 * bar offset listeners. Fragment changes go through doWhenRunning, which runs them at once while
 * isResumed is true and otherwise keeps only the latest one for onResume. The overridden
 * startActivity variants all pass through checkActivityExistsOrExecuteFallback, which resolves the
 * intent first and shows a toast and reports when nothing handles it. The back stack listener
 * keeps currentScreen, the options menu and the lift-on-scroll state in step. onSaveInstanceState
 * writes the same keys that onCreate reads back.
 */
package com.dorderio.core.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.app.SearchManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.CallSuper
import androidx.annotation.ColorInt
import androidx.annotation.Dimension
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.annotation.MenuRes
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.app.BaseContextWrappingDelegate
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.core.R
import com.dorderio.core.base.Config
import com.dorderio.core.base.DialogBuilder
import com.dorderio.core.base.ScreenBuilder
import com.dorderio.core.base.applyActivityDefaults
import com.dorderio.core.base.beforeNavigation
import com.dorderio.core.base.colorFor
import com.dorderio.core.base.defaultIconColor
import com.dorderio.core.base.drawable
import com.dorderio.core.base.hideKeyboard
import com.dorderio.core.base.isAtLeastQ
import com.dorderio.core.base.isLightColor
import com.dorderio.core.base.isNightMode
import com.dorderio.core.base.onApplyWindowInsets
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.refreshConfiguration
import com.dorderio.core.base.res
import com.dorderio.core.base.runDelayed
import com.dorderio.core.base.screenSize
import com.dorderio.core.base.toolbarElevation
import com.dorderio.core.base.uiBlocked
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.app.model.Event
import com.dorderio.core.util.Search
import com.dorderio.core.util.ViewStyler
import com.dorderio.core.util.applyVisibility
import com.dorderio.core.util.createProgressDialog
import com.dorderio.core.util.createTextProgressDialog
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.dismissSafely
import com.dorderio.core.util.findFragment
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.log
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.report
import com.dorderio.core.util.setMessageRes
import com.dorderio.core.util.setMessageText
import com.dorderio.core.util.setProgressText
import com.dorderio.core.util.setProgressValue
import com.dorderio.core.util.setupActivity
import com.dorderio.core.util.showSafely
import com.dorderio.core.util.showToast
import com.dorderio.core.util.styledWithColor
import com.dorderio.core.util.textString
import com.dorderio.core.util.tintIcons
import com.dorderio.core.util.webUri
import com.dorderio.core.util.withContextCatching
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.snackbar.Snackbar
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlin.system.exitProcess
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * It listens to its own fragment back stack and to its app bar's vertical offset. Both are
 * registered in onCreate, and the back stack listener is removed again in onDestroy.
 */
open class ToolbarActivity : Hilt_ToolbarActivity(), FragmentManager.OnBackStackChangedListener,
    AppBarLayout.OnOffsetChangedListener {

    /**
     * This layout is inflated only when inflating layoutRes throws. If it is 0, the error is
     * reported and then rethrown, so the activity fails to create.
     */
    open val fallbackLayoutRes: Int
        @LayoutRes get() = 0

    /**
     * onCreate passes this to setContentView. A value of 0 is reported as "Layout 0" and then
     * falls back to fallbackLayoutRes.
     */
    open val layoutRes: Int
        @LayoutRes get() = 0

    /** Whether the options menu of [menuRes] is shown. */
    open fun canShowMenu() = true

    /** Whether the toolbar shows the Up arrow. */
    open fun showsHomeAsUp() = true

    /** A layout shown in the toolbar as its custom view (0: none). */
    @LayoutRes
    open fun getToolbarLayoutId(): Int = 0

    /** Whether the toolbar's custom view takes the place of its title. */
    open fun hasCustomTitle(): Boolean = false

    /** The view holding the activity's content; snackbars without a coordinator layout anchor to it. */
    open fun getContentView(): View? = findViewById(android.R.id.content)

    /**
     * The menu is inflated in onCreateOptionsMenu only when this is nonzero and canShowMenu() is
     * true. Its icons are tinted with iconTint in onPrepareOptionsMenu.
     */
    open val menuRes: Int
        @MenuRes get() = 0

    /**
     * The JVM getter is renamed to getToolbarTitleColor. A value of 0 leaves the reflected title
     * view's own text color in place.
     */
    @Suppress("INAPPLICABLE_JVM_NAME")
    @get:JvmName("getToolbarTitleColor")
    open val titleColor: Int
        @ColorInt get() = 0

    /**
     * This tint is applied to the Up arrow and to the menu icons. It uses the color of
     * Config.iconTintColorAttr when that attribute is configured, and defaultIconColor otherwise.
     */
    open val iconTint: Int
        @ColorInt get() = Config.iconTintColorAttr?.let { colorFor(this, it, defaultIconColor(this)) } ?: defaultIconColor(this)

    /**
     * This is the progressMain view's actual visibility. When the layout has no such view, it
     * falls back to the last value given to setMainProgressVisibility.
     */
    val progressVisibility: Int
        get() = findViewById<View>(R.id.progressMain)?.visibility ?: mainProgressVisibility

    /**
     * The snackbar most recently shown by showSnackbarInternal. Its dismiss callback clears this
     * only while it still points at that same snackbar.
     */
    var snackbarRef: WeakReference<Snackbar>? = null

    /**
     * This returns true only in day mode, only without FLAG_TRANSLUCENT_STATUS, and only when the
     * theme's windowBackground is not exactly a transparent color int. A drawable background
     * counts as not transparent. onCreate and setLightStatusBarIcons read the result to choose the
     * status bar icon style.
     */
    open fun isWindowTranslucent(): Boolean {
        if (!isNightMode(this) && window.attributes.flags and WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS == 0) {
            val value = TypedValue()
            theme.resolveAttribute(android.R.attr.windowBackground, value, true)
            if (value.type < TypedValue.TYPE_FIRST_COLOR_INT || TypedValue.TYPE_LAST_COLOR_INT < value.type
                || value.data != Color.TRANSPARENT
            )
                return true
        }

        return false
    }

    @CallSuper
    open fun setAppBarExpanded(visible: Boolean?, animate: Boolean) {
        when (visible) {
            true -> appBarLayout?.setExpanded(animate, true)
            false -> appBarLayout?.setExpanded(animate, false)
            null -> appBarLayout?.setExpanded(animate)
        }
    }

    /**
     * When the branding is visible, the title is set to INVISIBLE so it keeps its space. With any
     * other branding visibility, the title is shown. The collapsing toolbar's own title is enabled
     * only while the branding is VISIBLE.
     */
    fun setBrandingVisibility(visible: Int) {
        brandingView?.visibility = visible
        titleView?.visibility = if (visible != View.VISIBLE) View.VISIBLE else View.INVISIBLE

        collapsingToolbarLayout?.isTitleEnabled = visible == View.VISIBLE
    }

    /**
     * The app bar is marked selected only when selected is true and the bar is fully collapsed at
     * the same time. updateUiState passes isMainScreenShown() here.
     */
    open fun setLiftOnScrollSelected(selected: Boolean) {
        appBarLayout?.isSelected = selected && isAppBarCollapsed
    }

    /** Whether this activity has a bar (app bar, else toolbar) that casts a shadow over its content. */
    open val hasToolbarShadow: Boolean
        get() = (appBarLayout ?: toolbar) != null

    /** Whether the current screen casts the bar's shadow with its own elevated view instead of the bar. */
    open val toolbarShadowDelegated: Boolean
        get() = currentScreen?.getElevatedView() != null

    /** Raises the bar (app bar, else toolbar) to the toolbar elevation, or lays it flat. */
    open fun setToolbarElevation(elevated: Boolean) {
        (appBarLayout ?: toolbar)?.elevation = if (elevated) toolbarElevation else 0f
    }

    /** Gives the bar back its resting elevation, unless the current screen casts the shadow instead. */
    fun resetToolbarElevation() {
        if (hasToolbarShadow && !toolbarShadowDelegated)
            setToolbarElevation(true)
    }

    /**
     * isTablet and isLargeTablet are read from resource booleans in onCreate. isTablet decides
     * whether a phone may be locked to portrait and whether isTwoPane can be true.
     */
    var isTablet = false
    var isLargeTablet = false

    /**
     * updateOrientation sets this. On phones with force_portrait_on_phone it stays PORTRAIT no
     * matter how the device is turned.
     */
    var orientation = Configuration.ORIENTATION_UNDEFINED

    /**
     * orientation is still UNDEFINED when this field is initialized, so the flow starts as false
     * until onCreate calls updateOrientation.
     */
    protected val _orientationFlow = MutableStateFlow(orientation == Configuration.ORIENTATION_PORTRAIT)
    val orientationFlow = _orientationFlow.asStateFlow()

    /**
     * The flow emits true only for PORTRAIT. LANDSCAPE and UNDEFINED both emit false.
     */
    fun updateOrientation(value: Int) {
        orientation = value

        _orientationFlow.update { value == Configuration.ORIENTATION_PORTRAIT }
    }

    val isLandscape get() = orientation == Configuration.ORIENTATION_LANDSCAPE

    /** A tablet held in landscape: wide enough to lay screens out in two panes. */
    val isTwoPane: Boolean get() = isTablet && isLandscape

    /**
     * This is true once the decor view has a nonzero width and height. Before the first measure
     * both are 0, and a missing window also gives false.
     */
    val isWindowMeasured: Boolean
        get() = window?.decorView?.let { it.width > 0 && it.height > 0 } == true

    /** Whether the window's views have been through a layout pass. */
    val isWindowLaidOut: Boolean
        get() = window?.decorView?.isLaidOut == true

    /**
     * These are the hooks that dispatchTouchEvent uses for a focused EditText.
     * shouldHandleFocusTouch decides whether a tap outside the field hides the keyboard at all.
     * shouldClearFocus decides whether the field also loses focus.
     */
    open fun shouldClearFocus(editText: EditText) = false
    open fun shouldHandleFocusTouch(editText: EditText) = true

    /**
     * Subclasses return the height taken off the top of the decor view. getCenterPoint uses it to
     * move the vertical center down.
     */
    @Dimension
    open fun getTopInset(): Int = 0

    /**
     * Example: with a 1080×1920 decor view and a top inset of 120, the result is (540, 900),
     * because (1920 − 120) / 2 = 900.
     */
    fun getCenterPoint(): Point {
        return Point(window.decorView.width / 2, (window.decorView.height - getTopInset()) / 2)
    }

    var coordinatorLayout: CoordinatorLayout? = null

    var collapsingToolbarLayout: CollapsingToolbarLayout? = null

    /**
     * This holds the toolbarScrimTop height taken from the layout in onCreate. updateScrimHeight
     * adds an offset to this base instead of compounding earlier changes.
     */
    var scrimHeight = 0

    /**
     * The app bar reports negative offsets as it scrolls up. Example: with totalScrollRange 168,
     * an offset of −168 means collapsed, and −100 does not. Without an app bar the comparison is
     * against null, so the result is false.
     */
    val isAppBarCollapsed get() = -verticalOffset == appBarLayout?.totalScrollRange

    open val isLiftOnScroll get() = appBarLayout?.isLiftOnScroll == true

    @JvmField
    var appBarLayout: AppBarLayout? = null

    @JvmField
    var toolbar: Toolbar? = null

    /**
     * The last offset passed to onOffsetChanged. It is 0 while the app bar is fully expanded.
     */
    var verticalOffset = 0

    var titleView: TextView? = null

    /**
     * This is the branding visibility that setMainProgressVisibility returns to once the progress
     * hides. While it is GONE, showing the progress also makes the branding visible.
     */
    @set:JvmName("setBrandingVisibilityValue")
    var brandingVisibility = View.GONE

    @JvmField
    var brandingView: View? = null

    /**
     * This holds the back stack size seen at the previous change. onBackStackChanged compares
     * against it to tell a pop from a push.
     */
    var backStackCount = 0

    /**
     * Created on the first getDelegate call and then reused, so every later call returns the same
     * wrapper.
     */
    var contextWrappingDelegate: BaseContextWrappingDelegate? = null

    private var mainScreen: ScreenFragment? = null

    open val currentScreen: ScreenFragment? get() = mainScreen

    /**
     * The lookup uses the fragment tag that show() assigns, which is the screen's name. The
     * removal is deferred through doWhenRunning when the activity is not resumed, and it is
     * committed allowing state loss.
     */
    fun removeScreen(screen: Screen) {
        doWhenRunning {
            supportFragmentManager.findFragmentByTag(screen.name)?.let {
                supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
            }
        }
    }

    /**
     * Like removeScreen, but for a fragment instance already in hand, so no tag lookup is needed.
     */
    fun removeFragment(fragment: ScreenFragment) {
        doWhenRunning {
            supportFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
        }
    }

    /** Goes back to the screen under the top one of the back stack. */
    fun popScreen() {
        doWhenRunning {
            supportFragmentManager.popBackStack()
        }
    }

    /**
     * This is true when there is no current screen, or when the current screen's canNavigateBack()
     * is true. Only an explicit false makes it false.
     */
    open fun isMainScreenShown() = currentScreen?.canNavigateBack() != false

    var isCreated = false

    /**
     * This is set from isChangingConfigurations in onPause, onStop and onSaveInstanceState, and
     * forced true before a locale recreate. onStart clears it, and the value is saved under
     * FROM_CONFIGURATION_CHANGE.
     */
    var fromConfigurationChange = false

    var configChanged = false

    /**
     * This is set true in onCreate, onStart, onResume and whenever the window gains focus, and
     * false in onPause, onStop and onDestroy. doWhenRunning runs actions immediately only while it
     * is true.
     */
    @get:JvmName("isActivityResumed")
    var isResumed = false

    /** Started and not yet stopped: a screen in the background is not changed. */
    val isRunning: Boolean get() = lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED)

    /** The activity's lifecycle state as a number: 0 = destroyed, then initialized, created, started, resumed. */
    fun stateCode(): Int = lifecycle.currentState.ordinal

    /**
     * This is restored from LAST_ACTIVITY_RECREATE_TIME, which holds the moment the previous
     * instance saved its state. The locale handler compares against it to allow at most one
     * recreate per 10 seconds. ForceRecreateEvent resets it to 0.
     */
    var lastRecreateTime = 0L

    /**
     * A saved or intent "item" long below 0 leaves this null. In that case onCreate tries to read
     * "item" as a string into itemName instead.
     */
    var itemId: Long? = null

    var itemName: String? = null

    @JvmField
    var text: String? = null

    /**
     * This hook runs after the views, the extras and (on restore) the current screen are set up.
     * It gets the same bundle as onCreate, which is null on a first launch.
     */
    open fun onCreateFromBundle(savedInstanceState: Bundle?) = Unit

    open fun isBackAllowed() = true

    /**
     * There is at most one progress dialog at a time. The showProgress methods reuse it when its
     * determinate mode matches, and otherwise replace it. dismissProgressDialog nulls it.
     */
    var progressDialog: Dialog? = null

    /**
     * This starts as this instance's hash code. It is replaced in onCreate by ORIGINAL_HASH_CODE
     * from the saved state, so it keeps the first instance's value across recreations.
     */
    var originalHashCode: Int = hashCode()

    /**
     * Read from "index" in the saved state or the intent, with −1 meaning none. Only values above
     * −1 are saved again.
     */
    var itemIndex = -1

    @set:JvmName("setMainProgressVisibilityValue")
    var mainProgressVisibility: Int = View.GONE

    /**
     * This is a concurrent set, so listeners can be added or removed while forEachListener is
     * iterating without a ConcurrentModificationException. The set is cleared in onDestroy after
     * each listener's onDestroy has run.
     */
    val listeners = Collections.newSetFromMap(ConcurrentHashMap<Recycler<*>, Boolean>())

    fun forEachListener(enumeration: Recycler<*>.() -> Unit) {
        for (l in listeners)
            l.enumeration()
    }

    /**
     * This hook runs inside onCreate after the window features and flags are requested but before
     * setContentView. Any throw from it is logged and does not stop creation.
     */
    open fun onPreCreate(savedInstanceState: Bundle?) = Unit

    /** Sets the window's system bar flags before the layout is inflated; from Android Q on, the system bar background and translucent bar flags are cleared. */
    open fun applyWindowFlags() {
        if (isAtLeastQ(this))
            window.clearFlags(
                WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS or
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION or
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            )
    }

    /** Whether the navigation drawer may be opened on this activity (a [DrawerActivity] locks it closed otherwise). */
    open fun isDrawerEnabled(): Boolean = true

    /**
     * The locale provider may substitute its own context for the configuration context. When it
     * returns null, the platform's context is kept.
     */
    final override fun createConfigurationContext(overrideConfiguration: Configuration): Context {
        var newContext: Context = super.createConfigurationContext(overrideConfiguration)

        Config.localeProvider?.overrideContext(newContext)?.also {
            newContext = it
        }

        return newContext
    }

    /**
     * The first call wraps the platform delegate, and each later call returns the same wrapper.
     * This keeps the delegate stable for the activity's whole life.
     */
    final override fun getDelegate(): AppCompatDelegate {
        var delegate = contextWrappingDelegate

        if (delegate == null) {
            delegate = BaseContextWrappingDelegate(super.getDelegate())
            contextWrappingDelegate = delegate
        }

        return delegate
    }

    /**
     * The current screen is rediscovered from the fragment manager with findFragment, keeping the
     * first ScreenFragment it yields. The UI state is refreshed only when one is found.
     */
    fun resetCurrentMainScreen() {
        mainScreen = null

        mainScreen = supportFragmentManager.findFragment { it is ScreenFragment }

        if (mainScreen != null)
            updateUiState()
    }

    /**
     * Any failure during key dispatch is logged, and the event is reported as unhandled (false).
     * Coroutine cancellation is still rethrown.
     */
    final override fun dispatchKeyEvent(event: KeyEvent) = try {
        super.dispatchKeyEvent(event)
    } catch (ignored: CancellationException) {
        throw ignored
    } catch (t: Throwable) {
        log(Log.ERROR, t)

        false
    }

    /**
     * First, a tap released outside a focused EditText hides the keyboard and may clear focus.
     * Then the event is dispatched as usual. Failures in either part are logged and do not escape.
     */
    final override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        try {
            currentFocus?.let { focused ->
                if (focused is EditText && shouldHandleFocusTouch(focused)) {
                    val coordinates = IntArray(2)
                    focused.getLocationOnScreen(coordinates)

                    // rawX/rawY are converted to the field's parent coordinates. Example: a field
                    // at screen x 100 with left 20, tapped at raw x 150, gives x = 150 + 20 − 100
                    // = 70, which lies inside [20, right).
                    val x = ev.rawX + focused.left - coordinates[0]
                    val y = ev.rawY + focused.top - coordinates[1]

                    // Only ACTION_UP is checked, so a drag that ends inside the field keeps the
                    // keyboard open.
                    if (ev.action == MotionEvent.ACTION_UP &&
                        (x < focused.left || x >= focused.right || y < focused.top || y > focused.bottom)
                    ) {
                        focused.hideKeyboard(null)

                        if (shouldClearFocus(focused))
                            focused.clearFocus()
                    }
                }
            }
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            log(Log.ERROR, t)
        }

        return try {
            // While uiBlocked is set, the event is reported as consumed without reaching any view.
            // A throw during dispatch is also reported as consumed.
            uiBlocked || super.dispatchTouchEvent(ev)
        } catch (ignored: CancellationException) {
            throw ignored
        } catch (t: Throwable) {
            log(Log.ERROR, t)

            true
        }
    }

    /**
     * Dialogs are tagged "DIALOG_" plus the screen name, and closeDialog matches on the same tag.
     * Without the back stack, a dialog whose tag is already present is not shown again. With the
     * back stack, it is always shown and the tag names the entry.
     */
    fun showDialogFragment(dialog: DialogScreenFragment, addToBackStack: Boolean) {
        val screenName = dialog.screenName
        val tag = "DIALOG_$screenName"

        if (addToBackStack || supportFragmentManager.findFragmentByTag(tag) == null) {
            doWhenRunning {
                val transaction = supportFragmentManager.beginTransaction()

                if (addToBackStack)
                    transaction.addToBackStack(tag)

                dialog.show(transaction, tag)
            }
        }
    }

    /**
     * The builder's fragment is always shown without a back stack entry, so a second dialog with
     * the same screen name is skipped.
     */
    fun showDialog(dialog: DialogBuilder) {
        showDialogFragment(dialog.create(), false)
    }

    /** Shows [dialog] as [showDialogFragment] does; with [cancelable] false it can't be cancelled by back or outside taps. */
    fun showDialogFragment(dialog: DialogScreenFragment, addToBackStack: Boolean = false, cancelable: Boolean) {
        dialog.isCancelable = cancelable
        showDialogFragment(dialog, addToBackStack)
    }

    /** [showDialogFragment] under the name most callers use. */
    fun showDialog(dialog: DialogScreenFragment, addToBackStack: Boolean) = showDialogFragment(dialog, addToBackStack)

    /**
     * Dismisses the dialog [showDialogFragment] shows for [screenName], or every dialog screen shown for null;
     * with [allowStateLoss] also after the activity's state was saved.
     */
    fun closeDialog(screenName: String?, allowStateLoss: Boolean) {
        supportFragmentManager.fragments
            .filterIsInstance<DialogScreenFragment>()
            .filter { screenName == null || it.tag == "DIALOG_$screenName" }
            .forEach { if (allowStateLoss) it.dismissAllowingStateLoss() else it.dismiss() }
    }

    /**
     * The launch intent is looked up on the default dispatcher and turned into a restart task.
     * Then the process exits with code 0. If the package has no launch intent, or the lookup
     * fails, nothing happens and the process keeps running.
     */
    fun restartApp() {
        launchOnMain(lifecycleScope) {
            val context: Context = applicationContext
            withContextCatching(defaultDispatcher) {
                packageManager.getLaunchIntentForPackage(packageName)?.let { Intent.makeRestartActivityTask(it.component) }
            }?.let {
                context.startActivity(it)
                exitProcess(0)
            }
        }
    }

    /**
     * actionBarSize is resolved to a dimension resource in the current theme. The result is stored
     * in the shared companion field. If the attribute does not resolve, the previous value stays.
     */
    fun updateActionBarSize() {
        val value = TypedValue()
        val resId = if (theme.resolveAttribute(androidx.appcompat.R.attr.actionBarSize, value, true)) value.resourceId else null

        if (resId != null)
            actionBarHeight = resources.getDimensionPixelSize(resId)
    }

    @SuppressLint("InlinedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        applyActivityDefaults(this)

        isTablet = resources.getBoolean(R.bool.is_tablet)
        isLargeTablet = resources.getBoolean(R.bool.is_large_tablet)

        // Phones with force_portrait_on_phone are locked to user portrait. Tablets are never
        // locked here.
        if (!isTablet && resources.getBoolean(R.bool.force_portrait_on_phone))
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT

        // The provider's locale is written into the resources configuration before super.onCreate,
        // so views inflated later use it.
        Config.localeProvider?.locale?.let { locale ->
            val conf = resources.configuration

            conf.setLocale(locale)
        }

        super.onCreate(savedInstanceState)

        // On a locked phone, PORTRAIT is reported even if the configuration still says landscape
        // during creation.
        updateOrientation(
            when {
                isTablet || !resources.getBoolean(R.bool.force_portrait_on_phone) -> resources.configuration.orientation
                else -> Configuration.ORIENTATION_PORTRAIT
            }
        )

        // The starting back stack size is recorded so that the first onBackStackChanged compares
        // against it.
        backStackCount = supportFragmentManager.backStackEntryCount

        setupActivity(this, null)

        // supportRequestWindowFeature must run before content is set. Any failure here, including
        // from onPreCreate, is logged so the layout still gets inflated.
        try {
            supportRequestWindowFeature(Window.FEATURE_ACTIVITY_TRANSITIONS)
            supportRequestWindowFeature(Window.FEATURE_CONTENT_TRANSITIONS)

            applyWindowFlags()

            onPreCreate(savedInstanceState)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            log(Log.ERROR, t)
        }

        refreshConfiguration(this)

        // The saved state becomes the intent's extras. Because onSaveInstanceState copies the
        // extras in first, a recreated activity sees both the original launch extras and its saved
        // values.
        if (savedInstanceState != null)
            intent.replaceExtras(savedInstanceState)

        try {
            setContentView(layoutRes)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t

            // The report names the layout resource when it is nonzero, so inflation errors can be
            // told apart per activity.
            val rn = if (layoutRes != 0) "Error inflating layout ${resources.getResourceName(layoutRes)}" else "Layout 0"
            report(Exception("$rn for activity ${javaClass.simpleName}", t))

            if (fallbackLayoutRes == 0)
                throw t

            setContentView(fallbackLayoutRes)
        }

        supportFragmentManager.addOnBackStackChangedListener(this)

        coordinatorLayout = findViewById<View>(R.id.coordinatorLayout) as? CoordinatorLayout
        collapsingToolbarLayout = findViewById<View>(R.id.collapsingToolbarLayout) as? CollapsingToolbarLayout
        // The app bar gets this activity as its offset listener, which feeds verticalOffset and
        // isAppBarCollapsed.
        appBarLayout = (findViewById<View>(R.id.appBarLayout) as? AppBarLayout)?.apply {
            addOnOffsetChangedListener(this@ToolbarActivity)
        }

        // The UI state is refreshed before the toolbar is set up, so the lift-on-scroll state
        // reflects the app bar found above.
        updateUiState()

        // The toolbar found by id becomes the support action bar. From then on, Up presses reach
        // onSupportNavigateUp.
        toolbar = (findViewById<View>(R.id.toolbar) as? Toolbar)?.also { toolbar ->
            setSupportActionBar(toolbar)

            supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(showsHomeAsUp())
                setHomeButtonEnabled(true)

                // A nonzero toolbar layout is set as the action bar's custom view and turned on.
                // hasCustomTitle then hides the regular title.
                getToolbarLayoutId().takeIf { it != 0 }?.let { layoutId ->
                    setCustomView(layoutId)
                    setDisplayShowCustomEnabled(true)
                }
                if (hasCustomTitle())
                    setDisplayShowTitleEnabled(false)

                setHomeAsUpIndicator(drawable(R.drawable.ic_arrow_back_24dp, this@ToolbarActivity).styledWithColor(iconTint))
            }

            // The toolbar's title view is taken from a private field by reflection and made a
            // single-line marquee that scrolls without limit. If the field is missing, a warning
            // is logged and titleView stays null.
            try {
                val toolbarClass = Toolbar::class.java
                val mTitleTextViewField = toolbarClass.getDeclaredField("mTitleTextView")
                mTitleTextViewField.isAccessible = true

                (mTitleTextViewField.get(toolbar) as? TextView)?.apply {
                    ellipsize = TextUtils.TruncateAt.MARQUEE
                    isFocusable = true
                    isFocusableInTouchMode = true
                    requestFocus()
                    setLines(1)
                    maxLines = 1
                    // The marquee only scrolls while the view is selected, which is why isSelected
                    // is set along with focus.
                    isSelected = true
                    marqueeRepeatLimit = -1
                    ViewStyler.title(this)

                    titleColor.takeIf { it != 0 }?.let { setTextColor(it) }

                    titleView = this
                }
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                log(Log.WARN, e)
            }
        }
        // The shared action bar height is updated once the theme and toolbar are in place.
        updateActionBarSize()

        // The scrim's layout height becomes the base in scrimHeight. onApplyWindowInsets then
        // passes insets to InsetsHeightApplier for that view.
        collapsingToolbarLayout?.findViewById<View>(R.id.toolbarScrimTop)?.let { scrimTop ->
            val height = scrimTop.layoutParams.height
            scrimHeight = height

            onApplyWindowInsets(InsetsHeightApplier(height), scrimTop)
        }

        brandingView = findViewById(R.id.branding)

        // Saved state wins over the intent. Because saved state also becomes the extras above,
        // both sources carry the same keys after a restore.
        itemIndex = savedInstanceState?.getInt("index", -1) ?: intent.getIntExtra("index", -1)

        // A ClassCastException is logged at debug level and otherwise ignored. Any other throw is
        // rethrown.
        try {
            itemId = savedInstanceState?.getLong("item", -1L) ?: intent.getLongExtra("item", -1L)

            if (itemId!! < 0)
                itemId = null
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            if (t !is ClassCastException) throw t

            log(Log.DEBUG, t)
        }

        if (itemId == null)
            itemName = savedInstanceState?.getString("item") ?: intent.getStringExtra("item")

        text = savedInstanceState?.getString("text") ?: intent.getStringExtra("text")

        // If the saved state has no LAST_ACTIVITY_RECREATE_TIME key, getLong returns 0. That means
        // a locale change may recreate the activity immediately.
        lastRecreateTime = savedInstanceState?.getLong("LAST_ACTIVITY_RECREATE_TIME") ?: lastRecreateTime

        originalHashCode = savedInstanceState?.getInt("ORIGINAL_HASH_CODE") ?: originalHashCode

        // Only after a restore can fragments already exist, so the current screen is looked up
        // then. On a first launch it stays null until the back stack changes.
        if (savedInstanceState != null)
            resetCurrentMainScreen()

        onCreateFromBundle(savedInstanceState)

        // The light status bar flag, meaning dark icons, is set exactly when isWindowTranslucent()
        // is true, and cleared otherwise. The flag exists only from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            window.decorView.apply {
                systemUiVisibility = if (isWindowTranslucent()) systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                else systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }

        // A liftOnScrollView in the layout gets one shared LiftOnScrollListener on its view tree
        // observer, plus an attach listener. It is called once right away so the initial scroll
        // state is applied.
        findViewById<View>(R.id.liftOnScrollView)?.let { liftOnScrollView ->
            if (liftOnScrollListener == null)
                liftOnScrollListener = LiftOnScrollListener(this, liftOnScrollView)

            liftOnScrollView.addOnAttachStateChangeListener(LiftOnScrollAttachListener(this))

            liftOnScrollView.viewTreeObserver.addOnScrollChangedListener(liftOnScrollListener!!)
            liftOnScrollListener?.onScrollChanged()
        }

        isResumed = true
    }

    /**
     * The configuration is changed in a fixed order: the locale is reapplied and the configuration
     * refreshed before super. Orientation, UI state and action bar size come after super.
     * Registered listeners are told last.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        configChanged = true

        // The night-mode bits are captured before the refresh, so a day/night switch can be
        // detected against newConfig below.
        val uiMode = resources.configuration.uiMode

        Config.localeProvider?.applyLocale(this)

        refreshConfiguration(this)

        super.onConfigurationChanged(newConfig)
        updateOrientation(if (isTablet || !resources.getBoolean(R.bool.force_portrait_on_phone)) newConfig.orientation else Configuration.ORIENTATION_PORTRAIT)

        updateUiState()
        updateActionBarSize()

        // Only when the app follows the system night mode does a uiMode change schedule
        // onConfigChangedDelayed. That call is posted after the current change finishes, with a 0
        // delay.
        if (newConfig.uiMode != uiMode && AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            runDelayed(0L) { onConfigChangedDelayed() }

        forEachListener { onConfigurationChanged(newConfig) }
    }

    /**
     * The screen size is computed for the activity's own landscape or portrait state rather than
     * the raw configuration. A locked phone therefore always asks for portrait.
     */
    val screenSize: Point get() {
        val newConfig = resources.configuration
        return newConfig.screenSize(
            false,
            if (isLandscape) Configuration.ORIENTATION_LANDSCAPE else Configuration.ORIENTATION_PORTRAIT
        )
    }

    /**
     * This hook runs once per system day/night switch, after onConfigurationChanged has returned.
     */
    open fun onConfigChangedDelayed() = Unit

    /**
     * Returns whether the press was used: by the current screen, or by the system back press.
     */
    @CallSuper
    open fun handleBackPress(): Boolean {
        // The current screen gets the first chance to handle the press. Only when it declines does
        // the platform back press run.
        beforeNavigation()

        if (!handleBackOnScreen()) {
            try {
                @Suppress("DEPRECATION")
                super.onBackPressed()
            } catch (t: Throwable) {
                when (t) {
                    is CancellationException -> {
                        throw t
                    }

                    is IllegalStateException -> {
                        log(Log.WARN, t)
                    }

                    else -> {
                        log(Log.ERROR, t)
                    }
                }
                // The press counts as unused only when the platform back press throws.
                // IllegalStateException is logged as a warning, and other errors as errors.
                return false
            }
        }
        return true
    }

    /**
     * This is true only when the current screen returns true. No screen, false, or a caught throw
     * all give false, and IllegalStateException is logged at info level.
     */
    @CallSuper
    open fun handleBackOnScreen() =
        try {
            currentScreen?.handleBackPress() == true
        } catch (t: Throwable) {
            when (t) {
                is CancellationException -> {
                    throw t
                }

                is IllegalStateException -> {
                    log(Log.INFO, t)
                    false
                }

                else -> {
                    log(Log.ERROR, t)
                    false
                }
            }
        }

    /**
     * Up is treated as Back. False is always returned, so the framework does no further Up
     * navigation of its own.
     */
    final override fun onSupportNavigateUp(): Boolean {
        if (!uiBlocked)
            handleBackPress()

        return false
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() {
        if (!uiBlocked)
            handleBackPress()
    }

    /**
     * Intents with an action, or whose component is not in this package (including a null
     * component), are resolved on the default dispatcher before launching. An action-less intent
     * aimed at this package skips the lookup.
     */
    fun checkActivityExistsOrExecuteFallback(intent: Intent, onActivityExists: (Intent) -> Unit) {
        beforeNavigation()

        if (intent.action != null || intent.component?.packageName != packageName)
            lifecycleScope.launch(defaultDispatcher) {
                val pm = packageManager

                // The lookup runs off the main thread, and the launch goes back to the main
                // dispatcher.
                if (intent.resolveActivity(pm) != null) {
                    withContext(mainDispatcher) {
                        checkActivityExistsFirst(this@ToolbarActivity, intent, onActivityExists)
                    }
                } else {
                    // When nothing handles a web search intent, its QUERY extra is retried as a
                    // VIEW intent on a search page URL. The activity returns early if that URL
                    // resolves.
                    if (intent.extras != null && TextUtils.equals(intent.action, Intent.ACTION_WEB_SEARCH)) {
                        val query = intent.extras!!.getString(SearchManager.QUERY, null)

                        if (query != null && Intent(Intent.ACTION_VIEW, webUri("https://www.google.com/search?q=$query")).resolveActivity(pm) != null) {
                            withContext(mainDispatcher) {
                                executeIfActivityExists(onActivityExists, Intent(Intent.ACTION_VIEW, webUri("https://www.google.com/search?q=$query")))
                            }

                            return@launch
                        }
                    }

                    // With no handler and no search fallback, the user sees the
                    // unsupported-operation toast and an ActivityNotFoundException carrying the
                    // intent is reported.
                    withContext(mainDispatcher) {
                        showUnsupportedOperationToast(this@ToolbarActivity)
                    }

                    report(ActivityNotFoundException(intent.toString()))
                }
            }
        else
            checkActivityExistsSecond(this, intent, onActivityExists)
    }

    /**
     * The launch action runs here. Any throw apart from cancellation is logged and turned into the
     * unsupported-operation toast instead of crashing.
     */
    internal fun executeIfActivityExists(activityExistsAction: (Intent) -> Unit, intent: Intent) {
        val activityExistsButNoExceptions = try {
            activityExistsAction(intent)
            true
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            log(Log.ERROR, t)
            false
        }

        if (!activityExistsButNoExceptions)
            showUnsupportedOperationToast(this)
    }

    /**
     * Every plain startActivity call is routed through startScreen, and so through the
     * resolve-then-launch path.
     */
    final override fun startActivity(intent: Intent) {
        startScreen(intent, null)
    }

    /**
     * The progress may be hidden first. Then the intent is resolved, and only if it resolves is
     * the real startActivity called, with andDo running right after. If the intent does not
     * resolve, andDo never runs.
     */
    open fun startScreen(intent: Intent, andDo: (() -> Unit)? = null) {
        if (shouldHideProgressOnStart())
            setMainProgressVisibility(View.GONE)

        checkActivityExistsOrExecuteFallback(intent) {
            super.startActivity(it)
            andDo?.invoke()
        }
    }

    /**
     * This follows the same resolve-then-launch path as startScreen, keeping the request code and
     * options.
     */
    @SuppressLint("RestrictedApi")
    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        if (shouldHideProgressOnStart())
            setMainProgressVisibility(View.GONE)

        checkActivityExistsOrExecuteFallback(intent) {
            super.startActivityForResult(it, requestCode, options)
        }
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        if (shouldHideProgressOnStart())
            setMainProgressVisibility(View.GONE)

        checkActivityExistsOrExecuteFallback(intent) {
            super.startActivityForResult(it, requestCode)
        }
    }

    /**
     * When this returns true, the main progress is hidden before each start path resolves its
     * intent.
     */
    open fun shouldHideProgressOnStart() = false

    override fun startActivityFromFragment(fragment: Fragment, intent: Intent, requestCode: Int, options: Bundle?) {
        if (shouldHideProgressOnStart())
            setMainProgressVisibility(View.GONE)

        checkActivityExistsOrExecuteFallback(intent) {
            super.startActivityFromFragment(fragment, it, requestCode, options)
        }
    }

    override fun startActivityFromChild(child: Activity, intent: Intent, requestCode: Int, options: Bundle?) {
        if (shouldHideProgressOnStart())
            setMainProgressVisibility(View.GONE)

        checkActivityExistsOrExecuteFallback(intent) {
            super.startActivityFromChild(child, it, requestCode, options)
        }
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The menu is inflated before super, so the framework's result includes these items.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (menuRes != 0 && canShowMenu())
            menuInflater.inflate(menuRes, menu)

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The icons are tinted on every prepare, so items added later also get iconTint.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.tintIcons(iconTint)

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onStart() {
        super.onStart()

        fromConfigurationChange = false
        isResumed = true
    }

    /**
     * The locale and configuration are refreshed before super.onRestart, so the restarted activity
     * sees a locale that changed while it was stopped.
     */
    final override fun onRestart() {
        Config.localeProvider?.refreshLocale(this)

        refreshConfiguration(this)

        super.onRestart()
    }

    /**
     * After resume, the one kept pending action runs, and then both the weak reference and the
     * strong holder are dropped. If the weak reference has already been cleared, nothing runs.
     */
    override fun onResume() {
        super.onResume()

        isResumed = true

        pendingAction?.get()?.invoke(this)
        pendingAction?.clear()
        pendingAction = null
        pendingActionHolder = null
    }

    /**
     * This is a weak handle to the deferred action. pendingActionHolder keeps the same lambda
     * strongly reachable until onResume runs it.
     */
    var pendingAction: WeakReference<ToolbarActivity.() -> Unit>? = null

    private var pendingActionHolder: (ToolbarActivity.() -> Unit)? = null

    /**
     * While resumed, the action runs at once and any stale pending one is discarded. Otherwise the
     * action waits for the next onResume. The action itself may be lost if the activity is
     * destroyed without resuming.
     */
    fun doWhenRunning(execute: ToolbarActivity.() -> Unit) {
        if (isResumed) {
            pendingAction?.clear()
            pendingAction = null
            execute()
        } else {
            // Only the latest pending action is kept; a second call while not resumed replaces the
            // first. The action is held until onResume runs it.
            val action: ToolbarActivity.() -> Unit = { execute() }
            pendingActionHolder = action
            pendingAction = WeakReference(action)
        }
    }

    /**
     * All intent extras are copied first, then index, item, text, the save time and the
     * configuration-change flag. The platform's view and fragment state is written after those.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        fromConfigurationChange = fromConfigurationChange || isChangingConfigurations

        intent.extras?.let {
            outState.putAll(it)
        }

        if (itemIndex > -1)
            outState.putInt("index", itemIndex)

        // Only one of the two forms is saved under "item": the id as a long when present, else the
        // name as a string.
        itemId?.let {
            outState.putLong("item", it)
        } ?: itemName?.let {
            outState.putString("item", it)
        }

        text?.let {
            outState.putString("text", it)
        }

        // The save time is what the next instance reads as lastRecreateTime, which limits locale
        // recreates to one per 10 seconds.
        outState.putLong("LAST_ACTIVITY_RECREATE_TIME", System.currentTimeMillis())

        outState.putBoolean("FROM_CONFIGURATION_CHANGE", fromConfigurationChange)

        // The presence of the key is checked before super, on what came in through the copied
        // extras. A recreated instance therefore keeps the first instance's hash code; for
        // example, instance B restored from A still saves A's code.
        val containsOriginalHashCodeInState = outState.containsKey("ORIGINAL_HASH_CODE")

        super.onSaveInstanceState(outState) // Get all data from views, fragments, etc. managed by the system which need to be restored later

        if (!containsOriginalHashCodeInState)
            outState.putInt("ORIGINAL_HASH_CODE", hashCode())
    }

    /**
     * isResumed is cleared first, so fragment changes requested during pause are deferred to the
     * next onResume. Listeners are told before super.onPause.
     */
    override fun onPause() {
        isResumed = false
        fromConfigurationChange = isChangingConfigurations

        // Only the application context's configuration is refreshed here, so it does not keep this
        // activity's.
        applicationContext?.let { refreshConfiguration(it) }
        forEachListener { onPause() }

        super.onPause()
    }

    override fun onStop() {
        isResumed = false
        fromConfigurationChange = isChangingConfigurations

        super.onStop()
    }

    /**
     * The back stack listener is removed, and the progress dialog and listeners are released
     * before super.onDestroy. The listener set is emptied after each listener has been told.
     */
    override fun onDestroy() {
        supportFragmentManager.removeOnBackStackChangedListener(this)
        isResumed = false

        dismissProgressDialog()

        forEachListener { onDestroy() }
        listeners.clear()

        super.onDestroy()
    }

    /**
     * Resetting the timestamp lets the next locale event recreate the activity even within 10
     * seconds of the last one.
     */
    fun onEventMainThread(forceNextRecreate: ForceRecreateEvent) {
        lastRecreateTime = 0L
    }

    open fun onEventMainThread(event: Event) {
        Config.activityListener?.onEvent(event, this)
    }

    /**
     * The new locale is always written into the configuration. Recreation happens only when more
     * than 10,000 ms have passed since lastRecreateTime and the activity is not destroyed.
     * Example: with the last save at 50 000 and now 58 000 it is skipped, while at 61 000 it
     * recreates.
     */
    open fun onEventMainThread(locale: Locale) {
        resources.configuration.setLocale(locale)

        if (System.currentTimeMillis() - lastRecreateTime > 10_000 && !isDestroyed) {
            fromConfigurationChange = true
            ActivityCompat.recreate(this)
        }
    }

    /**
     * This is created in onCreate when the layout has a liftOnScrollView. A listener that already
     * exists is reused rather than replaced.
     */
    var liftOnScrollListener: LiftOnScrollListener? = null

    /**
     * The offset is stored for isAppBarCollapsed and then passed on to the current screen.
     */
    @CallSuper
    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        this.verticalOffset = verticalOffset

        currentScreen?.onOffsetChanged(appBarLayout, verticalOffset)
    }

    open fun setProgressVisibility(visibility: Int) {
        setMainProgressVisibility(visibility)
    }

    /**
     * The change runs through launchOnMain, so callers on any thread end up touching views on the
     * main thread. The value is stored even when the layout has no progressMain view.
     */
    open fun setMainProgressVisibility(visibility: Int) {
        launchOnMain(lifecycleScope) {
            mainProgressVisibility = visibility

            findViewById<View>(R.id.progressMain)?.let { progress ->
                applyVisibility(visibility, progress)

                // Branding follows the progress only while brandingVisibility is GONE. Showing the
                // progress shows the branding, and hiding it returns to GONE.
                if (brandingVisibility == View.GONE && brandingView != null)
                    setBrandingVisibility(if (visibility == View.VISIBLE) View.VISIBLE else brandingVisibility)

                // Hide the other branding images and longer texts while the progress is shown
                (brandingView as? ViewGroup)?.let { group ->
                    for (index in 0 until group.childCount) {
                        val child = group.getChildAt(index)

                        // Images and texts longer than 4 characters are set INVISIBLE while the
                        // progress shows, so the layout does not shift. Short texts and the
                        // progress view itself stay as they are.
                        if (child != progress && (child is ImageView || child is TextView && textString(child).length > 4))
                            child.visibility = if (visibility != View.VISIBLE) View.VISIBLE else View.INVISIBLE
                    }
                }
            }
        }
    }

    /**
     * Each back stack change refreshes the current screen and the menu. It also restores
     * visibility after a pop, records the new size and notifies onToolbarChanged.
     */
    override fun onBackStackChanged() {
        resetCurrentMainScreen()
        invalidateOptionsMenu()

        if (this is Search)
            runDelayed(0L) {
                // Collapse a trailing plain full-width view left in the toolbar
                toolbar?.let { toolbar ->
                    val last = if (toolbar.childCount != 0) toolbar.getChildAt(toolbar.childCount - 1) else null

                    // Only a child whose class is exactly View, not a subclass, and whose width is
                    // match_parent is set to zero width. The check runs in a later main-thread
                    // pass, after the toolbar has relaid out.
                    if (last != null && last.javaClass == View::class.java
                        && last.layoutParams.width == ViewGroup.LayoutParams.MATCH_PARENT
                    ) {
                        last.layoutParams.width = 0
                        last.requestLayout()
                    }
                }
            }

        val count = supportFragmentManager.backStackEntryCount

        // A smaller count means an entry was popped, so the screen now on top is made visible
        // again.
        if (count < backStackCount)
            currentScreen?.view?.visibility = View.VISIBLE

        backStackCount = count

        onToolbarChanged()
    }

    /** Called when the toolbar's content may have changed: after the back stack changed. */
    open fun onToolbarChanged() = Unit

    /** A screen's state that its toolbar shows changed: the menu is prepared again and [onToolbarChanged] runs. */
    fun refreshToolbar() {
        invalidateOptionsMenu()
        onToolbarChanged()
    }

    /** Shows the screen's floating action button; activities that have one override it (this one has none). */
    open fun showFab() = Unit

    /** Whether the toolbar may show its back arrow: there is a toolbar and going back is allowed. */
    open fun canShowBackButton(): Boolean = toolbar != null && isBackAllowed()

    /** Shows or hides the toolbar's back arrow. */
    fun setBackButtonVisible(visible: Boolean) {
        supportActionBar?.setDisplayHomeAsUpEnabled(visible)
    }

    /**
     * The height is always set from the base, so repeated calls do not add up. Example: base 24
     * with offset 48 gives 72.
     */
    fun updateScrimHeight(offset: Int) {
        collapsingToolbarLayout?.findViewById<View>(R.id.toolbarScrimTop)?.let { scrimTop ->
            scrimTop.layoutParams.height = scrimHeight + offset
            scrimTop.requestLayout()
        }
    }

    /**
     * The subtitle is set first, because the toolbar creates its subtitle view only then. That
     * view is then made a single-line marquee through a private field read by reflection.
     */
    fun setSubtitle(subtitle: CharSequence?) {
        toolbar?.let { toolbar ->
            toolbar.subtitle = subtitle

            val mSubtitleTextViewField = Toolbar::class.java.getDeclaredField("mSubtitleTextView")
            mSubtitleTextViewField.isAccessible = true

            (mSubtitleTextViewField.get(toolbar) as? TextView)?.apply {
                ellipsize = TextUtils.TruncateAt.MARQUEE
                setLines(1)
                maxLines = 1
                isSelected = true
                marqueeRepeatLimit = -1
                ViewStyler.title(this)
            }
        }
    }

    /**
     * Gaining window focus counts as resumed and refreshes the lift and scroll state. Losing focus
     * changes nothing here.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus) {
            isResumed = true
            updateUiState()
        }
    }

    /**
     * The app bar selection is updated from isMainScreenShown, then the lift listener and the
     * current screen re-read their scroll positions.
     */
    @CallSuper
    open fun updateUiState() {
        setLiftOnScrollSelected(isMainScreenShown())
        liftOnScrollListener?.onScrollChanged()

        currentScreen?.notifyScrollChanged()
    }

    /**
     * Passing true clears the light status bar flag, and passing false sets it. Nothing changes
     * below API 23 or when isWindowTranslucent() is false.
     */
    fun setLightStatusBarIcons(light: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isWindowTranslucent())
            window.decorView.apply {
                systemUiVisibility = if (light) systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                else systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
    }

    /**
     * The status bar under a screen's contextual action mode: light icons while [actionModeShown] (the action mode
     * bar covers the toolbar), else the window's own icons again (as onCreate set them).
     */
    fun setSystemUiVisibility(actionModeShown: Boolean) = setLightStatusBarIcons(actionModeShown)

    /**
     * Through doWhenRunning, this always replaces the container's content and commits allowing
     * state loss. The anim2 and processOnComplete arguments are not passed on.
     */
    @CallSuper
    open fun showScreen(anim: Transition?, anim2: Boolean, fragment: ScreenFragment, addToBackStack: Boolean, @IdRes replaceContainerId: Int, processOnComplete: Boolean) {
        doWhenRunning {
            show(anim, addToBackStack, fragment, true, replaceContainerId, true)
        }
    }

    /**
     * The fragment transaction that puts [screen] into [containerId]: replacing what the container
     * holds or added over it ([replace]), on the back stack if [addToBackStack], committed allowing
     * state loss if [allowStateLoss].
     */
    open fun show(transition: Transition?, addToBackStack: Boolean, screen: ScreenFragment, replace: Boolean, @IdRes containerId: Int, allowStateLoss: Boolean) {
        val transaction = supportFragmentManager.beginTransaction().apply {
            // tagged with its screen's name, which removeScreen looks it up by
            if (replace)
                replace(containerId, screen, screen.screen?.name)
            else
                add(containerId, screen, screen.screen?.name)

            if (addToBackStack)
                addToBackStack(null)
        }

        if (allowStateLoss)
            transaction.commitAllowingStateLoss()
        else
            transaction.commit()
    }

    /**
     * The builder creates the fragment here, and it is shown without a back stack entry.
     */
    fun showScreen(
        screen: ScreenBuilder,
        @IdRes replaceContainerId: Int,
        anim: Transition? = null,
        anim2: Boolean = false,
        processOnComplete: Boolean = true
    ) {
        showScreen(anim, anim2, screen.create(), false, replaceContainerId, processOnComplete)
    }

    fun showScreen(
        fragment: ScreenFragment,
        @IdRes replaceContainerId: Int,
        anim: Transition? = null,
        anim2: Boolean = false,
        addToBackStack: Boolean = false,
        processOnComplete: Boolean = true
    ) {
        showScreen(anim, anim2, fragment, addToBackStack, replaceContainerId, processOnComplete)
    }

    /**
     * Shows [fragment] in [containerId], replacing what the container holds, with [transition];
     * [addToBackStack] lets Back return to the previous content.
     */
    fun showFragment(
        fragment: ScreenFragment,
        @IdRes containerId: Int,
        transition: Transition? = null,
        addToBackStack: Boolean = false,
        processOnComplete: Boolean = true
    ) {
        showScreen(transition, false, fragment, addToBackStack, containerId, processOnComplete)
    }

    /** The view with [id] in this activity's layout; activities that keep a view cache answer from it. */
    open fun findCachedViewById(@IdRes id: Int): View? = findViewById(id)

    /**
     * The message is shown in an indeterminate text progress dialog with no progress text.
     */
    fun showProgressMessage(msg: String) {
        showProgressDialogWithText(msg, null, true)
    }

    /**
     * An open dialog is updated in place when its bar's mode matches the request, and a dialog
     * without a bar counts as indeterminate. Null values clear the progress text and the message.
     * A mode mismatch replaces the dialog.
     */
    fun showProgressDialog(msg: Int? = null, currentProgress: Int? = null, isIndeterminate: Boolean = true) {
        progressDialog?.let { dialog ->
            val bar = dialog.findViewById<View>(android.R.id.progress) as? ProgressBar

            if ((bar?.isIndeterminate ?: true) == isIndeterminate) {
                try {
                    if (currentProgress != null)
                        progressDialog!!.setProgressValue(currentProgress)
                    else
                        progressDialog!!.setProgressText(null)

                    if (msg != null)
                        progressDialog!!.setMessageRes(msg)
                    else
                        progressDialog!!.setMessageText(null)

                    progressDialog!!.showSafely()
                } catch (t: Throwable) {
                    if (t is CancellationException) throw t
                    log(Log.ERROR, t)
                }

                return
            }
        }

        // The old dialog's dismiss listener is removed before dismissing, so replacing the dialog
        // does not trigger that callback.
        if (isDialogShowing) {
            progressDialog?.setOnDismissListener(null)
            dismissProgressDialog()
        }

        progressDialog = createProgressDialog(msg, currentProgress, isIndeterminate)
    }

    /**
     * This is the same reuse rule as showProgressDialog, with text values. Null clears the
     * progress text or the message.
     */
    fun showProgressDialogWithText(msg: String?, currentProgress: String?, isIndeterminate: Boolean = true) {
        progressDialog?.let { dialog ->
            val bar = dialog.findViewById<View>(android.R.id.progress) as? ProgressBar

            if ((bar?.isIndeterminate ?: true) == isIndeterminate) {
                try {
                    progressDialog!!.setProgressText(currentProgress)
                    progressDialog!!.setMessageText(msg)
                    progressDialog!!.showSafely()
                } catch (t: Throwable) {
                    if (t is CancellationException) throw t
                    log(Log.ERROR, t)
                }
                return
            }
        }
        // Here the previous dialog is dismissed with its dismiss listener still attached.
        dismissProgressDialog()
        progressDialog = createTextProgressDialog(msg, currentProgress, isIndeterminate)
    }

    /**
     * This returns true only if a dialog was showing. The reference is dropped in every case, so a
     * hidden dialog is not reused later.
     */
    fun dismissProgressDialog(): Boolean {
        val dismissed = if (isDialogShowing) {
            progressDialog?.dismissSafely()
            true
        } else false

        progressDialog = null

        return dismissed
    }

    val isDialogShowing get() = progressDialog?.isShowing == true

    /** Shows or hides the tab bar of a tabbed (pager) activity; other activities have none. */
    fun showTabs(visible: Boolean) {
        (this as? com.dorderio.core.base.Pager)?.tabLayout?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * The message and label resource ids are turned into strings before reaching
     * showSnackbarInternal.
     */
    fun showSnackbarRes(
        messageResId: Int,
        length: Int = Snackbar.LENGTH_LONG,
        @ColorInt tint: Int? = null,
        actionLbl: Int? = null,
        action: (() -> Unit)? = null
    ) = showSnackbarInternal(messageResId.res, length, tint, actionLbl?.res, null, action)

    fun showSnackbarText(
        message: CharSequence,
        length: Int = Snackbar.LENGTH_LONG,
        @ColorInt tint: Int? = null,
        actionLbl: String? = null,
        onAction: ((View) -> Unit)? = null,
        action: (() -> Unit)? = null
    ) = showSnackbarInternal(message, length, tint, actionLbl, onAction, action)

    /**
     * This returns the shown snackbar, or null when there is no anchor view or show() throws. The
     * text color, action, gravity, inset handling and background are all set before it is shown.
     */
    fun showSnackbarInternal(
        message: CharSequence,
        length: Int = Snackbar.LENGTH_LONG,
        @ColorInt backgroundColor: Int? = null,
        actionLbl: String? = null,
        onAction: ((View) -> Unit)? = null,
        onClick: (() -> Unit)? = null
    ): Snackbar? {
        // The coordinator layout is preferred, so the snackbar can take bottom|start gravity.
        // Otherwise the content view is used.
        val container = getSnackbarAnchor() ?: return null

        return Snackbar.make(container, message, length).apply {
            // Black text is used on a light background, or in night mode when no background is
            // given. In all other cases the text is white.
            val textColor = if (backgroundColor != null && isLightColor(backgroundColor)
                || backgroundColor == null && isNightMode(this@ToolbarActivity)
            ) Color.BLACK else Color.WHITE

            setTextColor(textColor)

            if (actionLbl != null) {
                setAction(actionLbl, SnackbarActionClickListener(onClick, 0))
                setActionTextColor(textColor)
            }

            if (container is CoordinatorLayout) {
                val lp = (view.layoutParams as CoordinatorLayout.LayoutParams)
                lp.gravity = Gravity.BOTTOM or Gravity.START
            }

            // Insets are handled only when the window has translucent navigation and the device is
            // at API 29 or lower.
            val windowFlags = getWindow()?.attributes?.flags ?: 0
            val isTranslucentNavigation = windowFlags and WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION != 0 &&
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q

            // Keep the snackbar clear of a translucent navigation bar
            if (isTranslucentNavigation) {
                val coordinates = IntArray(2)
                container.getLocationOnScreen(coordinates)
                val containerBottom = coordinates[1] + container.height
                val parentBottom = (container.parent as? View)?.run {
                    val parentCoordinates = IntArray(2)
                    getLocationOnScreen(parentCoordinates)
                    parentCoordinates[1] + height
                } ?: 0

                // When the container ends above its parent's bottom edge, the navigation bar inset
                // is added to the snackbar's original bottom margin.
                if (containerBottom < parentBottom) {
                    (view.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin?.let { initialMargin ->
                        @Suppress("DEPRECATION")
                        onApplyWindowInsets({ v: View, insets: WindowInsets ->
                            (v.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin =
                                initialMargin + insets.systemWindowInsetBottom
                        }, view)
                    }
                } else {
                    // Otherwise the snackbar is padded so it stays inside the decor view plus the
                    // system insets. Example: containerBottom 1920, decorBottom 1920 and a bottom
                    // inset of 126 give a bottom padding of max(0, 0 + 126) = 126.
                    getWindow()?.decorView?.let { decorView ->
                        val parentCoordinates = IntArray(2)
                        decorView.getLocationOnScreen(parentCoordinates)
                        val parentLeft = parentCoordinates[0]
                        val parentRight = parentLeft + decorView.width
                        val decorBottom = parentCoordinates[1] + decorView.height
                        val paddingTop = view.paddingTop
                        val paddingLeft = view.paddingLeft
                        val paddingRight = view.paddingRight
                        val snackbar = this

                        @Suppress("DEPRECATION")
                        onApplyWindowInsets({ _: View, insets: WindowInsets ->
                            snackbar.view.setPadding(
                                paddingLeft + max(0, parentLeft + insets.systemWindowInsetLeft - coordinates[0]),
                                paddingTop,
                                paddingRight + max(0, coordinates[0] + container.width - parentRight + insets.systemWindowInsetRight),
                                max(0, containerBottom - decorBottom + insets.systemWindowInsetBottom)
                            )
                        }, view)
                    }
                }

                // Insets are requested again so the listener set above runs for this snackbar's
                // view.
                view.requestApplyInsets()
            }

            (view.findViewById<View>(com.google.android.material.R.id.snackbar_action) as? TextView)?.contentDescription = "button.action"
            (view.findViewById<View>(com.google.android.material.R.id.snackbar_text) as? TextView)?.maxLines = 10

            // A custom background replaces the snackbar's default one after the text color has
            // been chosen to match it.
            if (backgroundColor != null)
                view.setBackgroundColor(backgroundColor)

            // The caller can adjust the snackbar view just before it is shown.
            onAction?.invoke(view)

            // The callback is added after show(). On dismissal it unregisters itself, clears
            // snackbarRef only if it still holds this snackbar, and refreshes the UI state in a
            // later pass.
            try {
                show()
                snackbarRef = WeakReference(this)

                addCallback(object : Snackbar.Callback() {
                    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                        transientBottomBar?.removeCallback(this)
                        if (snackbarRef?.get() == transientBottomBar)
                            snackbarRef = null

                        runDelayed(0L) { updateUiState() }
                    }
                })
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                log(Log.ERROR, t)
                return null
            }
        }
    }

    /**
     * This is the coordinator layout when the layout has one, otherwise the content view. A null
     * result means showSnackbarInternal shows nothing.
     */
    open fun getSnackbarAnchor(): View? = coordinatorLayout ?: getContentView()

    /**
     * A marker event. Receiving it resets lastRecreateTime, so the next locale event recreates the
     * activity at once.
     */
    class ForceRecreateEvent

    companion object {
        /**
         * This action bar height is shared across all activities and is rewritten by
         * updateActionBarSize in onCreate and on configuration changes.
         */
        @JvmField
        var actionBarHeight = 0
    }
}
