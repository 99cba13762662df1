/*
 * Gives screens a shared abstract fragment base. It inflates the layout from getLayoutRes, or a
 * fallback layout when that throws, runs onScreenCreated from onActivityCreated, and reports each
 * lifecycle step to Config.fragmentListener. Nested child screens are tracked through childScreen,
 * which is rebuilt on each child back stack change, and back presses, scroll and app bar offset
 * events are passed down to it. setUserVisibleHint decides the effective visibility, attaches or
 * detaches the lift-on-scroll listener and calls onUserVisibilityChanged. Snackbars, the progress
 * dialog, slide animators sized from the display, and notices to registered NestedRecyclers on
 * pause, configuration change and view destruction are handled here too.
 */
package com.dorderio.core.fragment

import android.animation.Animator
import android.animation.AnimatorInflater
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.CallSuper
import androidx.annotation.ColorInt
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.annotation.MenuRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.fragments.ConvertFiles
import com.dorderio.core.R
import com.dorderio.core.activity.ScreenScrollListener
import com.dorderio.core.activity.ConfigurationChangedNotifier
import com.dorderio.core.activity.DestroyNestedRecyclerView
import com.dorderio.core.activity.PauseNestedRecycler
import com.dorderio.core.activity.ShowSnackbarBottomMargin
import com.dorderio.core.activity.ShowSnackbarInsetsLambda
import com.dorderio.core.base.Config
import com.dorderio.core.base.Pager
import com.dorderio.core.base.ScreenTracking
import com.dorderio.core.base.recycler.NestedRecycler
import com.dorderio.core.base.fragmentConfiguration
import com.dorderio.core.base.getBooleanResource
import com.dorderio.core.base.getPrimaryForegroundColor
import com.dorderio.core.base.getScreenSizeDp
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.hideKeyboard
import com.dorderio.core.base.isDarkColor
import com.dorderio.core.base.isDarkMode
import com.dorderio.core.base.isRtl
import com.dorderio.core.base.isTranslucentNavigation
import com.dorderio.core.base.noAnimations
import com.dorderio.core.base.onApplyWindowInsets
import com.dorderio.core.base.refreshResources
import com.dorderio.core.base.runDelayed
import com.dorderio.core.base.setOnApplyWindowInsets
import com.dorderio.core.base.toolbarElevation
import com.dorderio.core.util.isAlive
import com.dorderio.core.util.args
import com.dorderio.core.util.ce
import com.dorderio.core.util.dismissSafely
import com.dorderio.core.util.getLastScreen
import com.dorderio.core.util.isActive
import com.dorderio.core.util.isAlive
import com.dorderio.core.util.isViewAvailable
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.logException
import com.dorderio.core.util.logTag
import com.dorderio.core.util.setProgressHeading
import com.dorderio.core.util.setProgressMessage
import com.dorderio.core.util.setVisibilityWithTint
import com.dorderio.core.util.showProgressDialogRes
import com.dorderio.core.util.showSafely
import com.dorderio.core.util.tintMenu
import com.dorderio.core.util.toolbarActivity
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar
import com.dorderio.core.util.setPaddingBottom
import com.dorderio.core.util.setPaddingLeft
import com.dorderio.core.util.setPaddingRight
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * Base fragment for a screen, with support for nested child screens, snackbars, progress dialogs and lift-on-scroll handling.
 */
abstract class ScreenFragment : Fragment(), FragmentManager.OnBackStackChangedListener, AppBarLayout.OnOffsetChangedListener {
    companion object {
        const val DEFAULT_VALUE = 0
    }

    /**
     * Read from R.bool.is_tablet in onCreate. A tablet ignores forcePortraitOnPhone when
     * orientation is worked out.
     */
    var isTablet = false
    var isLargeTablet = false
    /**
     * Set only by setUserVisibleHint while the view exists. It is true when the screen was made
     * visible and no parent screen is marked invisible.
     */
    var userVisible = false
    /**
     * Records whether the last setUserVisibleHint call changed visibility. When that call came
     * before the view existed, onActivityCreated reads this to replay userVisibleHint = true.
     * onDestroyView resets it.
     */
    var visibilityChanged = false

    /** Alive with its view created; screens narrow it (e.g. to resumed). */
    open val isActive: Boolean
        get() = (this as Fragment).isActive

    /**
     * Whether the screen is kept in portrait orientation on phones.
     */
    var forcePortraitOnPhone = false

