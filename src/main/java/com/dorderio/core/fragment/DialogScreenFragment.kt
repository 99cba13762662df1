/*
 * Shows a screen inside a dialog that is a base bottom-sheet dialog, an AppCompat AlertDialog or a
 * Material bottom sheet, chosen by dialogType. onCreateDialog gets the dialog from createDialog
 * and adds the title. inflateLayout supplies the content from layoutRes, or a fallback layout if
 * inflation fails, and initContent runs after the activity is created only when the real layout
 * inflated. onShow styles alerts or adjusts sheets (dimming, full height, the activity's
 * translucent navigation flag), and windowFlagSet records a cleared flag so onPause or onDismiss
 * can add it back. Lifecycle steps also notify Config.fragmentListener when one is set, and
 * dismissals reach the attached DismissListener unless ignoreDismiss marks them as internal.
 */
package com.dorderio.core.fragment

import android.annotation.TargetApi
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.annotation.CallSuper
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.dorderio.core.R
import com.dorderio.core.base.Config
import com.dorderio.core.base.getActivity
import com.dorderio.core.base.getBooleanResource
import com.dorderio.core.base.getFragmentConfiguration
import com.dorderio.core.base.hasNavigationBarInset
import com.dorderio.core.base.isTranslucentNavigation
import com.dorderio.core.base.refreshResources
import com.dorderio.core.util.ViewStyler
import com.dorderio.core.util.className
import com.dorderio.core.util.ignoreException
import com.dorderio.core.util.isUsable
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.report
import com.dorderio.core.util.setVisibilityWithTint
import com.dorderio.core.util.tintChildViews
import com.dorderio.core.util.toolbarActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import java.lang.ref.WeakReference

/**
 * A fragment shown as a dialog, either as a native dialog, an [AlertDialog] or a bottom sheet, see [Type].
 */
@Suppress("DEPRECATION", "MemberVisibilityCanBePrivate")
abstract class DialogScreenFragment : BottomSheetDialogFragment(), DialogInterface.OnClickListener, DialogInterface.OnShowListener {
    /**
     * Chooses what createDialog builds: NATIVE takes BottomSheetDialogFragment's own
     * onCreateDialog, ALERT builds an AppCompat AlertDialog around the inflated layout, and SHEET
     * builds one through createSheet.
     */
    enum class Type {
        NATIVE,
        ALERT,
        SHEET
    }

    /**
     * Defaults to ALERT; dialog creation, onCreateView, inflateLayout and the show listener all
     * read it again, so an override should return the same value for the fragment's whole life.
     */
    protected open val dialogType
        get() = Type.ALERT

    /** If true, a bottom sheet may clear the activity's translucent navigation flag while it is shown. */
    open val allowsWindowFlags
        get() = true

    /** If true, a bottom sheet fills the screen's height instead of wrapping its content. */
    open val isSheetFullHeight: Boolean
        get() = false

    /** If false, the screen behind the dialog is not dimmed while it is shown. */
    open val isDimmed: Boolean
        get() = true

    /** Finds the view [id] of the dialog's content; subclasses that keep found views override it with their cache. */
    open fun findCachedView(id: Int): View? = view?.findViewById(id)

    /** Lets go of the views kept for this dialog's content; called when its view is destroyed. */
    open fun clearViews() {}

    /**
     * The default null means no text title, so titleRes alone decides whether a title is set.
     */
    protected open val title: CharSequence?
        get() = null

    /**
     * A string resource to display as the title of the dialog, or 0 for none.
     *
     * If [title] is defined, [titleRes] will be ignored.
     */
    @get:StringRes
    protected open val titleRes: Int
        get() = 0

    /**
     * Used only by SHEET dialogs through createSheet; null keeps the fill color of the sheet's
     * original background when the expanded shape replaces it.
     */
    protected open val backgroundFillColor: ColorStateList?
        get() = null

    /**
     * A 0 or unresolvable id makes inflation throw, which inflateLayout turns into the fallback
     * layout.
     */
    @get:LayoutRes
    protected abstract val layoutRes: Int

    /**
     * Defaults to screenName, i.e. the simple class name unless screenName is overridden.
     */
    open val logTag: String
        get() = screenName

    /**
     * Free-form store for subclasses; clearCache empties it whenever the view is destroyed, so
     * entries must not outlive the view.
     */
    val cache = mutableMapOf<Any, Any>()