    /**
     * Set in initScreen and onConfigurationChanged. It is forced to portrait on phones with
     * forcePortraitOnPhone and read by isLandscape, which picks the size used for displaySize.
     */
    var orientation = Configuration.ORIENTATION_UNDEFINED

    /**
     * Set when inflating getLayoutRes throws and the fallback layout is shown. onActivityCreated
     * then skips onScreenCreated.
     */
    var inflationFailed = false

    /**
     * The dialog made by showProgress. It is reused when its indeterminate mode matches and
     * cleared by dismissProgressDialog, which onDetach calls.
     */
    var progressDialog: Dialog? = null

    /**
     * Weak handle to the last shown snackbar. The dismiss callback clears it only while it still
     * points at the dismissed snackbar, so a newer snackbar's reference survives.
     */
    var snackbarRef: WeakReference<Snackbar>? = null
    /**
     * The last alive child fragment with a true child_is_screen argument. It is recomputed on
     * child back stack changes and after state restore, and replaceChildScreen sets it directly.
     */
    var childScreen: ScreenFragment? = null
        private set

    /**
     * Created lazily by attachScrollListener. It is dropped, together with liftOnScrollView, when
     * that view is gone for good.
     */
    protected var scrollListener: ScreenScrollListener? = null
    /**
     * The view with id liftOnScrollView in the inflated layout, or null when the layout has none.
     */
    protected var liftOnScrollView: View? = null

    /**
     * When null, screenName and nextScreenTag yield null and isTrackable is false.
     */
    abstract val screen: Screen?
    open val screenName: String? get() = screen?.let { ScreenTracking.nameOf(it) }

    /** The view snackbars of this screen attach to: the activity's anchor, else the screen's view. */
    open val snackbarAnchorView: View? get() = toolbarActivity?.getSnackbarAnchor() ?: view

    /**
     * The page argument read in onCreate, or -1 when absent. Any negative value makes pager null.
     */
    protected var page = -1

    val containerId = 8

    /**
     * Counts n up from 0 and returns the first tag "<screen name>_<n>" that has no alive fragment
     * in fm. For example, with Home_0 alive and Home_1 free, it returns Home_1. A tag held by a
     * fragment that is no longer alive is reused. The sequence is unbounded, so the search ends
     * only at a free tag.
     */
    fun nextScreenTag(fm: FragmentManager): String? {
        val baseName = screen?.name ?: return null
        return generateSequence(0) { tag -> tag + 1 }.first { tag ->
            fm.findFragmentByTag("${baseName}_$tag")?.isAlive != true
        }.let { tag -> "${baseName}_$tag" }
    }

    /**
     * Backed by a ConcurrentHashMap, so recyclers can be added or removed while
     * notifyNestedRecyclers iterates without a ConcurrentModificationException. onDestroyView
     * empties it.
     */
    val recyclers: MutableSet<NestedRecycler<*>> = Collections.newSetFromMap(ConcurrentHashMap())

    /**
     * Applies action to each registered recycler, for example PauseNestedRecycler from onPause.
     */
    fun notifyNestedRecyclers(action: NestedRecycler<*>.() -> Unit) {
        for (recycler in recyclers)
            recycler.action()
    }

    /**
     * Called from onCreateView before inflation. Overrides must call super so that orientation and
     * childScreen are ready before the layout is built.
     */
    @CallSuper open fun initScreen(savedInstanceState: Bundle?) {
        Config.fragmentListener?.onFragmentInitScreen(this)

        activity?.refreshResources()

        // A flag already true, from onCreate or a subclass, is kept. Otherwise the activity's
        // resources are asked again.
        if (!forcePortraitOnPhone)
            forcePortraitOnPhone = toolbarActivity?.resources?.getBoolean(R.bool.force_portrait_on_phone) == true

        // Tablets, and phones not forced to portrait, take the activity's orientation or else the
        // fragment configuration's. A phone forced to portrait always gets ORIENTATION_PORTRAIT.
        orientation = if (isTablet || !forcePortraitOnPhone)
            (toolbarActivity?.orientation ?: fragmentConfiguration.orientation)
        else
            Configuration.ORIENTATION_PORTRAIT

        // After recreation the child fragment manager already holds the restored fragments.
        // childScreen is therefore looked up among them instead of waiting for a back stack
        // change.
        if (savedInstanceState != null) {
            childScreen = null
            childScreen = getLastScreen(childFragmentManager) { it.isAlive && it.arguments?.getBoolean("child_is_screen") == true }
        }
    }

    /**
     * Subclasses return the view that gets toolbarElevation when the screen is hidden. When this
     * returns null, the parent screen's view is used instead.
     */
    open fun getElevatedView(): View? = null

    /** The position the screen was opened for (for example an editor page), kept in its arguments; -1 when none. */
    var index: Int
        get() = arguments?.getInt("index", -1) ?: -1
        set(value) = args.putInt("index", value)

    /** The key of the category or section a pager page shows: its "item" argument, which the page reads. */
    var pageKey: String?
        get() = arguments?.getString("item")
        set(value) = args.putString("item", value)

    /** Whether the screen's content view has been made. */
    open fun hasContent(): Boolean = view != null

    /** Goes back to the step under this screen on the back stack it was shown on. */
    fun popFromBackStack() {
        // The isAdded guard is needed because parentFragmentManager throws when the fragment is
        // not associated with a manager.
        if (isAdded) parentFragmentManager.popBackStack()
    }

    @LayoutRes abstract fun getLayoutRes(): Int

    /**
     * Inflated in place of getLayoutRes when that inflation throws.
     */
    @LayoutRes open fun getFallbackLayout() = R.layout.fragment_fallback

    /**
     * Runs once the screen's view exists (skipped when its layout failed to inflate). Screens set
     * themselves up here or in [onCreateView]; list and pager bases do their own setup first and
     * then call [onCreateView].
     */
    open fun onScreenCreated(savedInstanceState: Bundle?) {
        onCreateView(savedInstanceState)
    }

    /** The screen's own setup hook, run from [onScreenCreated] once its view exists. */
    open fun onCreateView(savedInstanceState: Bundle?) {}

    /**
     * Called by setUserVisibleHint only when the effective visibility flips while the view exists.
     */
    open fun onUserVisibilityChanged(userIsVisible: Boolean) { }

    // -2 leaves the options menu untouched
    @MenuRes open fun getMenuRes(): Int = -2

    open fun setProgressVisibility(visibility: Int) {
        setMainProgressVisibility(visibility)
    }

    /**
     * Removes the lift-on-scroll listener from this view's tree. With isGone false (screen hidden,
     * view kept), it first asks the activity to update its UI state and restores elevation on the
     * pager tabs and on the elevated view of this or the parent screen. With isGone true (view
     * destroyed or detached), it also drops liftOnScrollView and scrollListener, so a later attach
     * builds a new listener.
     */
    fun View.updateViewVisibility(isGone: Boolean) {
        if (!isGone) {
            this.toolbarActivity?.updateUiState()

            with (pager) {
                // When this screen has no pager, or setTabsElevation returns false, the request
                // passes to the parent screen's pager.
                if (this == null || !setTabsElevation(true))
                    parentScreen?.pager?.setTabsElevation(true)
            }

            (getElevatedView() ?: parentScreen?.getElevatedView())?.elevation = toolbarElevation
        }

        with (scrollListener) {
            if (this != null) {
                viewTreeObserver.removeOnScrollChangedListener(this)

                if (isGone) {
                    liftOnScrollView = null
                    scrollListener = null
                }
            }
        }
    }

    /**
     * Null when page is negative. Otherwise it is the parent fragment if there is one, else the
     * activity, in each case only if that object is a Pager. A page whose parent is not a Pager
     * gets null even when the activity is one.
     */
    val pager: Pager? get() = if (page < 0) null else if (parentFragment != null) parentFragment as? Pager else activity as? Pager

    /**
     * Resolves the text and action resources and shows the snackbar with no view hook and no
     * action callback.
     */
    fun showSnackbarRes(
        @StringRes res: Int,
        duration: Int = Snackbar.LENGTH_LONG,
        @ColorInt color: Int? = null,
        @StringRes actionRes: Int? = null
    ) =
        showSnackbar(getTextResource(res), duration, color, actionRes?.let { getTextResource(it) }, null, null)

    fun showSnackbarText(
        text: String,
        duration: Int = Snackbar.LENGTH_LONG,
        @ColorInt color: Int? = null,
        action: String? = null
    ) =
        showSnackbar(text, duration, color, action, null, null)