    /**
     * Set only when onShow dismisses a dialog it may not show; onDismiss then just resets it, and
     * onResume skips clearing the translucent flag while it is set.
     */
    var ignoreDismiss = false
    /**
     * True when the fragment comes back from saved state; onResume uses it to clear the
     * translucent navigation flag again for a restored sheet.
     */
    var hasSavedState = false
    /**
     * Once true, onCreateView never resets it, so a portrait lock read in onCreate holds for the
     * fragment's life.
     */
    var forcePortrait = false
    /**
     * True only while this dialog has cleared the activity's FLAG_TRANSLUCENT_NAVIGATION; onPause
     * and onDismiss add the flag back and reset it.
     */
    var windowFlagSet = false
    /**
     * The inflated content for ALERT and SHEET dialogs; getView prefers it, so an AlertDialog's
     * content can be found even though onCreateView returns the base view for ALERT.
     */
    var contentView: View? = null
    /**
     * Portrait on a phone with forcePortrait set, otherwise the current configuration's
     * orientation.
     */
    var orientation = 0
    /**
     * Set when layoutRes failed and the fallback layout was inflated; initContent is then skipped.
     */
    var fallbackLayout = false

    /**
     * Takes the given context as the DismissListener when it implements that interface, otherwise
     * clears the listener; overrides must call super to keep that.
     */
    @CallSuper
    open fun attachListener(context: Context?) {
        Config.fragmentListener?.onFragmentViewDestroyed(this)
        listener = context as? DismissListener
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // Below API M attachListener runs from the Activity overload, and from M on from the
        // Context overload. This way attachListener runs once per attach on each API level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            attachListener(activity)
    }