    /**
     * Returns null when there is no anchor view or when showing throws. Otherwise it returns the
     * snackbar, already shown and tracked in snackbarRef.
     */
    fun showSnackbar(
        title: CharSequence,
        duration: Int,
        @ColorInt color: Int?,
        action: String?,
        onView: ((View) -> Unit)?,
        onAction: (() -> Unit)?
    ): Snackbar? {
        val view = snackbarAnchorView ?: return null
        val snackbar = Snackbar.make(view, title, duration)

        // Text is black on a light custom color, and also when there is no color and dark mode is
        // on. In every other case it is white.
        val textColor = if (color?.isDarkColor == false || color == null && isDarkMode) Color.BLACK else Color.WHITE
        snackbar.setTextColor(textColor)

        if (action != null) {
            snackbar.setAction(action) { onAction?.invoke() }
            snackbar.setActionTextColor(textColor)
        }

        // On API 29 and lower with translucent navigation, the snackbar is offset by window insets
        // here. The two cases are told apart by comparing the anchor's bottom on screen with its
        // parent's bottom.
        if (isTranslucentNavigation && Build.VERSION.SDK_INT <= 29) {
            val offsets = IntArray(2)
            view.getLocationOnScreen(offsets)
            val snackbarBottom = offsets[1] + view.height

            val parentBottom = (view.parent as? View)?.let {
                val parentOffsets = IntArray(2)
                it.getLocationOnScreen(parentOffsets)
                it.height + parentOffsets[1]
            } ?: 0

            // The anchor ends above its parent's bottom, for example 1800 against 1920. Only the
            // bottom margin is adjusted from the insets, starting from the margin in the layout
            // params.
            if (snackbarBottom < parentBottom) {
                (snackbar.view.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin?.let { initialMargin ->
                    onApplyWindowInsets(ShowSnackbarBottomMargin(initialMargin), snackbar.view)
                }
            } else {
                // The anchor reaches its parent's bottom. Padding is adjusted instead, using the
                // anchor's and the decor view's on-screen bounds plus the snackbar's original
                // paddings, which are captured before any inset is applied.
                activity?.window?.decorView?.let { root ->
                    val rootOffsets = IntArray(2)
                    root.getLocationOnScreen(rootOffsets)
                    val rootLeft = rootOffsets[0]
                    val rootRight = rootLeft + root.width
                    val rootTop = rootOffsets[1]
                    val rootBottom = rootTop + root.height

                    val initialBottomPadding = snackbar.view.paddingBottom
                    val paddingLeft = snackbar.view.paddingLeft
                    val paddingRight = snackbar.view.paddingRight

                    onApplyWindowInsets(ShowSnackbarInsetsLambda(snackbarBottom, rootBottom, snackbar, initialBottomPadding, offsets, rootLeft, paddingLeft, view, rootRight, paddingRight), snackbar.view)
                }
            }

            // Requests an insets pass so that the listener just installed runs.
            snackbar.view.requestApplyInsets()
        }

        (snackbar.view.findViewById<View>(com.google.android.material.R.id.snackbar_action) as? TextView)?.contentDescription = "button.action"
        (snackbar.view.findViewById<View>(com.google.android.material.R.id.snackbar_text) as? TextView)?.maxLines = 10

        if (color != null)
            snackbar.view.setBackgroundColor(color)

        // onView runs after the colors and the insets are set up, so the caller sees the finished
        // view before it is shown.
        onView?.invoke(snackbar.view)

        return try {
            snackbar.show()
            snackbarRef = WeakReference(snackbar)

            // The callback removes itself on dismissal, so it fires once per snackbar.
            snackbar.addCallback(object : Snackbar.Callback() {
                override fun onDismissed(snackbar: Snackbar?, event: Int) {
                    snackbar?.removeCallback(this)

                    if (snackbarRef?.get() == snackbar) {
                        snackbarRef = null
                    }

                    // Asks the anchor view for another insets pass through runDelayed with a zero
                    // delay, instead of inside the dismiss callback.
                    runDelayed(0) { snackbarAnchorView?.requestApplyInsets() }
                }
            })

            snackbar
        } catch (e: Throwable) {
            // CancellationException is rethrown so coroutine cancellation is not swallowed. Any
            // other error is logged at level 6 and null is returned.
            if (e is CancellationException)
                throw e
            logException(6, e)
            null
        }
    }

    open val isLoaded get() = true

    /**
     * Runs as a coroutine in the fragment's lifecycleScope through launchOnMain. It uses the
     * layout's own progressMain view and falls back to the activity's main progress when that view
     * is not found.
     */
    open fun setMainProgressVisibility(visibility: Int) {
        lifecycleScope.launchOnMain {
            view?.findViewById<View>(R.id.progressMain)?.run {
                setVisibilityWithTint(visibility)
            } ?: toolbarActivity?.setMainProgressVisibility(visibility)
        }
    }

    /**
     * The current dialog is reused only when its ProgressBar's indeterminate mode equals the
     * request. A dialog without a ProgressBar counts as matching only when indeterminate is true.
     * For example, a bar with indeterminate true and a request with false compare as false, so a
     * new dialog is built. A reused dialog gets the new heading and message (null clears them) and
     * is shown again.
     */
    fun showProgress(@StringRes message: Int? = null, @StringRes heading: Int? = null, indeterminate: Boolean = true) {
        progressDialog?.takeIf { dialog ->
            dialog.findViewById<View>(android.R.id.progress)?.let { it as? ProgressBar }?.isIndeterminate?.equals(indeterminate) ?: indeterminate
        }?.let { dialog ->
            try {
                if (heading != null)
                    dialog.setProgressHeading(heading)
                else
                    dialog.setProgressHeading(null)

                if (message != null)
                    dialog.setProgressMessage(message)
                else
                    dialog.setProgressMessage(null)

                dialog.showSafely()
            } catch (e: Throwable) {
                if (e is CancellationException)
                    throw e
                logException(6, e)
            }

            return
        }

        if (isProgressDialogShowing()) {
            // The old dismiss listener is cleared first, so it does not fire for this swap. With
            // no activity, progressDialog ends up null.
            progressDialog?.setOnDismissListener(null)
            dismissProgressDialog()
        }

        progressDialog = activity?.showProgressDialogRes(message, heading, indeterminate)
    }

    val parentScreen: ScreenFragment? get() = parentFragment as? ScreenFragment

    /**
     * Both sizes pass 2 when isLandscape and 1 otherwise. They therefore follow the orientation
     * field, which may be forced to portrait, rather than the live configuration.
     */
    val displaySize: Point get() = fragmentConfiguration.getScreenSizeDp(false, if (isLandscape) 2 else 1)
    val fullDisplaySize: Point get() = fragmentConfiguration.getScreenSizeDp(true, if (isLandscape) 2 else 1)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        Config.fragmentListener?.onFragmentAttached(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Config.fragmentListener?.onFragmentCreated(this)

        // These flags are read before any view exists, and initScreen builds orientation from
        // them.
        isTablet = getBooleanResource(R.bool.is_tablet)
        isLargeTablet = getBooleanResource(R.bool.is_large_tablet)
        forcePortraitOnPhone = getBooleanResource(R.bool.force_portrait_on_phone)

        try {
            page = arguments?.getInt("page", -1) ?: -1
        } catch (e: Throwable) {
            if (e is CancellationException)
                throw e
            logException(6, e)
        }

        // Registered here so that childScreen follows every change of the child back stack.
        childFragmentManager.addOnBackStackChangedListener(this)
    }

    /**
     * Recomputes childScreen, then pushes a scroll update down the child chain and rebuilds the
     * options menu, because the visible child may have changed.
     */
    override fun onBackStackChanged() {
        childScreen = null
        childScreen = getLastScreen(childFragmentManager) { it.isAlive && it.arguments?.getBoolean("child_is_screen") == true }

        notifyScrollChanged()
        activity?.invalidateOptionsMenu()
    }

    /**
     * When noAnimations is set, every transition uses the empty R.anim.none animator, and a
     * framework transit uses the default. Otherwise the eight slide animations are rebuilt with
     * distances from displaySize. For example, with a 411 x 731 size, slide_in_left runs from -411
     * to 0 and slide_out_bottom runs from 0 to 731. Any other resource falls back to the default.
     */
    final override fun onCreateAnimator(transit: Int, enter: Boolean, nextAnim: Int): Animator? {
        return if (noAnimations) {
            AnimatorInflater.loadAnimator(activity, R.anim.none)
        } else if (transit != 0) {
            super.onCreateAnimator(transit, enter, nextAnim)
        } else when (nextAnim) {
            R.anim.slide_in_top -> createSlideAnimator(
                nextAnim,
                -displaySize.y,
                0
            )

            R.anim.slide_in_left -> createSlideAnimator(
                nextAnim,
                -displaySize.x,
                0
            )

            R.anim.slide_in_right -> createSlideAnimator(
                nextAnim,
                displaySize.x,
                0
            )

            R.anim.slide_in_bottom -> createSlideAnimator(
                nextAnim,
                displaySize.y,
                0
            )

            R.anim.slide_out_top -> createSlideAnimator(
                nextAnim,
                0,
                -displaySize.y
            )

            R.anim.slide_out_left -> createSlideAnimator(
                nextAnim,
                0,
                -displaySize.x
            )

            R.anim.slide_out_right -> createSlideAnimator(
                nextAnim,
                0,
                displaySize.x
            )

            R.anim.slide_out_bottom -> createSlideAnimator(
                nextAnim,
                0,
                displaySize.y
            )

            else -> super.onCreateAnimator(transit, enter, nextAnim)
        }
    }

    /**
     * anim must inflate to an AnimatorSet whose first child is an ObjectAnimator, or the casts
     * throw. Only that first child gets the new start and end values; other children keep their
     * XML values.
     */
    protected fun createSlideAnimator(anim: Int, translationStart: Int, translationEnd: Int): AnimatorSet {
        val slideAnimator = AnimatorInflater.loadAnimator(activity, anim) as AnimatorSet

        with(slideAnimator.childAnimations.first() as ObjectAnimator) {
            setFloatValues(translationStart.toFloat(), translationEnd.toFloat())
        }

        return slideAnimator
    }

    /**
     * A getMenuRes value of -2 or -1 leaves the menu as it is. A value of 0 clears it and inflates
     * nothing. Any other value clears the menu and inflates that resource, so only this screen's
     * items remain.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (getMenuRes() != -2 && getMenuRes() != -1)
            menu.clear()

        val menuRes = getMenuRes()

        when {
            menuRes != -2 && menuRes != -1 -> {
                if (menuRes != 0) {
                    setHasOptionsMenu(true)
                    inflater.inflate(menuRes, menu)
                }
            }
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        initScreen(savedInstanceState)

        // If inflation throws, ce gets an exception naming the layout (or "Layout 0" for id 0).
        // inflationFailed is then set and the fallback layout is returned.
        val layoutId = getLayoutRes()
        val v = try {
            inflater.inflate(layoutId, container, false)
                .also {
                    // A screen with a menu resource registers for the options menu. Any other
                    // screen makes the activity rebuild its menu.
                    if (getMenuRes() != -2) {
                        setHasOptionsMenu(true)
                    } else
                        activity?.invalidateOptionsMenu()
                }
        } catch (e: Throwable) {
            ce(Exception("${if (layoutId != 0) "Error inflating layout ${resources.getResourceName(layoutId)}" else "Layout 0"} for fragment $logTag", e))
            inflationFailed = true
            inflater.inflate(getFallbackLayout(), container, false)
        }

        liftOnScrollView = v.findViewById<View>(R.id.liftOnScrollView)

        // A screen marked visible before its view existed gets its lift listener now. Otherwise
        // setUserVisibleHint attaches it later.
        if (userVisible)
            liftOnScrollView?.attachScrollListener()

        // Pager pages are mirrored horizontally in right-to-left layouts.
        if (pager != null && isRtl())
            v.rotationY = 180f

        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Config.fragmentListener?.onFragmentViewCreated(this)
    }

    final override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        Config.fragmentListener?.onFragmentViewStateRestored(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Config.fragmentListener?.onFragmentActivityCreated(this, savedInstanceState)

        // onScreenCreated and the insets request are both skipped for the fallback layout.
        if (!inflationFailed) {
            onScreenCreated(savedInstanceState)

            // A freshly created screen requests insets. A pager page does so only when its
            // request_windows_insets argument is true.
            if (savedInstanceState == null && (pager == null || arguments?.getBoolean("request_windows_insets") == true))
                view?.requestApplyInsets()
        }

        // A screen not inside a Pager, judged by the parent screen or else the activity, becomes
        // visible at once. A pager page becomes visible here only if setUserVisibleHint(true)
        // arrived before its view, which left visibilityChanged true.
        if (visibilityChanged || if (parentScreen != null) parentScreen !is Pager else activity !is Pager)
            userVisibleHint = true
    }

    override fun onStart() {
        super.onStart()
        Config.fragmentListener?.onFragmentStarted(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Config.fragmentListener?.onFragmentSaveInstanceState(this, outState)
    }

    /**
     * Hides a visible screen through setUserVisibleHint before the view is torn down.
     * visibilityChanged is reset after that call because the call itself sets it.
     */
    override fun onDestroyView() {
        if (userVisible)
            userVisibleHint = false

        visibilityChanged = false

        liftOnScrollView?.updateViewVisibility(true)

        // Recyclers are told the view is destroyed and then forgotten, so a new view registers its
        // own.
        notifyNestedRecyclers(DestroyNestedRecyclerView)
        recyclers.clear()

        Config.fragmentListener?.onFragmentViewDestroyed(this)
        super.onDestroyView()
    }

    override fun onDestroy() {
        Config.fragmentListener?.onFragmentDestroyed(this)
        super.onDestroy()
    }

    final override fun onDetach() {
        Config.fragmentListener?.onFragmentDetached(this)
        // Ensures no progress dialog stays up once the fragment leaves its activity.
        dismissProgressDialog()
        super.onDetach()
    }

    final override fun onPrepareOptionsMenu(menu: Menu) {
        if (pager == null) {
            // Pager pages skip tinting. Other screens use the activity's icon tint, or the primary
            // foreground color when there is none.
            menu.tintMenu(toolbarActivity?.iconTint ?: getPrimaryForegroundColor(activity))
        }

        super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()
        Config.fragmentListener?.onFragmentResumed(this)

        // Only trackable screens report a screen change: those outside a pager that have a screen
        // name.
        if (isTrackable)
            Config.activityListener?.onScreenChanged(activity, logTag)
    }

    override fun onPause() {
        // Recyclers are paused before the listener and super run.
        notifyNestedRecyclers(PauseNestedRecycler)
        Config.fragmentListener?.onFragmentPaused(this)
        super.onPause()
    }

    override fun onStop() {
        Config.fragmentListener?.onFragmentStopped(this)
        super.onStop()
    }

    /**
     * Overrides must call super so that the offset reaches the chain of child screens.
     */
    @CallSuper override fun onOffsetChanged(appBar: AppBarLayout?, verticalOffset: Int) {
        childScreen?.onOffsetChanged(appBar, verticalOffset)
    }

    open fun notifyScrollChanged() {
        // This screen's listener is updated only while its view is available. The call always
        // recurses into childScreen, which checks its own view.
        if (isViewAvailable)
            scrollListener?.onScrollChanged()
        childScreen?.notifyScrollChanged()
    }

    /**
     * Creates the listener once and reuses it on later calls. Each call adds a detach listener
     * that treats detaching as the view being gone and then removes itself. It also registers the
     * scroll listener and runs it once, so the lift state matches the current position without
     * waiting for a scroll.
     */
    protected fun View.attachScrollListener() {
        if (this@ScreenFragment.scrollListener == null)
            this@ScreenFragment.scrollListener = ScreenScrollListener(this, this@ScreenFragment)

        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewDetachedFromWindow(v: View) {
                v.updateViewVisibility(true)

                v.removeOnAttachStateChangeListener(this)
            }

            override fun onViewAttachedToWindow(v: View) { }
        })

        viewTreeObserver.addOnScrollChangedListener(scrollListener!!)
        scrollListener?.onScrollChanged()
    }

    /**
     * With a view, the screen is visible only when visible is true and the parent screen is not
     * marked invisible; having no parent counts as visible. Only a real flip attaches the listener
     * on show, detaches it on hide while keeping it, and calls onUserVisibilityChanged. For
     * example, with an invisible parent and visible true, userVisible stays false and no callback
     * runs. Without a view, userVisible is untouched and visibilityChanged just records the
     * difference.
     */
    final override fun setUserVisibleHint(visible: Boolean) {
        val wasUserVisible = userVisible

        if (isViewAvailable) {
            userVisible = visible && (parentScreen?.userVisible != false)
            visibilityChanged = userVisible != wasUserVisible

            if (visibilityChanged && isViewAvailable) {
                if (userVisible)
                    liftOnScrollView?.attachScrollListener()
                else
                    liftOnScrollView?.updateViewVisibility(false)

                onUserVisibilityChanged(userVisible)
            }
        } else {
            visibilityChanged = visible != wasUserVisible
        }
    }

    open fun onScreenSelected() { }

    /** Drops the views a subclass keeps looked up, once the view hierarchy is gone. */
    open fun clearViewCache() = Unit

    /** Whether the screen has been created with its view. */
    fun isCreated(): Boolean = isAdded && view != null

    /** Loads the screen's content again; screens with content to reload override it. */
    open fun refresh() = Unit

    /**
     * True when there is no child screen. Otherwise it returns the child's answer, down the chain.
     */
    open fun canNavigateBack(): Boolean = childScreen?.canNavigateBack() != false

    fun goBack2() {
        if (isAlive) {
            // Falls back to the activity's onBackPressed only when handleBackPress on the toolbar
            // activity yields null, which includes having no toolbar activity.
            if (toolbarActivity?.handleBackPress() == null)
                activity?.onBackPressed()
        }
    }

    /**
     * Gives the child screen the first chance, then pops one step off the child back stack, and
     * returns false when neither applies. An IllegalStateException is logged at level 4 and other
     * errors at level 6, and the press is then reported as unhandled.
     */
    @CallSuper open fun handleBackPress(): Boolean {
        try {
            if (childScreen?.handleBackPress() == true)
                return true

            if (childFragmentManager.backStackEntryCount > 0) {
                childFragmentManager.popBackStack()
                return true
            }
        } catch (e: Throwable) {
            if (e is CancellationException)
                throw e

            if (e is IllegalStateException)
                logException(4, e)
            else
                logException(6, e)
        }

        return false
    }

    open val isConvertFilesScreen: Boolean
         get() = this is ConvertFiles

    val isLandscape: Boolean
        get() = orientation == Configuration.ORIENTATION_LANDSCAPE

    /** The screen its activity shows as its current (main) screen, not a child or a page of another screen. */
    val isMainScreen: Boolean
        get() = toolbarActivity?.currentScreen === this

    /** Alive with its view, and the screen the user sees (a pager's current page): the one that answers bus events. */
    val isActiveScreen: Boolean
        get() = isActive && userVisible

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Uses the same rule as initScreen, except that a screen not forced to portrait takes the
        // new configuration's orientation. Recyclers are then told of the new configuration.
        orientation = if (!isTablet && forcePortraitOnPhone)
            Configuration.ORIENTATION_PORTRAIT
        else
            newConfig.orientation

        notifyNestedRecyclers(ConfigurationChangedNotifier(newConfig))
    }

    open val isTrackable: Boolean
        get() = pager == null && screenName != null

    fun isProgressDialogShowing(): Boolean {
        return progressDialog?.isShowing == true
    }

    /**
     * Returns whether a dialog was showing. The field is cleared either way, so a dialog that is
     * not showing is dropped without being dismissed.
     */
    fun dismissProgressDialog(): Boolean {
        return isProgressDialogShowing().also {
            if (it)
                progressDialog?.dismissSafely()

            progressDialog = null
        }
    }

    /** Called when the screen's content scrolled: the lift of its bars follows the new position. */
    open fun onScrollChanged() {
        scrollListener?.onScrollChanged()
    }

    open fun canScrollUp(): Boolean {
        // False when there is no lift view.
        return liftOnScrollView?.canScrollVertically(-1) == true
    }

    /**
     * These start overrides are final and do nothing once the fragment is no longer alive.
     */
    final override fun startActivity(intent: Intent) {
        if (isAlive)
            super.startActivity(intent)
    }

    final override fun startActivity(intent: Intent, options: Bundle?) {
        if (isAlive)
            super.startActivity(intent, options)
    }

    final override fun startActivityForResult(intent: Intent, requestCode: Int) {
        if (isAlive)
            super.startActivityForResult(intent, requestCode)
    }

    final override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        if (isAlive)
            super.startActivityForResult(intent, requestCode, options)
    }

    open fun replaceChildScreen(
        screenFragment: ScreenFragment,
        @IdRes container: Int,
        transition: Transition? = null,
        addToBackStack: Boolean = false,
        isPrimaryScreen: Boolean = true
    ) {
        // Does nothing when this screen is not alive, or when its toolbar activity exists but is
        // not resumed.
        if (!isAlive)
            return

        val hostActivity = toolbarActivity
        // Children are only added while the hosting activity is resumed
        if (hostActivity != null && !hostActivity.isResumed)
            return

        // Marks the child so that lookups of childScreen after a back stack change or a restore
        // can find it.
        screenFragment.args.putBoolean("child_is_screen", isPrimaryScreen)

        hideKeyboard()

        with (childFragmentManager.beginTransaction()) {
            transition?.applyTo(this)

            // A primary screen gets a unique tag, used as both fragment tag and back stack name.
            // For example, Home becomes Home_1 while Home_0 is alive. Other screens get neither.
            val backStackName = if (isPrimaryScreen) {
                screenFragment.nextScreenTag(childFragmentManager)
            } else {
                null
            }

            replace(container, screenFragment, backStackName)
            
            if (addToBackStack)
                addToBackStack(backStackName)

            try {
                commit()
                // Running the transaction at once means childScreen is set only after the child is
                // in place. On failure the error is logged and childScreen is left unchanged.
                childFragmentManager.executePendingTransactions()

                if (isPrimaryScreen)
                    childScreen = screenFragment
            } catch (e: IllegalArgumentException) {
                logException(6, e)
            } catch (e: IllegalStateException) {
                // CancellationException extends IllegalStateException, so it is checked for and
                // rethrown here.
                if (e is CancellationException)
                    throw e
                logException(6, e)
            }
        }
    }
}