    @TargetApi(Build.VERSION_CODES.M)
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            // The listener is the activity found from the context, not the context itself.
            attachListener(context.getActivity())
    }

    /**
     * Called only for ALERT, after the content view is set on the builder and before create, so
     * buttons and other builder options can be added.
     */
    open fun configureAlert(builder: AlertDialog.Builder) {}

    /**
     * On phones with forcePortrait set the orientation stays portrait whatever newConfig says;
     * tablets always take newConfig's orientation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        orientation = if (!isTablet && forcePortrait) {
            Configuration.ORIENTATION_PORTRAIT
        } else
            newConfig.orientation
    }

    /**
     * Reads the tablet and portrait-lock resources before any view exists, so onCreateView and
     * onConfigurationChanged can rely on them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Config.fragmentListener?.onFragmentStopped(this)
        isTablet = getBooleanResource(R.bool.is_tablet)
        hasSavedState = savedInstanceState != null
        forcePortrait = getBooleanResource(R.bool.force_portrait_on_phone)
    }

    /**
     * Creates the dialog for [dialogType] and applies [title] or [titleRes] to it.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = createDialog(savedInstanceState)
        val titleText = title

        // A text title wins, then a resource title; only a NATIVE dialog with neither drops the
        // title bar, which must be requested before content is set.
        when {
            titleText != null -> dialog.setTitle(titleText)
            titleRes != 0 -> dialog.setTitle(titleRes)
            dialogType == Type.NATIVE -> dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        }

        // Sheets already get a show listener from createSheet that forwards to onShow and then
        // applies the expanded background; setting one here would replace it.
        if (dialogType != Type.SHEET)
            dialog.setOnShowListener(this)

        return dialog
    }

    /**
     * Open for subclasses that build their own dialog; onCreateDialog still applies the title and
     * show listener to what this returns.
     */
    open fun createDialog(savedInstanceState: Bundle?): Dialog {
        val type = dialogType
        return when (type) {
            Type.NATIVE -> super.onCreateDialog(savedInstanceState)
            Type.ALERT -> {
                val b = AlertDialog.Builder(requireActivity())
                // Inflated without a parent, so the root's layout params are wrap_content.
                val v = inflateLayout(requireActivity().layoutInflater)
                b.setView(v)
                configureAlert(b)
                b.create()
            }
            Type.SHEET -> createSheet(requireActivity(), this, backgroundFillColor)
        }
    }

    /**
     * All work is wrapped in ignoreException, so a failure while styling or adjusting does not
     * crash the show.
     */
    final override fun onShow(di: DialogInterface?) {
        ignoreException {
            // The dialog is adjusted only when the fragment passes isUsable, has an activity (or a
            // resumed toolbar activity) and a dialog was given; otherwise it is dismissed at once,
            // silently.
            if (isUsable(this) && (toolbarActivity(this)?.isResumed == true || activity != null) && di != null) {
                if (di is AlertDialog) {
                    ViewStyler.styleAlert(di)
                    onAlertShown(di)
                } else if (di is android.app.AlertDialog) {
                    ViewStyler.stylePlatformAlert(di)
                    onSheetShown(di)
                } else {
                    // Clearing FLAG_DIM_BEHIND removes the dim behind this dialog's window only.
                    if (!isDimmed)
                        (di as? Dialog)?.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                    // The Material sheet container is stretched to MATCH_PARENT; its params are
                    // edited and assigned back so the view lays out again with the new height.
                    if (isSheetFullHeight && di is BottomSheetDialog)
                        di.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)?.let { sheet ->
                            sheet.layoutParams = sheet.layoutParams?.apply { height = ViewGroup.LayoutParams.MATCH_PARENT }
                        }
                    // On M and later, for a sheet over an activity with translucent navigation and
                    // a navigation bar inset, the activity flag is cleared unless its decor view
                    // uses an immersive mode.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && di is BottomSheetDialog && allowsWindowFlags && hasNavigationBarInset && isTranslucentNavigation) {
                        val isImmersive =
                            activity?.window?.decorView?.let { it.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE != 0 || it.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY != 0 } ?: false
                        if (!isImmersive) {
                            windowFlagSet = true
                            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
                        }
                    }

                    // NATIVE and SHEET dialogs both end here; the cast assumes the shown
                    // DialogInterface is a Dialog.
                    onSheetShown(di as Dialog)
                }
            } else {
                // Marks this dismissal as internal so onDismiss neither calls onDismissed nor
                // tells the listener.
                ignoreDismiss = true
                ignoreException(Log.WARN) { dismissAllowingStateLoss() }
            }
        }
    }

    open fun onAlertShown(dialog: AlertDialog) {}

    open fun onSheetShown(dialog: Dialog) {}

    /**
     * Falls back to the fallback layout if [layoutRes] cannot be inflated.
     *
     * @param container The parent ViewGroup for generating LayoutParams, or null if all can be wrap_content.
     */
    fun inflateLayout(inflater: LayoutInflater, container: ViewGroup? = null): View {
        // Read once so the error message below names the same id that failed.
        val resId = layoutRes

        try {
            // Inflated with attachToRoot false; non-NATIVE types store it as contentView, and a
            // ViewGroup root has its children tinted.
            return inflater.inflate(resId, container, false).also {
                if (dialogType != Type.NATIVE) contentView = it
                (it as? ViewGroup)?.let { group -> tintChildViews(this, group) }
            }
        } catch (e: Throwable) {
            // Any Throwable is reported with the layout name (or Layout 0) and the fragment's
            // class name before falling back.
            val name = if (resId == 0) "Layout 0" else "Error inflating layout " + resources.getResourceName(resId)
            Exception("$name for fragment ${className(this)}", e).report()

            // Keeps onActivityCreated from calling initContent against views the fallback layout
            // lacks.
            fallbackLayout = true

            return inflater.inflate(R.layout.fragment_fallback, container, false).also {
                if (dialogType != Type.NATIVE) contentView = it
                (it as? ViewGroup)?.let { group -> tintChildViews(this, group) }
            }
        }
    }

    /**
     * Refreshes activity resources and portrait state before choosing the view; ALERT returns the
     * base view because its content already lives in the AlertDialog.
     */
    final override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Config.fragmentListener?.onFragmentVisibilityChanged(this)

        activity?.refreshResources()

        hasSavedState = savedInstanceState != null

        // Only ever turns the lock on: a true value from onCreate stays, otherwise the toolbar
        // activity's resource decides, defaulting to false.
        forcePortrait = if (forcePortrait) {
            true
        } else
            (toolbarActivity(this)?.resources?.getBoolean(R.bool.force_portrait_on_phone) ?: false)

        // For example a phone (isTablet false) with forcePortrait true gets ORIENTATION_PORTRAIT
        // even in landscape; a tablet takes the fragment configuration's orientation.
        orientation = if (isTablet || !forcePortrait) getFragmentConfiguration(this).orientation else Configuration.ORIENTATION_PORTRAIT

        return if (dialogType == Type.ALERT)
            super.onCreateView(inflater, container, savedInstanceState)
        else
            inflateLayout(inflater, container)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Config.fragmentListener?.onFragmentViewCreated(this)
        // initContent runs after the view exists and only when the real layout inflated.
        if (!fallbackLayout) initContent(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        Config.fragmentListener?.onFragmentCreated(this)
    }

    override fun onResume() {
        super.onResume()
        Config.fragmentListener?.onFragmentHidden(this)
        Config.activityListener?.onScreenChanged(activity, "$screenName Dialog")

        // Repeats onShow's flag clearing for a sheet restored from saved state; skipped after an
        // internal dismiss and when the decor view is immersive (a missing activity counts as not
        // immersive).
        if (!ignoreDismiss && hasSavedState && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && allowsWindowFlags && dialog is BottomSheetDialog && hasNavigationBarInset && isTranslucentNavigation && activity?.window?.decorView?.let { it.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE != 0 || it.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY != 0 } != true) {
            windowFlagSet = true
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        }
    }

    /**
     * Subclasses bind their content here, finding views through getView or findCachedView.
     */
    protected abstract fun initContent(savedInstanceState: Bundle?)

    override fun onPause() {
        // Puts the activity's translucent navigation back before pausing, so the flag is never
        // left cleared while another screen is in front.
        if (windowFlagSet) {
            windowFlagSet = false
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        }
        Config.fragmentListener?.onFragmentAttached(this)
        super.onPause()
    }

    final override fun onStop() {
        Config.fragmentListener?.onFragmentDestroyed(this)
        super.onStop()
    }

    final override fun onDestroy() {
        Config.fragmentListener?.onFragmentDetached(this)
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Config.fragmentListener?.onFragmentActivityCreated(this, outState)
    }

    override fun onDestroyView() {
        Config.fragmentListener?.onFragmentPreCreated(this)
        super.onDestroyView()
        // Cache and kept views are released after the base view is destroyed, so they cannot hold
        // the old view tree.
        clearCache()
        clearViews()
    }

    override fun onDetach() {
        Config.fragmentListener?.onFragmentStarted(this)
        // Drops the activity reference so a later dismiss cannot call a detached listener.
        listener = null
        super.onDetach()
    }

    final override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Config.fragmentListener?.onFragmentPaused(this)
    }

    final override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        Config.fragmentListener?.onFragmentResumed(this)
    }

    /**
     * Implemented by the host activity to hear of dismissals that were not internal, with
     * screenName and the dismissed dialog.
     */
    interface DismissListener {
        fun onDialogDismissed(screenName: String?, dialog: DialogInterface?)
    }

    protected var listener: DismissListener? = null
    var isTablet = false

    /** The dialog's name in logs and screen tracking; by default its class name. */
    open val screenName: String get() = javaClass.simpleName

    open fun clearCache() {
        cache.clear()
    }

    /**
     * Open so subclasses can route progress elsewhere; by default it changes the main progress
     * view.
     */
    open fun setProgressVisibility(visibility: Int) = setMainProgressVisibility(visibility)

    /**
     * Launches through lifecycleScope.launchOnMain, tied to the fragment's lifecycle scope;
     * nothing happens without a view or an R.id.progressMain in it.
     */
    fun setMainProgressVisibility(visibility: Int) {
        lifecycleScope.launchOnMain {
            view?.findViewById<View>(R.id.progressMain)?.setVisibilityWithTint(visibility)
        }
    }

    final override fun onClick(dialog: DialogInterface, p: Int) {}

    /**
     * Prefers contentView, so lookups work for ALERT dialogs whose fragment view is not the
     * content.
     */
    final override fun getView(): View? = contentView ?: super.getView()

    /** Activities are only started while [isUsable] allows it for this fragment. */
    final override fun startActivity(intent: Intent) {
        if (isUsable(this)) super.startActivity(intent)
    }
    final override fun startActivity(intent: Intent, options: Bundle?) {
        if (isUsable(this)) super.startActivity(intent, options)
    }
    final override fun startActivityForResult(intent: Intent, requestCode: Int) {
        if (isUsable(this)) super.startActivityForResult(intent, requestCode)
    }
    final override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        if (isUsable(this)) super.startActivityForResult(intent, requestCode, options)
    }

    /**
     * Exceptions from the base dismiss are swallowed.
     */
    final override fun dismiss() {
        ignoreException { super.dismiss() }
    }

    final override fun dismissAllowingStateLoss() {
        ignoreException { super.dismissAllowingStateLoss() }
    }

    open fun onDismissed() {}

    /**
     * An internal dismiss only resets ignoreDismiss; any other first calls onDismissed, restores
     * the translucent flag if it was cleared, then tells the listener. super.onDismiss always runs
     * afterwards, guarded separately.
     */
    override fun onDismiss(dialog: DialogInterface) {
        ignoreException {
            if (ignoreDismiss)
                ignoreDismiss = false
            else {
                onDismissed()
                if (windowFlagSet) {
                    windowFlagSet = false
                    activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
                }
                listener?.onDialogDismissed(screenName, dialog)
            }
        }
        ignoreException(Log.WARN) { super.onDismiss(dialog) }
    }

    companion object {
        /**
         * Builds a BottomSheetDialog that starts expanded and closes without animation; the
         * background callback handles later state changes.
         */
        fun createSheet(activity: FragmentActivity, listener: DialogInterface.OnShowListener? = null, fillColor: ColorStateList? = null): BottomSheetDialog {
            val d = BottomSheetDialog(activity)
            val callback = BottomSheetBackgroundCallback(d, fillColor)
            d.behavior.addBottomSheetCallback(callback)
            d.behavior.state = BottomSheetBehavior.STATE_EXPANDED
            d.dismissWithAnimation = false
            // The wrapper forwards to the given listener first, then applies the expanded
            // background to the design_bottom_sheet view, found through the callback's weak dialog
            // reference.
            d.setOnShowListener { di ->
                listener?.onShow(di)
                callback.applyBackground(
                    BottomSheetBehavior.STATE_EXPANDED,
                    callback.dialogRef.get()?.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
                )
            }
            return d
        }
    }

    /**
     * A [BottomSheetBehavior.BottomSheetCallback] that replaces the sheet background with a [MaterialShapeDrawable] in
     * the custom bottom sheet shape when expanded, keeping the fill, tint, elevation and stroke of the original one.
     */
    class BottomSheetBackgroundCallback(
            d: BottomSheetDialog,
            private val fillColor: ColorStateList? = null
    ) : BottomSheetBehavior.BottomSheetCallback() {

        /**
         * A weak reference to the dialog this callback belongs to.
         */
        val dialogRef = WeakReference(d)

        /**
         * A weak reference to the [MaterialShapeDrawable] replacing the background for the view when the behavior state
         * is [BottomSheetBehavior.STATE_EXPANDED].
         */
        private var backgroundDrawable: WeakReference<Drawable>? = null

        /**
         * Acts only for STATE_EXPANDED with a non-null view. The shaped drawable is built once and
         * reused while the weak reference holds it; a new one copies fill (or fillColor), tint,
         * elevation and stroke from the old background when that is a MaterialShapeDrawable.
         */
        fun applyBackground(newState: Int, v: View?) {
            if (v != null && newState == BottomSheetBehavior.STATE_EXPANDED) {
                val drawable = backgroundDrawable?.get() ?: MaterialShapeDrawable(
                        ShapeAppearanceModel.builder(v.context, 0, R.style.ShapeAppearanceOverlay_MaterialComponents_BottomSheet_Custom).build()
                ).also { n ->
                    n.initializeElevationOverlay(v.context)
                    (v.background as? MaterialShapeDrawable)?.let { o ->
                        n.fillColor = fillColor ?: o.fillColor
                        n.tintList = o.tintList
                        n.elevation = o.elevation
                        n.strokeWidth = o.strokeWidth
                        n.strokeColor = o.strokeColor
                    }
                    // Held weakly, so after the drawable is collected the next expansion builds a
                    // fresh one.
                    backgroundDrawable = WeakReference(n)
                }

                v.background = drawable
            }
        }

        /**
         * Any state other than expanded leaves the sheet's current background as it is.
         */
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            applyBackground(newState, bottomSheet)
        }

        /**
         * Sliding needs no background change; only settled states matter.
         */
        override fun onSlide(bottomSheet: View, slideOffset: Float) {}
    }
}
