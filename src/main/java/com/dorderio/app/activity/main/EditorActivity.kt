/*
 * Lists the editing actions that apply to the selected elements of a design and carries them out,
 * while keeping two composed bars and a pull-out picker arranged around the editing surface. A
 * selection arrives through onSelected or the cmdSelectElements event and lands in elements and
 * selectedElements. getApplicableActionsForElements turns it into a list of actions, merging
 * several elements into one multiSelect element, and setItems shows that list. A tap runs
 * processElementAction, which opens a sub-action popup or the layers picker, or hands the action
 * to the subclass's handleElementAction. Pickers are ScreenFragments added to rlPullOutContainer;
 * togglePullOutPicker sizes the app bar, wrapper and container from the shared PullOutPickerState,
 * and the layout and keyboard observers call it again whenever heights change.
 */
package com.dorderio.app.activity.main

import android.animation.Animator
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementAction
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.ElementActionTypeRef
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.ui.compose.editor.EditorBottomBarAction
import com.dorderio.app.ui.compose.editor.EditorBottomBarState
import com.dorderio.app.ui.compose.editor.EditorTopBarAction
import com.dorderio.app.ui.compose.editor.EditorTopBarActionType
import com.dorderio.app.ui.compose.editor.EditorTopBarState
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.test.editor
import com.dorderio.app.widget.NestedScrollViewBehavior
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.base.dpAsPx
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.localizedString
import com.dorderio.core.base.parseColorOrNull
import com.dorderio.core.util.LayoutChangeObserver
import com.dorderio.core.util.decapitalize
import com.dorderio.core.util.logException
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.requireArgs
import com.dorderio.presentations.R
import com.dorderio.core.util.withArgs
import it.beppi.balloonpopuplibrary.BalloonPopup
import java.util.WeakHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import org.json.JSONObject
import android.annotation.SuppressLint
import android.view.WindowManager
import android.widget.RelativeLayout
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.lifecycleScope
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.applyImmersiveMode
import com.dorderio.app.utilities.youTubeVideoId
import com.dorderio.core.base.fadeIn
import com.dorderio.core.base.hideKeyboardDefault
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.ensureArguments
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.logDebug
import com.dorderio.core.util.openUrl
import com.dorderio.core.util.stackTraceString
import com.dorderio.core.util.withArgs as putArgs
import android.widget.EditText
import android.widget.FrameLayout
import androidx.annotation.StringRes
import androidx.compose.ui.platform.ComposeView
import com.dorderio.app.utilities.setDrawableBackgroundColorOrDefault
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.getColorRes
import com.dorderio.core.base.getDimensionPixelSize
import com.dorderio.core.base.getDrawable
import com.dorderio.core.base.getThemeColor
import com.dorderio.core.base.iconActiveColor
import com.dorderio.core.base.isDarkBackground
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.getOrCreateArguments
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.showSafely
import com.dorderio.core.util.showCompat
import com.dorderio.core.util.tint
import com.dorderio.core.util.offsetTop
import com.dorderio.app.model.TextSettings
import com.dorderio.app.utilities.isInCompanyFlow
import androidx.compose.runtime.internal.StabilityInferred
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.dorderio.app.fragments.editor.RestrictedContentType
import com.dorderio.app.utilities.contactSupport
import com.dorderio.app.utilities.hasPlusOrCompanyAccess
import com.dorderio.app.utilities.isBackgroundRemoverFlavor
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.app.utilities.showSuggestContactDialog
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.hideView
import com.dorderio.core.base.isChromebook
import com.dorderio.core.base.isTablet
import com.dorderio.core.base.pxToDp
import com.dorderio.core.base.runDelayed
import com.dorderio.core.base.showView
import com.dorderio.core.util.ShowcaseUtils
import com.dorderio.core.util.log
import com.dorderio.core.util.setArgFont
import com.dorderio.core.util.setArgText
import com.dorderio.core.util.setArgType
import com.dorderio.core.view.ProgressBar
import kotlinx.coroutines.flow.update
import com.dorderio.core.util.ColorUtils2
import com.dorderio.core.util.ShowcaseTarget
import android.widget.LinearLayout
import androidx.core.widget.NestedScrollView
import com.dorderio.core.util.AppBarHelper
import com.dorderio.core.base.fadeOut
import com.dorderio.core.base.hideKeyboard
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.addLayoutListener
import kotlin.math.min
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Intent
import android.content.res.Configuration
import androidx.core.view.isVisible
import com.dorderio.core.base.showAnimated
import com.dorderio.core.util.showShowcase
import com.dorderio.core.util.showcaseTarget
import android.os.Bundle
import android.view.animation.OvershootInterpolator
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorderio.app.utilities.isVideoFlavor
import com.dorderio.app.utilities.showAppLogo
import com.dorderio.app.utilities.showCompanyLogoOrDefault
import com.dorderio.core.base.toolbarElevation
import com.google.android.material.appbar.AppBarLayout
import kotlinx.coroutines.flow.launchIn
import java.util.Locale
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.fragments.tour.SetupPlaceholdersColors
import com.dorderio.app.model.FontSettings
import com.dorderio.app.utilities.handleFileEvent
import com.dorderio.app.utilities.handleLicensedFail
import com.dorderio.core.util.plusDistinct
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.BitmapDrawable
import android.widget.ArrayAdapter
import com.dorderio.core.base.getIconActiveColor
import com.dorderio.core.util.inflateInto

/**
 * Each top bar type passed to the constructor becomes one button in selectionFlow, in the order
 * given; a subclass chooses that set and supplies the abstract editing operations. The recycler
 * list of the base class holds the ElementActions of the current selection. onCreate wires the
 * rest in one pass: the composed bars, the flow that places the editor between them, the bar
 * layout, the keyboard observers, and finally closePullOutPicker and closePullOutScreen, so the
 * editor starts with no sheet and no second pull-out screen.
 */
abstract class EditorActivity(vararg topBarTypes: EditorTopBarActionType) : RecyclerActivity<ElementAction>() {

    companion object {
        @JvmStatic
        fun addElement(activity: EditorActivity, element: EditorElement) {
            // Takes the same path as a single tap on the canvas: the element becomes the whole
            // selection and doubleTap is false, so no text editor or layers picker opens. While
            // skipNextSelection is set, onSelected swallows this call instead.
            activity.onSelected(listOf(element), false)
        }

        /**
         * Lets the user tell support of [t]: the editor page's log is fetched and the feedback form
         * opened with it (without a log when the page gives none).
         */
        @JvmStatic
        fun reportIssue(activity: DesignEditorActivity, reason: String, t: Throwable) {
            // The callback is built once and shared by both branches; besides the activity and the
            // reason it carries only the throwable's message, not its stack trace.
            val sendLog = FeedbackLogCallback(activity, reason, null, t.message)
            val viewer = activity.editorWebView
            // With no web view there is no page to ask, so the callback gets an empty log at once.
            // Otherwise the bridge's editor get_log call answers later, and its error path falls
            // back to the same empty log.
            if (viewer == null)
                sendLog("")
            else
                viewer.callBridge("editor", "get_log", onError = { sendLog("") }, onResult = sendLog)
        }
    }

    /**
     * The inflated secondary tools layout while it sits in rlEditorView, tagged with its layout
     * resource id; null when no tools are open. showSecondaryTools sets it, and
     * hideSecondaryToolsIfOpen clears it before the view fades out.
     */
    var secondaryToolsView: View? = null
    /**
     * Gates doWhenEditorReady: while false, actions wait in editorReadyActions until
     * runEditorReadyActions runs them.
     */
    var isEditorReady = false
    /**
     * While true, dragging a fullscreen pull-out down does not close it (see onOffsetChanged).
     */
    var isSaving = false

    /** Set while the editor works on a change; the bottom bar's actions wait meanwhile. */
    override var isBusy = false
    /**
     * Whether the tool menu is on; toggleToolMenuOn sets it and returns whether it changed.
     * canShowMenu requires it, closePullOutPicker starts the pages showcase only while it is
     * false, and the Chromebook keyboard path turns it off.
     */
    var canEdit = false
    var isClosing = false
    var hasUnsavedChanges = false
    /**
     * Set by the color variant of loadAndShowInPulloutPicker. It receives the picked color from
     * cmdColorSelected, and from the color picker's OK result (0 when the result has no data).
     */
    var colorSelectedListener: ((Int) -> Unit)? = null
    /**
     * The last scale pulse of the action list; each toggleToolMenuOn cancels it first, so pulses
     * never overlap.
     */
    var barAnimator: Animator? = null
    /**
     * Created once by setupCoordinatorBehavior and attached to the app bar again on every unlock;
     * locking the picker, or cmdBlockPullOutPicker with flag true, detaches it.
     */
    var behavior: NestedScrollViewBehavior? = null
    /**
     * The keyboard observer's record of the last keyboard height (decor view height minus the
     * visible frame height) and of the visible frame height; work is redone only when the visible
     * height changes.
     */
    var keyboardHeight = 0
    var lastWindowHeight = 0
    /**
     * onCreate stores the action bar height here, and applyBarLayout compares it with the current
     * value to decide whether to shift the toolbar.
     */
    var selectedElementIndex = 0
    /**
     * The element the font picker or text editor was opened on. updateElement replaces it by id,
     * resetEditor clears it, onConfigurationChanged hides the keyboard while it is null, and
     * cmdEditElement ignores this element.
     */
    var selectedElement: EditorElement? = null
    /**
     * Set by the picker openers to the element's text, the element id, or the external reference
     * id they were given.
     */
    var editorText: String? = null

    /**
     * True only while the video picker was opened explicitly for YouTube; a false or null youTube
     * argument clears it.
     */
    var isPendingUpdate = false
    var pendingReason: String? = null

    /**
     * The action last run through processElementAction. updateExistingPickers uses it to repeat
     * that same action on a new selection while its picker stays open; the font and text openers
     * replace it with the element's matching action when it is of another type.
     */
    var currentAction: ElementAction? = null
    /**
     * Invoked after the base finish, on every finish of the activity.
     */
    var onDismiss: (() -> Unit)? = null

    /**
     * Holds the coordinator layout's listener from initializeKeyboardHeightObserver;
     * removeLayoutObservers takes it off again.
     */
    var editorTooltip: LayoutChangeObserver? = null
    var pagesTooltip: LayoutChangeObserver? = null
    var dismissed = false
    /**
     * The elements the list and the actions work on. closePullOutPicker and cmdHideLayers copy
     * elements back into this list, and resetEditor empties both lists.
     */
    var selectedElements: List<EditorElement> = listOf()
    /**
     * The selection as a whole: the root elements from cmdSelectElements, or the sticker with its
     * inner text from onSelected. It starts as the same empty list as selectedElements.
     */
    var elements: List<EditorElement> = selectedElements
    /**
     * Sent as the argRestrictions string to every pull-out. The font picker and the text editor
     * put the element's permissions into it under its type's permission key before they open.
     */
    var restrictions = JSONObject()

    /**
     * The one mutable picker state shared by togglePullOutPicker, lockPullOutPicker,
     * onOffsetChanged, setAppBarExpanded and the coordinator behavior, which receives it as its
     * scroll blocker.
     */
    val pullOutState = PullOutPickerState()

    /** The screens in the pull-out picker's container (rlPullOutContainer), the first opened first. */
    private fun pullOutScreens(): List<ScreenFragment> =
        supportFragmentManager.fragments.filter { it.id == R.id.rlPullOutContainer && !it.isRemoving }.filterIsInstance<ScreenFragment>()

    /** The first screen opened in the pull-out picker. */
    fun pullOutFragment(): ScreenFragment? = pullOutScreens().firstOrNull()

    /** A screen opened on top of the pull-out picker's first one; closePullOutScreen removes it. */
    fun secondaryPullOutFragment(): ScreenFragment? = pullOutScreens().drop(1).lastOrNull()

    /** The pull-out screen in front. */
    val currentFragment: ScreenFragment?
        get() = pullOutScreens().lastOrNull()

    /** The composed bottom bar. */
    val bottomBar: View?
        get() = getCachedView(R.id.cvEditorBottomBar)

    /** Hides or shows the composed bottom bar. */
    fun setBottomBarHidden(hidden: Boolean) {
        // Only the flow changes here; the composed bar and onCreate's combine react to it, so
        // hiding also drops the rule that kept the editor clear of the bar.
        bottomBarVisible.value = !hidden
    }

    /** Whether a pull-out screen is open, whose own options menu (ScreenFragment.getMenuRes) then joins the toolbar's. */
    private var secondaryMenuShown = false

    /** Records whether a pull-out screen is open and rebuilds the options menu when that changed. */
    fun setSecondaryMenu(shown: Boolean) {
        // Returns early when nothing changed, so the options menu is rebuilt only on a real
        // switch.
        if (secondaryMenuShown == shown) return
        secondaryMenuShown = shown
        invalidateOptionsMenu()
    }

    /**
     * Takes a full-screen overlay (e.g. the QR code container) over the editor: the bottom bar and
     * the element action bar go while it is shown; closing the overlay's screen brings the bottom
     * bar back (closePullOutScreen).
     */
    fun setFullscreenOverlay(shown: Boolean) {
        // The bottom bar goes through its flow; the element action bar is hidden or shown
        // directly.
        setBottomBarHidden(shown)
        (findCachedViewById(ViewIds.rlElementActionsBar) as RelativeLayout?)?.visibility =
            if (shown) View.GONE else View.VISIBLE
    }

    /**
     * The top bar's Layers action: the layers picker opens ([showLayers]; as an overlay while no
     * pull-out is expanded). False when it could not, a sheet being open.
     */
    fun checkBars(): Boolean = showLayers(!pullOutState.expanded)

    /** Hides the top and the bottom bar. Both follow state flows and change at once, [animate] or not. */
    fun hideBars(@Suppress("UNUSED_PARAMETER") animate: Boolean) {
        // Both calls take a hide flag, so true hides the top bar and the bottom bar alike.
        setToolbarVisible(true)
        setBottomBarHidden(true)
    }

    /**
     * Whether the background picking flow offers the Backgrounds page (PullOutPhotoPicker reads
     * the inverse as "argDisableBackgroundPicker"); editors without the shared background library
     * override it.
     */
    open fun isSharing(): Boolean = true

    /**
     * What a forced pull-out height leaves out of the wrapper when the container is not resized
     * itself: the expand handle's fake scroll view, which the resized container leaves out instead.
     */
    val heightOffset: Int
        get() = (findCachedViewById(ViewIds.nsvExpandFakeScrollView) as NestedScrollView?)?.measuredHeight ?: 0

    /** Whether the element actions list runs top to bottom rather than across. */
    fun isVertical(): Boolean =
        (recyclerView.layoutManager as? LinearLayoutManager)?.orientation == RecyclerView.VERTICAL
    val actionBounds = LinkedHashMap<ElementAction, Rect>()
    /** Where each top bar button was last laid out, in screen coordinates (for showcases). */
    val topBarActionBounds = LinkedHashMap<EditorTopBarActionType, Rect>()
    /**
     * Read by showcasePagesAndExport for the Pages target; with no rect recorded for PAGES,
     * neither that showcase nor the rest of the sequence starts.
     */
    val bottomBarActionRects = LinkedHashMap<EditorBottomBarAction, Rect>()
    val actionItems = ArrayList<ElementAction>()
    var elementText = ""
    /**
     * A concurrent queue, so events may be added from other threads; addToPendingExportAssets
     * appends to it.
     */
    val pendingEvents = ConcurrentLinkedQueue<Event>()

    /** Queues an export command (e.g. "cmdDownloadItems") to run later; a pull-out that closes the editor leaves it here. */
    fun addToPendingExportAssets(event: Event) {
        pendingEvents += event
    }
    /**
     * One balloon popup per action that has sub-actions. The keys are weak, so an action no longer
     * referenced elsewhere can drop its entry. showSubActionsForElement reuses an entry, and
     * dismissPopupsExcept dismisses popups and empties the map when it is given no action to keep.
     */
    val subActionPopups = WeakHashMap<ElementAction, BalloonPopup>()
    val showcasePrefsKey = R.string.prefsShowcaseEditorPages

    /** Whether the editor's bars run across the top and bottom (portrait) rather than down the sides; set by applyBarLayout. */
    val stackedLayout = MutableStateFlow(true)
    /**
     * Every bottom bar action starts enabled (true); showcasePagesAndExport targets Pages only
     * while its entry is true.
     */
    val bottomBarActionStates = MutableStateFlow(EditorBottomBarAction.values().associateWith { true })
    /**
     * Written by setBottomBarHidden; onCreate's combine also drops the editor's anchor to the
     * bottom bar while it is false.
     */
    val bottomBarVisible = MutableStateFlow(true)
    val bottomBarPage = MutableStateFlow(0)
    /**
     * Reset to null whenever the picker hides or closes.
     */
    val bottomBarActionFlow = MutableStateFlow<EditorBottomBarAction?>(null)
    /**
     * A new value from any of the five flows rebuilds the whole bar state. The constructor
     * reference fixes the argument order, so the flows must stay in EditorBottomBarState's
     * parameter order.
     */
    val editorBottomBarState = combine(
        bottomBarPage,
        bottomBarVisible,
        stackedLayout,
        bottomBarActionStates,
        bottomBarActionFlow,
        ::EditorBottomBarState,
    )

    /**
     * Holds the top bar buttons, one per constructor type and in that order. UNDO and REDO start
     * disabled and every other button enabled. Each label is resolved through localizedString when
     * the activity object is constructed, before onCreate.
     */
    val selectionFlow = MutableStateFlow(
        topBarTypes.map { actionType ->
            val (iconResId, labelStringRes) = when (actionType) {
                EditorTopBarActionType.ANIMATION -> R.drawable.editor_animation to R.string.animations
                EditorTopBarActionType.LAYERS -> R.drawable.editor_layers to R.string.layers
                EditorTopBarActionType.UNDO -> R.drawable.ic_undo_24dp to R.string.undo
                EditorTopBarActionType.REDO -> R.drawable.ic_redo_24dp to R.string.redo
                EditorTopBarActionType.MORE -> R.drawable.ic_more_vert_24dp to R.string.more_options
                EditorTopBarActionType.PRINT -> R.drawable.ic_print_24dp to R.string.order_print
                EditorTopBarActionType.DOWNLOAD -> R.drawable.ic_file_download_24dp to R.string.download
                EditorTopBarActionType.SHARE -> R.drawable.editor_export to R.string.share
                EditorTopBarActionType.SAVE -> R.drawable.ic_save_24dp to R.string.save
                EditorTopBarActionType.DONE -> R.drawable.ic_done_outline_24dp to com.stripe.android.R.string.done
            }

            EditorTopBarAction(
                type = actionType,
                enabled = actionType != EditorTopBarActionType.UNDO && actionType != EditorTopBarActionType.REDO,
                iconResId = iconResId,
                label = localizedString(labelStringRes)
            )
        }
    )

    /**
     * Written by setToolbarVisible together with the toolbar view's visibility.
     */
    val isTopBarVisible = MutableStateFlow(true)
    /**
     * Three flows, in EditorTopBarState's parameter order; stackedLayout is shared with the bottom
     * bar state.
     */
    val editorTopBarState = combine(
        isTopBarVisible,
        stackedLayout,
        selectionFlow,
        ::EditorTopBarState
    )

    /**
     * Whether the element actions row shows; toggleActions sets it. While it is true, onCreate's
     * combine hides both composed bars and anchors the editor above the row.
     */
    val actionVisible = MutableStateFlow(false)
    /**
     * Whether the per-page actions header shows. With no selection it also makes both bars give
     * way: actions off and header on give actionsHidden false in onCreate's combine.
     */
    val actionHeaderVisible = MutableStateFlow(false)

    fun loadAndShowInPulloutPicker(
        color: String?,
        elementType: ElementType,
        options: List<String>?,
        silent: Boolean = false,
        listener: ((Int) -> Unit)?
    ) {
        // The listener is stored before anything opens, so a pick that arrives later through
        // cmdColorSelected or onActivityResult reaches it on both the silent and the opening path.
        colorSelectedListener = listener
        val fragment = Screen.PULL_OUT_COLOR_PICKER.create()
        // A null or unparsable color becomes 0, and the element type travels as its ordinal, so
        // the picker has to map it back through ElementType's order.
        fragment.withArgs(
            "item" to (color.parseColorOrNull() ?: 0),
            "argElementType" to elementType.ordinal
        )

        // The options go in only when there are some; otherwise argOptions is left out entirely.
        if (!options.isNullOrEmpty())
            fragment.requireArgs().putStringArray("argOptions", options.toTypedArray())

        // A fresh open happens only when the call is not silent and a different screen (or none)
        // is in front of the pull-out. The old pull-out then closes and the color picker opens at
        // least 90 dp high, for example 180 px at density 2. A non-silent call while the color
        // picker is already in front falls through to the update below, with flag true.
        if (!silent && fragment.screen != pullOutFragment()?.screen) {
            val minHeight = dpToPx(90).toInt()
            hidePullOut { showPullOut(fragment, false, minHeight) }
            return
        }

        // Only the update path adds restrictions here; the opening path goes through
        // openPullOutPicker, which adds them itself.
        fragment.requireArgs().putString("argRestrictions", restrictions.toString())
        // The open picker receives the new arguments as a cmdSilentUpdate event; flag carries
        // !silent, and the event is posted with no delay.
        Event("cmdSilentUpdate", payload = fragment.arguments, flag = !silent).postDelayed(0L)
    }

    fun processElementAction(
        item: ElementAction,
        position: Int,
        subAction: ElementAction? = null,
        anchor: View? = null,
        value: Int = 0,
        fromUser: Boolean = false
    ) {
        // The action's own element decides which set of elements is acted on.
        val element = item.element
        val selected: List<EditorElement>

        // Page and video part actions always act on that one element alone, whatever else is
        // selected.
        if (element.type == ElementType.page || element.type == ElementType.videoPart)
            selected = listOf(element)
        else if (item.actionType == ElementActionType.Delete) {
            // Delete keeps only the selected elements whose permissions allow deletion for their
            // type; the key checked is the type's inPermissions followed by _deletion.
            selected = selectedElements.filter { it.permitted("%s_deletion".format(it.type.inPermissions)) }
        } else if (item.actionType == ElementActionType.Layers || item.actionType == ElementActionType.ManageLayers) {
            // Layers actions work on the whole selection, unfiltered; every other action keeps the
            // elements that list it, directly or as a sub-action.
            selected = selectedElements
        } else
            selected = selectedElements.filter { selectedElement ->
                selectedElement.applicableActions.any { action ->
                    action.actionType == item.actionType ||
                            action.subActions.any { it.actionType == item.actionType }
                }
            }

        // When filtering leaves nothing, for example because no selected element may be deleted,
        // nothing happens at all: no trace, no currentAction, no event.
        if (selected.isEmpty())
            return

        // Colored trace of the action; a failure here never blocks the action itself
        try {
            // The element type, id and label are each wrapped in a font tag whose color is the
            // entry at the same index.
            val colors = arrayOf("#90CAF9", "salmon", "#FFC300", "#DAF7A6", "#FF5733", "#C6FF00", "#F9A825", "#546E7A", "#0288D1")
            val parts = arrayOf(element.type.name, element.id, item.label)
            Analytics.debugLog(parts.mapIndexed { index, part -> "<font color='${colors[index]}'>$part</font>" }.joinToString(" "), null)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a cancelled coroutine still stops; any other
            // failure of the trace is swallowed.
            throw e
        } catch (t: Throwable) {
        }

        // Recorded before dispatch, so updateExistingPickers can run the same action again if the
        // selection changes while its picker is open.
        currentAction = item

        // Plain actions go to the subclass's handleElementAction, which is given the filtered
        // elements and a callback that redraws only this cell. A false result stops here, and the
        // selected event is skipped.
        when (item.actionType) {
            // If the layers picker could not open (a sheet is already there, or the subclass makes
            // no picker), the action stops here without posting its event.
            ElementActionType.Layers,
            ElementActionType.ManageLayers -> if (!showLayers(false)) return
            // These actions apply a setting to every selected element and show their sub-actions
            // in a popup instead of acting. The sub-actions' icons and texts are refreshed first,
            // so the popup shows current values.
            ElementActionType.TextStyleAll,
            ElementActionType.TextAlignmentAll,
            ElementActionType.LetterCaseAll,
            ElementActionType.FlipAll,
            ElementActionType.RotateAll,
            ElementActionType.LayerOrderAll -> {
                updateSubActions(item)
                showSubActionsForElement(item, position, anchor)
            }
            else -> if (!handleElementAction(item, value, fromUser, selected) { notifyItemChanged(position) }) return
        }

        // Posted for every action that got this far, sub-action popups included, with the slider
        // value and the action type.
        Event("cmdElementActionSelected", value = value, payload = item.actionType).postDelayed(0L)
    }

    private fun showSubActionsForElement(item: ElementAction, position: Int, anchor: View?) {
        // There is one popup per action: an existing popup is shown again if it was dismissed,
        // left alone if it is showing, and never rebuilt.
        val existingPopup = subActionPopups[item]
        if (existingPopup != null) {
            if (!existingPopup.popupWindow.isShowing)
                existingPopup.show(true)
            return
        }

        // Inflated against the recycler view for its layout params, but not attached to it.
        val popupView = layoutInflater.inflate(R.layout.popup_sub_actions, recyclerView, false)
        val llContent = popupView.findViewById<ViewGroup>(R.id.llContent)

        var subActions: List<ElementAction> = item.subActions
        // Rotate's clear sub-action is left out when the element stands at a whole turn; for
        // example a rotation of 720 gives 720 % 360 = 0, so there is nothing to clear.
        if (item.actionType == ElementActionType.RotateAll && item.element.rotation % 360f == 0f)
            subActions = subActions.filter { it.actionType != ElementActionType.RotateClear }
        else if (item.actionType == ElementActionType.LayerOrderAll && (this as? DesignEditorActivity)?.layersFragment != null)
            // Manage layers is dropped while a DesignEditorActivity already has its layers sheet
            // open.
            subActions = subActions.filter { it.actionType != ElementActionType.ManageLayers }

        for (subAction in subActions) {
            val actionView = layoutInflater.inflate(R.layout.item_element_action, llContent, false)
            // Each row is registered under editor.toolMenu with the parent action's decapitalized
            // type name, so every row of one popup carries the same name.
            editor.toolMenu.set(actionView, item.actionType.name.decapitalize())
            val ivActionImage = actionView.findViewById<ImageView>(R.id.ivActionImage)
            val tvActionText = actionView.findViewById<TextView>(R.id.tvActionText)
            bindActionView(subAction, ivActionImage, tvActionText)
            // A tap runs the sub-action through processElementAction with this action as its
            // parent, at the parent's position in the list.
            actionView.setOnClickListener { processElementAction(subAction, position, item) }
            llContent.addView(actionView)
        }

        val screenWidth = screenSize.x
        // Measured without constraints to get the popup's natural width.
        popupView.measure(0, 0)
        // Left-aligned gravity once the popup is wider than nine tenths of the screen, otherwise
        // centred on the anchor; on a 1080 px screen the limit is 1080 / 10 * 9 = 972 px.
        val gravity = if (popupView.measuredWidth > screenWidth / 10 * 9) BalloonPopup.BalloonGravity.alltop_allleft else BalloonPopup.BalloonGravity.alltop_center

        // Wider than the whole screen: the popup goes full width, and trailing rows are taken out
        // until it fits.
        if (popupView.measuredWidth > screenWidth) {
            popupView.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            val overflowViews = ArrayList<View>()

            // Takes out the last actions until the popup fits the screen width
            while (popupView.measuredWidth > screenWidth) {
                val lastActionView = llContent.getChildAt(llContent.childCount - 1)
                // Each taken row goes to the front of overflowViews, so the list keeps the rows'
                // original order for adding them back.
                overflowViews.add(0, lastActionView)
                llContent.removeView(lastActionView)
                popupView.measure(0, 0)
            }

            // After the first layout the taken rows are appended again, in their original order.
            llContent.onLaidOut {
                overflowViews.forEach { llContent.addView(it) }
            }
        }

        // Without an explicit anchor, the popup hangs from the list cell at this position,
        // converted to an adapter position; the layout manager must be set.
        val popupAnchor = anchor ?: layoutManager!!.findViewByPosition(toAdapterPosition(position))
        val builder = BalloonPopup.Builder(this, popupAnchor)

        builder.setShape(BalloonPopup.BalloonShape.square)
        builder.setLayoutView(popupView)
        builder.setGravity(gravity)
        builder.setDismissOnTap(true)
        builder.setAnimation(BalloonPopup.BalloonAnimation.instantin_fade75_and_popout)
        builder.setTimeToLive(0)
        builder.setFitToScreen(false)

        // A failure to show is logged and then reported as editor_error outside the try. The map
        // gets no entry in that case, so the next tap tries to build the popup again; cancellation
        // is rethrown.
        val error = try {
            subActionPopups[item] = builder.show()
            null
        } catch (t: Throwable) {
            if (t is CancellationException)
                throw t
            logException(6, t)
            t
        }

        if (error != null)
            reportError("editor_error", error, null)
    }

    /**
     * Reports an error of the editor: [reason] names the kind (e.g. "editor_error", "saving_issue"),
     * [extra] what else is known of it.
     */
    fun reportError(reason: String, t: Throwable?, extra: JSONObject?) {
        // The reason and, when given, the extra JSON are joined into one exception message, for
        // example saving_issue {"page":2}, with t as its cause; t may be null.
        logException(Exception("$reason${extra?.let { " $it" } ?: ""}", t))
    }

    
    /**
     * Refreshing the list resets the editor as a whole: selection, picker and list are all
     * cleared.
     */
    override fun refresh() {
        resetEditor()
    }
    
    
    
    
    
    
    /** Set to ignore the next selection callback once. */
    var skipNextSelection = false
    
    
    @SuppressLint("SetTextI18n")
    fun onSelected(elements: List<EditorElement>, doubleTap: Boolean) {
        // Consumed by the first callback: the flag resets and that selection is dropped entirely,
        // without updating the lists or posting an event.
        if (skipNextSelection) {
            skipNextSelection = false
            return
        }
        
        var selection = elements
        
        if (selection.isNotEmpty()) {
            // The sticker text case needs exactly one selected sticker that has texts and whose
            // inner element dict has the type text.
            val element = selection.singleOrNull()
            // A sticker holding text is selected together with its inner text element
            val editingStickerText = element != null && element.type == ElementType.sticker &&
                !element.stickerTexts.isNullOrEmpty() && element.innerElementDict?.optString("type") == "text"
            
            if (editingStickerText) {
                // The text at the dict's index comes first and the sticker second; while a sheet
                // is open the text is dropped and the sticker stays alone. For example, index 1
                // with no sheet gives [stickerTexts[1], sticker].
                val stickerText = element!!.stickerTexts!![element.innerElementDict!!.getInt("index")]
                selection = listOf(stickerText, element).drop(if (sheetFragment != null) 1 else 0).toMutableList()
            }
            
            // Both lists take the adjusted selection, and its first element drives the rest (the
            // text in the sticker case).
            this.elements = selection
            selectedElements = selection
            val firstElement = selection.first()
            
            // The actions are listed right away only on a single tap, and only when no bottom bar
            // is in charge (no bottom bar, or text being edited).
            if (!doubleTap && (!hasBottomBar() || isEditingText))
                setItems(getApplicableActionsForElements(selectedElements, true))
            
            // A double tap acts only on a single element, or on two in the sticker text case,
            // where the text comes first.
            if (doubleTap && selectedElements.size <= (if (editingStickerText) 2 else 1)) {
                // A text opens the text editor, a group opens the layers picker, and a YouTube
                // video opens outside the app; other types do nothing on a double tap.
                if (firstElement.type.isText) {
                    hideSecondaryToolsIfOpen()
                    Analytics.track("Tapped editor action", mapOf("action" to "EditText", "from_double_tap" to "true"))
                    editElement(firstElement, true)
                } else if (firstElement.type == ElementType.group) {
                    showLayers(false)
                } else if (firstElement.type == ElementType.video && firstElement.isYouTubeVideo) {
                    toggleToolMenuOn(true)
                    // The element's url is put after a youtu.be host before youTubeVideoId reads
                    // it; a null id opens nothing.
                    val youTubeId = "www.youtu.be/${firstElement.url}".youTubeVideoId
                    if (youTubeId != null) {
                        lifecycleScope.launchOnMain {
                            val context = this@EditorActivity
                            // An installed YouTube app gets a vnd.youtube URI; otherwise the watch
                            // page with the id is opened.
                            val hasYouTubeApp = App.YOUTUBE.isInstalled(context)
                            context.openUrl((if (hasYouTubeApp) "vnd.youtube:" else "https://www.youtube.com/watch?v=") + youTubeId)
                        }
                    }
                }
            } else {
                Analytics.track("Selected editor element", mapOf("type" to firstElement.type.name))
                // The picker in front decides what follows. The animations picker retitles itself
                // for element or page animations. The text editor, AI text and license payment
                // pickers turn the tool menu off. Any other screen turns it on, unless text is
                // being edited and a selected element is not editable in print flow.
                val screen = currentFragment?.screen
                if (screen == Screen.PULL_OUT_ANIMATIONS) {
                    findViewById<TextView>(ViewIds.tvPickerTitle).setText(animationsTitleRes)
                } else if (screen != Screen.PULL_OUT_TEXT_EDITOR && screen != Screen.PULL_OUT_AI_TEXT
                    && screen != Screen.PULL_OUT_MEDIA_LICENSE_PAYMENT) {
                    if (isEditingText && selectedElements.any { !it.isEditableInPrintFlow })
                        toggleToolMenuOn(false)
                    else
                        toggleToolMenuOn(true)
                } else {
                    toggleToolMenuOn(false)
                }
            }
        } else if (currentFragment?.screen == Screen.PULL_OUT_ANIMATIONS) {
            // An empty selection with the animations picker open keeps the picker and retitles it
            // for page animations.
            selectedElements = emptyList()
            findViewById<TextView>(ViewIds.tvPickerTitle).setText(R.string.page_animations)
        } else if (!hasBottomBar() || isEditingText) {
            // Any other empty selection resets the editor when no bottom bar is in charge, except
            // while the license payment picker is in front.
            if (currentFragment?.screen != Screen.PULL_OUT_MEDIA_LICENSE_PAYMENT)
                resetEditor()
        }
        
        // Posted for every selection that got past skipNextSelection, empty ones included, as a
        // copy of the list.
        Event("cmdEditorElementsSelected", selectedElements.toMutableList()).postDelayed(0L)
    }
    
    final override fun createViewHolder(ui: View): BaseItemViewHolder = ElementViewHolder(ui)
    
    fun openPullOutPicker(softInputMode: Int, screen: ScreenFragment) {
        // Holds a drawable resource: only the AI text picker shows an icon next to its title, and
        // every other picker hides the icon.
        var zoomInsets: Int? = null
        if (screen.screen == Screen.PULL_OUT_AI_TEXT) {
            zoomInsets = R.drawable.ai_stars
        }
        
        if (zoomInsets != null) {
            findViewById<ImageView>(ViewIds.ivPickerIcon).setImageResource(zoomInsets)
        }
        
        findViewById<ImageView>(ViewIds.ivPickerIcon).visibility = if ((zoomInsets != null)) View.VISIBLE else View.GONE
        
        // Open secondary tools close, and the editor is laid out again, before a picker takes the
        // space.
        if (secondaryToolsView != null) {
            reloadEditor()
        }
        
        // If the last picker left the state locked, this expands the app bar and attaches the drag
        // behavior again; it does nothing when the state is already unlocked.
        lockPullOutPicker(false)
        
        // Nested scrolling is unlocked now; togglePullOutPicker locks it again 200 ms after an
        // open with a known height.
        Event("cmdToggleNestedScrollingLock", flag = false).postDelayed(0L)
        
        window.setSoftInputMode(softInputMode)
        
        // Text pickers sit a set distance above the keyboard, 96 dp for the text editor and 200 dp
        // for AI text; every other screen clears the offset. On Chromebooks the keyboard observer
        // adds the keyboard height to this offset.
        pullOutState.offsetFromKeyboard = when (screen.screen) {
            Screen.PULL_OUT_TEXT_EDITOR -> dpToPx(96).toInt()
            Screen.PULL_OUT_AI_TEXT -> dpToPx(200).toInt()
            else -> null
        }
        
        logDebug("Adding fragment to pullOutPicker: ${screen.screenName}")
        
        // Every picker receives the current restrictions, whichever path opened it.
        screen.ensureArguments().putString("argRestrictions", restrictions.toString())
        
        super.showScreen(Transition.OPEN, false, screen, false, R.id.rlPullOutContainer, true)
        
        applyImmersiveMode()
        
        // Every picker shows (and is recorded as shown, so that its close can hide it); the height is forced only
        // when an offset from the keyboard was set above.
        togglePullOutPicker(true, forceHeight = pullOutState.hasKeyboardOffset())
    }
    
    fun logEditorButton(button: String) {
        Analytics.track("Editor button clicked", mapOf("button" to button))
    }
    
    fun logEditorAction(action: String) {
        Analytics.track("Editor action clicked", mapOf("action" to action))
    }
    
    fun showError(filter: String?, message: Throwable?) {
        // Only the stack trace text is logged, with filter as the event; a null throwable logs no
        // message.
        logEvent(filter, message?.stackTraceString, null)
    }
    
    fun showSecondaryTools(layoutResId: Int, keepSame: Boolean): View? {
        // Every sub-action popup closes first, whatever happens next.
        dismissPopupsExcept(null)
        
        val previous = secondaryToolsView
        // With a view already open: keepSame and the same layout return it unchanged; the same
        // layout without keepSame returns null and leaves it open; a different layout with
        // keepSame closes the open one and returns null without opening anything; otherwise the
        // old view is swapped for a new one.
        if (previous != null) {
            if (keepSame && previous.tag == layoutResId)
                return previous
            if (previous.tag == layoutResId)
                return null
            if (keepSame) {
                hideSecondaryToolsIfOpen()
                return null
            }
            secondaryToolsView = null
            // Removed at once, without the fade that hideSecondaryToolsIfOpen uses.
            val parent = previous.parent as ViewGroup
            parent.removeView(previous)
        }
        
        // Inflated with rlEditorView as parent for its layout params, so they are RelativeLayout
        // params that updateSecondaryToolsLayout can set rules on.
        val layout = layoutInflater.inflate(layoutResId, findViewById<RelativeLayout>(ViewIds.rlEditorView), false)
        
        secondaryToolsView = layout.apply {
            // The layout id kept as tag is how later calls tell which tools are open.
            tag = layoutResId
        }
        
        updateSecondaryToolsLayout()
        
        // The pull-out picker closes so the tools take its place.
        hidePullOutPicker()
        
        // Starts fully transparent and fades in once it is added.
        secondaryToolsView!!.alpha = 0f
        findViewById<RelativeLayout>(ViewIds.rlEditorView).addView(secondaryToolsView)
        
        secondaryToolsView!!.fadeIn()
        
        // The rules are applied again once the view has been laid out.
        secondaryToolsView!!.onLaidOut {
            updateSecondaryToolsLayout()
        }
        
        return secondaryToolsView!!
    }
    
    /**
     * True only while closePullOutPicker works and while cmdHideLayers rebuilds the list.
     */
    var isClosingPicker = false
    
    fun closePullOutPicker(isAnimating: Boolean = false, animateToolMenu: Boolean = pullOutState.visible && pullOutState.fullscreen): Boolean {
        // Only a sheet closes here; without one the method returns false at once and nothing else
        // runs. The layers container hides along with the sheet.
        sheetFragment?.also {
            isClosingPicker = true
            
            removeFragment(it)
            hideKeyboardDefault()
            findViewById<FragmentContainerView>(ViewIds.layersContainer).visibility = View.GONE
        } ?: return false
        
        // A visible pull-out is applied again with its current height, fullscreen and forced
        // height and with forceUpdate set, so it is sized anew now that the sheet is gone.
        with(pullOutState) {
            if (visible)
                togglePullOutPicker(true, currentHeight, true, fullscreen, forceHeight)
        }
        
        // While animating, open secondary tools stay.
        if (!isAnimating)
            hideSecondaryToolsIfOpen()
        
        dismissPopupsExcept(null)
        
        // The whole selection in elements becomes selectedElements again, and each element's
        // actions are recomputed before they are listed.
        if (selectedElements.isNotEmpty() || elements.isNotEmpty()) {
            selectedElements = elements
            
            selectedElements.forEach {
                it.updateApplicableActions(this)
            }
            
            setItems(getApplicableActionsForElements())
        }
        
        // The hide flag here is animateToolMenu. By default it is true when the pull-out was
        // visible and fullscreen at call time, so the toolbar is then hidden; false asks to show
        // it.
        setToolbarVisible(animateToolMenu)
        
        // Cached editor thumbnails are dropped on every sheet close.
        EditorElement.deleteEditorThumbsCache()
        
        isClosingPicker = false
        
        // With the tool menu off, the pages and export showcase sequence may start.
        if (!canEdit)
            showcasePagesAndExport()
        
        return true
    }
    
    final override val isLiftOnScroll: Boolean get() = true
    
    fun updateSecondaryToolsLayout() {
        // Does nothing without secondary tools, or when their params are not RelativeLayout ones.
        val params = secondaryToolsView?.layoutParams as? RelativeLayout.LayoutParams ?: return
        
        // Landscape puts the tools along the bottom, before the side action bar. Portrait puts
        // them just above the action bar, before llEditorRightBar. Rules of the other orientation
        // are removed, and START_OF is simply overwritten.
        if (isLandscape) {
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            params.removeRule(RelativeLayout.ABOVE)
            params.addRule(RelativeLayout.START_OF, R.id.rlElementActionsBar)
        } else {
            params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            params.addRule(RelativeLayout.ABOVE, R.id.rlElementActionsBar)
            params.addRule(RelativeLayout.START_OF, R.id.llEditorRightBar)
        }
    }
    
    open fun showPhotoPicker(imageElement: String?, background: Boolean, silentUpdate: Boolean, externalReferenceId: String?) {
        // The id passed in imageElement is kept in editorText.
        editorText = imageElement
        
        Screen.PULL_OUT_PHOTO_PICKER.create().apply {
            // argDisableBackgroundPicker is true when isSharing() is false, or for a
            // non-background pick with an element to replace. A background pick with isSharing()
            // true therefore gives false, and backgrounds are offered.
            putArgs(
                "argMediaPickingFlow" to (if (background) MediaPickingFlow.EDITOR_BACKGROUND else MediaPickingFlow.EDITOR_IMAGE).name,
                "argDisableBackgroundPicker" to (!isSharing() || !background && imageElement != null),
                "argExternalReferenceId" to externalReferenceId
            )
            
            // Silent: the open picker is updated through cmdSilentUpdate with these arguments plus
            // the restrictions, instead of being opened again.
            if (silentUpdate) {
                ensureArguments().putString("argRestrictions", restrictions.toString())
                
                Event("cmdSilentUpdate", arguments).postDelayed(0L)
            } else {
                // show (which closes secondary tools first) is set only when adding a new image,
                // that is, with no element and not for a background.
                loadAndShowInPulloutPicker(this, imageElement == null && !background)
            }
        }
    }
    
    fun loadAndShowInPulloutPicker(screen: ScreenFragment, show: Boolean = false, showStyle: Int? = null) {
        // show closes open secondary tools first; the soft input mode falls back to pan when no
        // style is given.
        doWhenRunning {
            if (show)
                hideSecondaryToolsIfOpen()
            
            openPullOutPicker(showStyle ?: WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN, screen)
        }
    }
    
    fun showElementPicker(toolItem: EditorElement?, silentUpdate: Boolean) {
        // The element's id, or null, is kept in editorText.
        editorText = toolItem?.id
        
        Screen.PULL_OUT_ELEMENT_PICKER.create().apply {
            // The element type goes in as an ordinal only when an element is being replaced;
            // adding (null) opens without it and with show set.
            if (toolItem != null)
                ensureArguments().putInt("argElementType", toolItem.type.ordinal)
            
            if (silentUpdate) {
                ensureArguments().putString("argRestrictions", restrictions.toString())
                
                Event("cmdSilentUpdate", arguments).postDelayed(0L)
            } else {
                loadAndShowInPulloutPicker(this, toolItem == null)
            }
        }
    }







    /**
     * rlEditorView's listener from initializeKeyboardHeightObserver; removeLayoutObservers takes
     * it off.
     */
    var editorViewLayoutObserver: LayoutChangeObserver? = null









    /**
     * Null means the editor has no layers picker, and showLayers then returns false; the argument
     * is showLayers' openOverlayForClosedSheet.
     */
    open fun createPickerFragment(pullOut: Boolean): ScreenFragment? = null

    /**
     * The window is translucent exactly when the background is not dark.
     */
    final override fun isWindowTranslucent() = !isDarkBackground

    final override fun shouldHandleFocusTouch(editText: EditText) = editText.id !in listOf(R.id.editText, R.id.etText)

    final override fun isDrawerEnabled(): Boolean = false

    /**
     * The options menu shows only if the base class allows it and the tool menu is on.
     */
    final override fun canShowMenu(): Boolean = super.canShowMenu() && canEdit

    open fun resetEditor() {
        // Order: clear the keyboard offset, hand the current screen to the subclass, clear the
        // text and both selections, close the picker, reload the editor, update the list, and
        // finally post the now empty selection.
        pullOutState.offsetFromKeyboard = null

        // The subclass hook gets the current screen before anything is cleared.
        currentScreen?.let { onPullOutFragment(it) }

        elementText = ""

        selectedElement = null

        selectedElements = emptyList()

        elements = emptyList()

        togglePullOutPicker(false)

        reloadEditor()

        updateItems()

        // Posted as an empty list, since the selection was cleared above.
        Event("cmdEditorElementsSelected", selectedElements.toMutableList()).postDelayed(0L)
    }

    // Arranges the editor bars along the bottom in portrait and along the sides in landscape
    fun applyBarLayout() {
        // Every view here comes from the view cache; the casts and !! assumptions require the
        // editor layout to contain all of them.
        val rlElementActionsBar = getCachedView(R.id.rlElementActionsBar) as RelativeLayout
        val lpParms = rlElementActionsBar.layoutParams as RelativeLayout.LayoutParams

        val lpParmsRv = recyclerView.layoutParams as RelativeLayout.LayoutParams

        val lpActionsFadeLeft = getCachedView(R.id.vActionsFadeLeft)!!.layoutParams as RelativeLayout.LayoutParams

        val lpActionsFadeRight = getCachedView(R.id.vActionsFadeRight)!!.layoutParams as RelativeLayout.LayoutParams

        val iv1 = getCachedView(R.id.ivScrollHintLeft) as com.dorderio.core.view.ImageView
        val lpScrollHintLeft = iv1.layoutParams as RelativeLayout.LayoutParams
        val iv2 = getCachedView(R.id.ivScrollHintRight) as com.dorderio.core.view.ImageView
        val lpScrollHintRight = iv2.layoutParams as RelativeLayout.LayoutParams

        // The views are registered again under editor.toolMenu and editor.button on every pass.
        editor.toolMenu.addNew.set(getCachedView(R.id.bAdd) as FrameLayout)
        editor.toolMenu.scrollStart.set(iv1)
        editor.toolMenu.scrollEnd.set(iv2)
        editor.button.closePicker.set(getCachedView(R.id.bClose) as com.dorderio.core.view.ImageView)
        editor.button.expandCollapse.set(getCachedView(R.id.bExpandCollapseHandle) as FrameLayout)

        val sizeButton = resources.getDimensionPixelSize(R.dimen.editor_bar_size)
        // stackedLayout flows to both composed bars and to onCreate's combine, which anchors the
        // editor between them anew.
        stackedLayout.value = !isLandscape

        (getCachedView(R.id.cvEditorBottomBar) as ComposeView?)?.apply {
            // Portrait puts the bottom bar along the bottom, full width and one bar size tall;
            // landscape puts it along the end edge, full height and one bar size wide. Both rules
            // are removed first so that a rotation does not leave the old one behind.
            val lp = layoutParams as RelativeLayout.LayoutParams
            lp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            lp.removeRule(RelativeLayout.ALIGN_PARENT_END)
            lp.addRule(if (isLandscape) RelativeLayout.ALIGN_PARENT_END else RelativeLayout.ALIGN_PARENT_BOTTOM)
            lp.width = if (isLandscape) sizeButton else ViewGroup.LayoutParams.MATCH_PARENT
            lp.height = if (isLandscape) ViewGroup.LayoutParams.MATCH_PARENT else sizeButton
            layoutParams = lp
        }

        (getCachedView(R.id.cvEditorTopBar) as ComposeView?)?.apply {
            // The top bar mirrors it: the top edge in portrait, the start edge in landscape.
            val lp = layoutParams as RelativeLayout.LayoutParams
            lp.removeRule(RelativeLayout.ALIGN_PARENT_TOP)
            lp.removeRule(RelativeLayout.ALIGN_PARENT_START)
            lp.addRule(if (isLandscape) RelativeLayout.ALIGN_PARENT_START else RelativeLayout.ALIGN_PARENT_TOP)
            lp.width = if (isLandscape) sizeButton else ViewGroup.LayoutParams.MATCH_PARENT
            lp.height = if (isLandscape) ViewGroup.LayoutParams.MATCH_PARENT else sizeButton
            layoutParams = lp
        }

        if (!isLandscape) {
            // With a bottom bar in charge the pull-out opens in portrait; the landscape branch
            // closes it.
            if (hasBottomBar() && !isEditingText)
                togglePullOutPicker(true)

            lpParms.width = ViewGroup.LayoutParams.MATCH_PARENT
            // The action bar becomes a full-width row one bar size tall, with the bottom bar's
            // elevation.
            lpParms.height = getDimensionPixelSize(R.dimen.editor_bar_size)
            rlElementActionsBar.elevation = getCachedView(R.id.cvEditorBottomBar)!!.elevation

            // The action list sits after the close button while text is being edited, otherwise
            // after the add button.
            lpParmsRv.removeRule(RelativeLayout.BELOW)
            lpParmsRv.addRule(RelativeLayout.END_OF, if (isEditingText) R.id.bCloseActions else R.id.bAdd)
            recyclerView.requestLayout()

            val bClose = getCachedView(R.id.bCloseActions) as com.dorderio.core.view.ImageView
            val lp = bClose.layoutParams as ViewGroup.MarginLayoutParams
            lp.let {
                // The close button gets 4 dp vertical and 12 dp horizontal margins in portrait;
                // landscape swaps them to 12 dp and 4 dp.
                it.topMargin = dpToPx(4f).toInt()
                it.bottomMargin = it.topMargin
                it.leftMargin = dpToPx(12f).toInt()
                it.rightMargin = it.leftMargin
                bClose.layoutParams = it
            }

            // The fades become vertical strips: a fade that was full width takes its old height as
            // its width first, so a strip 24 px tall becomes 24 px wide.
            if (lpActionsFadeLeft.width == ViewGroup.LayoutParams.MATCH_PARENT)
                lpActionsFadeLeft.width = lpActionsFadeLeft.height

            lpActionsFadeLeft.height = ViewGroup.LayoutParams.MATCH_PARENT
            lpActionsFadeLeft.removeRule(RelativeLayout.ALIGN_TOP)
            lpActionsFadeLeft.addRule(RelativeLayout.ALIGN_START, R.id.rv)
            getCachedView(R.id.vActionsFadeLeft)!!.background = getDrawable(R.drawable.gradient_left, this)

            if (lpActionsFadeRight.width == ViewGroup.LayoutParams.MATCH_PARENT)
                lpActionsFadeRight.width = lpActionsFadeRight.height

            lpActionsFadeRight.height = ViewGroup.LayoutParams.MATCH_PARENT
            getCachedView(R.id.vActionsFadeRight)!!.background = getDrawable(R.drawable.gradient_right, this)

            // The scroll hints sit 11 dp from the top, one at the list's start and one at the
            // parent's end, with start and end arrows.
            lpScrollHintLeft.topMargin = dpToPx(11f).toInt()
            lpScrollHintLeft.removeRule(RelativeLayout.CENTER_HORIZONTAL)
            lpScrollHintLeft.addRule(RelativeLayout.ALIGN_START, R.id.rv)
            iv1.setImageResource(R.drawable.ic_keyboard_arrow_start_24dp)

            lpScrollHintRight.topMargin = dpToPx(11f).toInt()
            lpScrollHintRight.removeRule(RelativeLayout.CENTER_HORIZONTAL)
            lpScrollHintRight.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            lpScrollHintRight.addRule(RelativeLayout.ALIGN_PARENT_END)
            iv2.setImageResource(R.drawable.ic_keyboard_arrow_end_24dp)

            // In portrait the top and bottom loading bars show, while the small app logo and the
            // right loading bar hide.
            getCachedView(R.id.flTopLoadingBar)?.visibility = View.VISIBLE
            getCachedView(R.id.flBottomLoadingBar)?.visibility = View.VISIBLE

            getCachedView(R.id.ivAppLogoSmall)?.visibility = View.GONE
            getCachedView(R.id.flRightLoadingBar)?.visibility = View.GONE
        } else {
            if (hasBottomBar() && !isEditingText)
                togglePullOutPicker(false)

            // The action bar becomes a full-height column one bar size wide.
            lpParms.width = getDimensionPixelSize(R.dimen.editor_bar_size)
            lpParms.height = RelativeLayout.LayoutParams.MATCH_PARENT
            rlElementActionsBar.elevation = getCachedView(R.id.cvEditorBottomBar)!!.elevation

            // Every horizontal anchor of the list is dropped, and the list goes below the close
            // button or the add button.
            lpParmsRv.removeRule(RelativeLayout.LEFT_OF)
            lpParmsRv.removeRule(RelativeLayout.RIGHT_OF)
            lpParmsRv.removeRule(RelativeLayout.END_OF)
            lpParmsRv.addRule(RelativeLayout.BELOW, if (isEditingText) R.id.bCloseActions else R.id.bAdd)
            recyclerView.requestLayout()

            val bClose = getCachedView(R.id.bCloseActions) as com.dorderio.core.view.ImageView
            val lp = bClose.layoutParams as ViewGroup.MarginLayoutParams
            lp.let {
                it.topMargin = dpToPx(12f).toInt()
                it.bottomMargin = it.topMargin
                it.leftMargin = dpToPx(4f).toInt()
                it.rightMargin = it.leftMargin
                bClose.layoutParams = it
            }

            // Mirror of portrait: a full-height fade takes its width as its height first, then
            // spans the full width.
            if (lpActionsFadeLeft.height == ViewGroup.LayoutParams.MATCH_PARENT)
                lpActionsFadeLeft.height = lpActionsFadeLeft.width

            lpActionsFadeLeft.width = ViewGroup.LayoutParams.MATCH_PARENT
            lpActionsFadeLeft.removeRule(RelativeLayout.ALIGN_LEFT)
            lpActionsFadeLeft.removeRule(RelativeLayout.ALIGN_RIGHT)
            lpActionsFadeLeft.removeRule(RelativeLayout.ALIGN_START)
            lpActionsFadeLeft.addRule(RelativeLayout.ALIGN_TOP, R.id.rv)
            getCachedView(R.id.vActionsFadeLeft)!!.background = getDrawable(R.drawable.gradient_top, this)

            if (lpActionsFadeRight.height == ViewGroup.LayoutParams.MATCH_PARENT)
                lpActionsFadeRight.height = lpActionsFadeRight.width

            lpActionsFadeRight.width = ViewGroup.LayoutParams.MATCH_PARENT
            getCachedView(R.id.vActionsFadeRight)!!.background = getDrawable(R.drawable.gradient_bottom, this)

            // The hints are centred horizontally, with up and down arrows, and the right one is
            // pinned to the bottom.
            lpScrollHintLeft.topMargin = 0
            lpScrollHintLeft.addRule(RelativeLayout.CENTER_HORIZONTAL)
            lpScrollHintLeft.removeRule(RelativeLayout.ALIGN_LEFT)
            lpScrollHintLeft.removeRule(RelativeLayout.ALIGN_RIGHT)
            lpScrollHintLeft.removeRule(RelativeLayout.ALIGN_START)
            iv1.setImageResource(R.drawable.ic_keyboard_arrow_up_24dp)

            lpScrollHintRight.topMargin = 0
            lpScrollHintRight.addRule(RelativeLayout.CENTER_HORIZONTAL)
            lpScrollHintRight.removeRule(RelativeLayout.ALIGN_PARENT_LEFT)
            lpScrollHintRight.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            lpScrollHintRight.removeRule(RelativeLayout.ALIGN_PARENT_END)
            lpScrollHintRight.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            iv2.setImageResource(R.drawable.ic_keyboard_arrow_down_24dp)

            getCachedView(R.id.flTopLoadingBar)?.visibility = if (isLandscape) View.GONE else View.VISIBLE
            getCachedView(R.id.flBottomLoadingBar)?.visibility = if (isLandscape) View.GONE else View.VISIBLE

            // The small app logo and the right loading bar show in landscape.
            getCachedView(R.id.ivAppLogoSmall)?.visibility = if (isLandscape) View.VISIBLE else View.GONE
            getCachedView(R.id.flRightLoadingBar)?.visibility = if (isLandscape) View.VISIBLE else View.GONE
        }

        // The current action bar height is compared with the value stored at onCreate; if it has
        // grown since, the toolbar is shifted by half the growth, so 56 then and 64 now give (64 -
        // 56) / 2 = 4.
        val actionBarHeight = ToolbarActivity.actionBarHeight
        if (actionBarHeight > selectedElementIndex)
            toolbar?.let {
                offsetTop((actionBarHeight - selectedElementIndex) / 2, it)
                it.requestLayout()
            }

        // Secondary tools follow the new orientation.
        updateSecondaryToolsLayout()
    }

    /**
     * False here. While a subclass returns true and no text is being edited, the action list, the
     * toolbar and the portrait pull-out follow bottom bar rules throughout this class.
     */
    open fun hasBottomBar(): Boolean = false

    fun askIfOkToFinishEditingAndDoOnYes(promptRes: Int? = null, action: () -> Unit) {
        // A null promptRes falls back to the finish-editing prompt; action is handed to
        // AskIfOkToFinishEditingHandler.
        alertCompat(promptRes ?: R.string.finish_editing_and_go_back_q, null, AskIfOkToFinishEditingHandler(action)).showCompat()
    }

    open fun showTextPicker(externalReferenceId: String?, replaceText: Boolean = false, silentUpdate: Boolean) {
        val fragment = Screen.PULL_OUT_TEXT_PICKER.create()
        // Both arguments go to the picker. A new text (not a replacement) closes open secondary
        // tools before the picker opens.
        fragment.withArgs(
            Pair("argEditorReplaceText", replaceText),
            Pair("argExternalReferenceId", externalReferenceId)
        )

        if (silentUpdate) {
            fragment.getOrCreateArguments().putString("argRestrictions", restrictions.toString())
            Event("cmdSilentUpdate", fragment.arguments).postDelayed(0L)
        } else {
            loadAndShowInPulloutPicker(fragment, !replaceText)
        }
    }

    open fun showVideoPicker(externalReferenceId: String?, youTube: Boolean?, silentUpdate: Boolean) {
        editorText = externalReferenceId

        // True only for an explicit YouTube pick; false and null both clear it.
        isPendingUpdate = youTube == true

        val fragment = Screen.PULL_OUT_VIDEO_PICKER.create()
        fragment.withArgs(Pair("argMediaPickingFlow", "EDITOR_VIDEO"))

        // argYouTube is set only when youTube is given; null leaves it out.
        youTube?.let { fragment.getOrCreateArguments().putBoolean("argYouTube", it) }

        if (silentUpdate) {
            fragment.getOrCreateArguments().putString("argRestrictions", restrictions.toString())
            Event("cmdSilentUpdate", fragment.arguments).postDelayed(0L)
        } else {
            loadAndShowInPulloutPicker(fragment, externalReferenceId == null)
        }
    }

    final override val layoutRes get() = R.layout.activity_editor

    /**
     * Clears what lies over the editor: the sub-action popups except [except]'s and, with
     * [secondaryTools], the secondary tools view.
     */
    fun hideOverlays(except: ElementAction?, secondaryTools: Boolean) {
        dismissPopupsExcept(except)
        if (secondaryTools)
            hideSecondaryToolsIfOpen()
    }

    /** Shows or hides the element tools (the element actions row). */
    fun showElementTools(show: Boolean) = toggleActions(show)

    fun dismissPopupsExcept(selected: ElementAction?) {
        // Synchronized on the map because it is iterated and possibly cleared here. With an action
        // to keep, that popup stays open and every entry stays in the map; with null, every popup
        // is dismissed and the map is emptied.
        synchronized(subActionPopups) {
            for ((key, popup) in subActionPopups) {
                if (key != selected)
                    popup?.dismiss()
            }

            if (selected == null)
                subActionPopups.clear()
        }
    }

    fun bindActionView(action: ElementAction, ivAction: ImageView, tvAction: TextView) {
        try {
            // The fill colour icon alone is drawn as a coloured drawable: it gets 3 dp padding,
            // the action's colour or else the theme primary, and its own tint cleared. Every other
            // icon loses any padding and is tinted with the action's colour, or with the active
            // icon colour when that is 0.
            val fillColor = action.icon == R.drawable.editor_fill_color

            if (!fillColor) {
                // Padding is reset only when present, since a reused cell may have held the fill
                // colour icon.
                if (ivAction.paddingTop > 0)
                    ivAction.setPadding(0, 0, 0, 0)

                ivAction.setImageResource(action.icon)
            }

            ivAction.tint(if (fillColor) 0 else (action.iconColor.takeIf { it != 0 } ?: iconActiveColor))

            if (fillColor) {
                if (ivAction.paddingTop == 0) {
                    val padding = dpToPx(3f).toInt()
                    ivAction.setPadding(padding, padding, padding, padding)
                }

                val drawable = getDrawable(action.icon, this)
                drawable.setDrawableBackgroundColorOrDefault(
                    action.iconColor,
                    getThemeColor(R.attr.colorPrimary, getColorRes(R.color.primary, this)),
                    this
                )
                ivAction.setImageDrawable(drawable)
            }
        } catch (t: Throwable) {
            // A failure to load or tint the icon leaves the cell without an image instead of
            // failing the bind; cancellation still propagates.
            if (t is CancellationException)
                throw t

            logThrowable(6, t)
            ivAction.setImageDrawable(null)
        }

        // The text is set even when the icon failed.
        tvAction.text = action.description
    }

    fun applyActionToElements(elementActionType: ElementActionType, block: (EditorElement) -> Unit) {
        // Looks through every listed action and its moreActions for the type. Each match runs
        // block on its element, then has its icon, description and colour recomputed from the
        // changed element, and only its own cell is notified.
        items.flatMap { listOf(it) + it.moreActions }.filter { it.type == elementActionType }.forEach {
            block(it.element)

            it.icon = it.getIcon()
            it.description = it.describe(this@EditorActivity)
            it.iconColor = it.getIconColor(this@EditorActivity)

            notifyItemChangedFor(it)
        }
    }

    /** Takes the keyboard/size layout observers (initializeKeyboardHeightObserver) off their views. */
    fun removeLayoutObservers() {
        editorTooltip?.removeListeners(coordinatorLayout)
        editorViewLayoutObserver?.removeListeners(getCachedView(R.id.rlEditorView) as RelativeLayout?)
    }

    /**
     * Element animations as soon as any selected element offers Animate; page animations
     * otherwise, including for an empty selection.
     */
    val animationsTitleRes: Int
        @StringRes get() {
            for (element in selectedElements) {
                for (action in element.applicableActions)
                    if (action.type == ElementActionType.Animate)
                        return R.string.element_animations
            }

            return R.string.page_animations
        }

    open fun onElementsSelected(elements: Set<EditorElement>) {
        // Goes through onSelected as a single tap, so skipNextSelection applies here too.
        onSelected(elements.toMutableList(), false)
    }




    val stateFlow = MutableStateFlow<Any?>(null)


    /**
     * Returns the list of actions applicable to the given elements while updating the pickers as
     * required to reflect the properties of those elements, e.g. the background color. Returns an
     * empty list if no elements are given.
     */
    open fun getApplicableActionsForElements(editorElements: List<EditorElement> = selectedElements, isInUiTransition: Boolean = false): MutableList<ElementAction> {
        // Empty input gives an empty list and no picker update.
        if (editorElements.isEmpty()) return mutableListOf()

        // Several elements are merged into one multiSelect element whose properties summarize the
        // group and whose actions are the union of theirs; the pickers are then updated for it.
        if (editorElements.size != 1) {
            // Multi-selection
            val element = EditorElement("multiSelect", ElementType.multiSelect).apply element@{
                subElements = editorElements.toMutableList()
                // The lowest opacity wins: 0.4 and 0.9 give 0.4.
                opacity = editorElements.minOf { it.opacity }
                // The smallest rotation when any is negative, otherwise the largest: -10 and 30
                // give -10, while 10 and 30 give 30. At least two elements reach this point, so
                // the assertion holds.
                rotation = editorElements.map { it.rotation }.run { if (any { it < 0 }) minOrNull() else maxOrNull() }!!

                // Lock and flip flags are on when any element has them.
                imageLocked = editorElements.any { it.imageLocked }
                flippedHorizontally = editorElements.any { it.flippedHorizontally }
                flippedVertically = editorElements.any { it.flippedVertically }

                // The widest stroke among the elements that have one, or 0 when none has.
                strokeWidth = editorElements.mapNotNull { it.strokeWidth }.maxOrNull() ?: 0f

                val firstElement = editorElements.first()
                // The stroke and fill colours carry over only when every element has the same one;
                // otherwise they are left unset here.
                if (editorElements.all { el -> el.strokeColor == firstElement.strokeColor })
                    strokeColor = firstElement.strokeColor

                if (editorElements.all { el -> el.fillColor == firstElement.fillColor })
                    fillColor = firstElement.fillColor

                // True only for exactly two elements, the first a sticker whose texts contain the
                // second; it is evaluated anew on every call.
                fun isStickerPair() =
                    editorElements.size == 2 && editorElements.first().stickerTexts?.contains(editorElements.last()) == true

                // Vector shapes follow the element with the most of them. For each index, a new
                // element takes that shape's fill only when every element with a shape at that
                // index agrees, so shapes [red, blue] and [red, green] give the fills red and
                // none.
                val elementWithMaxVectorShapes = editorElements.maxByOrNull { it.vectorShapes.orEmpty().size }
                val vectorShapes = elementWithMaxVectorShapes?.vectorShapes
                this.vectorShapes = (if (elementWithMaxVectorShapes == null || vectorShapes == null) null else {
                    vectorShapes.mapIndexed { i, vectorShape ->
                        EditorElement(vectorShape.id, vectorShape.type).apply {
                            val fillColors = editorElements.mapNotNull { it.vectorShapes?.getOrNull(i)?.fillColor }
                            if (fillColors.all { it == vectorShape.fillColor })
                                fillColor = vectorShape.fillColor
                        }
                    }
                })?.toMutableList()

                // Vector strokes are merged the same way, by stroke colour.
                val elementWithMaxVectorStrokes = editorElements.maxByOrNull { it.vectorStrokes.orEmpty().size }
                val vectorStrokes = elementWithMaxVectorStrokes?.vectorStrokes
                this.vectorStrokes = (if (elementWithMaxVectorStrokes == null || vectorStrokes == null) null else {
                    vectorStrokes.mapIndexed { i, vectorShape ->
                        EditorElement(vectorShape.id, vectorShape.type).apply {
                            val strokes = editorElements.mapNotNull { it.vectorStrokes?.getOrNull(i)?.strokeColor }
                            if (strokes.all { it == vectorShape.strokeColor })
                                strokeColor = vectorShape.strokeColor
                        }
                    }
                })?.toMutableList()

                // Text settings come from the first element with any text settings. They are
                // edited below, so a clone is taken.
                textSettings = editorElements.firstOrNull { it.textSettings != null }?.textSettings?.clone()

                // Bold, italic, underline and uppercase are on in the merged settings when any
                // element has them.
                textSettings?.bold = editorElements.any { it.textSettings?.bold == true }
                textSettings?.italic = editorElements.any { it.textSettings?.italic == true }
                textSettings?.underline = editorElements.any { it.textSettings?.underline == true }
                textSettings?.uppercase = editorElements.any { it.textSettings?.uppercase == true }

                // The alignment keeps the first settings' value only when every element with
                // settings agrees; the first mismatch sets it to unknown and stops the loop.
                for (it in editorElements) {
                    val ts = it.textSettings ?: continue

                    if (ts.alignment != textSettings?.alignment) {
                        textSettings?.alignment = TextSettings.Alignment.unknown
                        break
                    }
                }

                // Paragraph and word spacing, line height, letter spacing and shadow radius take
                // the smallest value among the elements with settings. With no settings at all,
                // textSettings is null, and the safe-call assignments skip minOf, which would
                // throw on an empty list.
                val sharedTextSettings = editorElements.mapNotNull { it.textSettings }

                textSettings?.paragraphSpacing = sharedTextSettings.minOf { it.paragraphSpacing }
                textSettings?.lineHeight = sharedTextSettings.minOf { it.lineHeight }
                textSettings?.wordSpacing = sharedTextSettings.minOf { it.wordSpacing }
                textSettings?.letterSpacing = sharedTextSettings.minOf { it.letterSpacing }
                textSettings?.shadowRadius = sharedTextSettings.minOf { it.shadowRadius }

                // Video flags are on when any element has them.
                autoPlay = editorElements.any { it.autoPlay }
                moveToNext = editorElements.any { it.moveToNext }
                videoControls = editorElements.any { it.videoControls }
                fullscreen = editorElements.any { it.fullscreen }
                loop = editorElements.any { it.loop }
                mute = editorElements.any { it.mute }

                // Every element's actions are merged. Without a sticker pair, the per-element
                // actions (edit text, crop, replace and similar) are left out, and group, delete,
                // duplicate, lock, unlock and alignment are kept only when selectedElements is at
                // least as large as the given list.
                for (source in editorElements) {
                    for (action in source.applicableActions) {
                        if (!isStickerPair()) {
                            when (action.type) {
                                ElementActionType.EditText -> continue
                                ElementActionType.LayerOrderAll -> continue
                                ElementActionType.Filters -> continue
                                ElementActionType.UseAsBackground -> continue
                                ElementActionType.Crop -> continue
                                ElementActionType.RemoveBackground -> continue
                                ElementActionType.ReplaceImage -> continue
                                ElementActionType.ReplaceElement -> continue
                                ElementActionType.ConvertToImageBox -> continue
                                ElementActionType.Ungroup -> continue
                                ElementActionType.ReplaceVideo -> continue
                                ElementActionType.ViewVideo -> continue
                                ElementActionType.AddLink -> continue
                                ElementActionType.RemoveLink -> continue

                                ElementActionType.Group,
                                ElementActionType.Delete,
                                ElementActionType.Duplicate,
                                ElementActionType.Unlock,
                                ElementActionType.Lock,
                                ElementActionType.Alignment -> if (selectedElements.size < editorElements.size) continue
                                else -> Unit
                            }
                        }

                        // Each action is added once per type and index. A sticker pair keeps each
                        // source element as its action's target; otherwise the merged element is
                        // the target. Sub-actions are copied with the same target.
                        if (applicableActions.none { it.type == action.type && it.index == action.index }) {
                            if (isStickerPair()) {
                                applicableActions.add(ElementAction(this@EditorActivity, action.type, source, action.index).also { a ->
                                    action.subActions.forEach { a.subActions.add(ElementAction(this@EditorActivity, it.type, source, it.index)) }
                                })
                            } else {
                                applicableActions.add(ElementAction(this@EditorActivity, action.type, this, action.index).also { a ->
                                    action.subActions.forEach { a.subActions.add(ElementAction(this@EditorActivity, it.type, this, it.index)) }
                                })
                            }

                        }
                    }
                }

                applicableActions.apply {
                    // TextStyleAll replaces the individual bold, italic and underline toggles.
                    if (any { it.type == ElementActionType.TextStyleAll })
                        removeAll(TextStyleActionFilter)

                    // Alignment actions go when nothing is selected, or when any selected element
                    // lacks the position permission for its type.
                    if (selectedElements.isEmpty() || selectedElements.any { !it.permitted("%s_position".format(it.type.inPermissions)) }) {
                        removeAll(AlignmentActionFilter)
                    }

                    // A sticker pair drops the transform, colour, stroke, shadow, layers and
                    // replace actions and is then sorted.
                    if (isStickerPair()) {
                        removeAll { a -> a.type in listOf(
                            ElementActionType.TransformYourText,
                            ElementActionType.ChangeColor,
                            ElementActionType.AddStroke,
                            ElementActionType.AddShadow,
                            ElementActionType.Layers,
                            ElementActionType.Replace
                        ) }

                        sortBy(ElementActionTypeRef)
                    } else {
                        // sameCount means every given element is selected. Only then are Group
                        // (outside the company flow) and Layers (while no sheet is open) added.
                        val sameCount = selectedElements.size == editorElements.size

                        val sheetIsOpen = sheetFragment != null

                        if (sameCount && !isInCompanyFlow)
                            add(ElementAction(this@EditorActivity, ElementActionType.Group, this@element))

                        if (sameCount && !sheetIsOpen)
                            add(ElementAction(this@EditorActivity, ElementActionType.Layers, this@element))

                        sortBy(ElementActionTypeRef)

                        if (sameCount) {
                            // Moves the group action to the front, right after the layers action if present
                            firstOrNull(GroupActionFilter)?.let { groupAction ->
                                removeAll(GroupActionFilter)
                                // With no layers action, indexOfFirst gives -1, so group goes to
                                // index 0; with a sheet open it also goes to 0.
                                add(if (sheetIsOpen) 0 else indexOfFirst(LayersActionFilter) + 1, groupAction)
                            }
                        }
                    }
                }
            }

            // The pickers are updated for the text of a sticker pair, otherwise for the merged
            // element.
            updateExistingPickers(
                if (editorElements.size == 2 && editorElements.first().stickerTexts?.contains(editorElements.last()) == true)
                    editorElements.last()
                else
                    element,
                isInUiTransition,
                element.applicableActions
            )

            // The merged element's own list is returned, so the caller holds the same list that
            // the element keeps.
            return element.applicableActions
        } else {
            // Single selection
            return editorElements.single().let { element ->
                element.applicableActions.let {
                    // Single selection: while no sheet is open, a group of more than one
                    // sub-element, or a sticker with texts, gets Layers at the front of a copy;
                    // otherwise the element's own list is returned. Either way the pickers are
                    // updated with the list returned.
                    if (sheetFragment == null) {
                        val subElements = element.subElements
                        val stickerTexts = element.stickerTexts

                        if ((element.type == ElementType.group && subElements != null && subElements.size > 1) || !stickerTexts.isNullOrEmpty()) {
                            it.toMutableList().apply { add(0, ElementAction(this@EditorActivity, ElementActionType.Layers, element)) }

                        } else it

                    } else it
                }.also { updateExistingPickers(element, isInUiTransition, it) }
            }
        }
    }

    var nextAction: String? = null
    var layerElements: List<EditorElement> = emptyList()
    val pendingChanges = ArrayList<Any>()
    open val layoutIdOrDefault: Int = 0
    val _overlayVisible = MutableStateFlow(true)

    /**
     * Null here; a subclass returns its open sheet. showLayers refuses while it is set,
     * closePullOutPicker acts only on it, and the multi-selection adds no Layers action while it
     * is set.
     */
    open val sheetFragment: ScreenFragment?
        get() = null

    /**
     * False here. While true, the actions are listed at once on selection, the close button
     * replaces the add button, and the bottom bar rules step back.
     */
    open val isEditingText: Boolean
        get() = false

    open val isPreviewMode: Boolean
        get() = false

    open val defaultFragment: ScreenFragment?
        get() = null

    open val canAddElements: Boolean
        get() = false

    /** Whether a background change is being animated on the page (the background layers are rebuilt while it is). */
    var isAnimating = false

    fun dismiss() {
        dismissed = true
    }

    /**
     * The argument is a hide flag, so setOverlayVisible(false) makes the overlay visible.
     */
    fun setOverlayVisible(hide: Boolean) {
        _overlayVisible.update { !hide }
    }

    fun setToolbarVisible(hide: Boolean) {
        // While the bottom bar is in use the top bar can only be hidden here
        if (hasBottomBar() && !isEditingText && !hide) return

        val view = if (hide) View.GONE else View.VISIBLE

        // The toolbar view and the composed top bar's flow change together.
        toolbar?.visibility = view

        isTopBarVisible.update { !hide }
    }

    override fun handleBackOnScreen(): Boolean {
        // The keyboard and immersive mode are reset on every back press, even one the base class
        // then handles. Order of handling: the base class, secondary tools, the QR screen, then
        // the pull-out.
        hideKeyboardDefault()
        applyImmersiveMode()

        if (super.handleBackOnScreen()) return true
        // An element's slider (Opacity, Stroke, Spacing) in the secondary tools closes first, as in the sticker editors
        if (hideSecondaryToolsIfOpen()) return true
        // The QR code screen (EditorOnQr) closes on back and once its code is inserted (QrEffect.Finished): the bars come back.
        supportFragmentManager.fragments.filterIsInstance<ScreenFragment>().firstOrNull(QrFragmentFilter)?.let {
            // The QR screen is removed, its container hides, and setFullscreenOverlay(false)
            // brings the bars back.
            removeFragment(it)
            (findCachedViewById(ViewIds.qrCodeContainer) as FrameLayout).visibility = View.GONE
            setFullscreenOverlay(false)
            return true
        }
        // An open pull-out is no screen of the back stack: back (and a picker's own close) closes it, not the editor
        if (pullOutFragment() == null) return false
        FlushPullOutPickerAction(this)
        togglePullOutPicker(false)
        // The layers sheet, which the flush keeps (so every later back came here again), goes too; closed after the
        // pull-out, which then stays closed
        closePullOutPicker()
        return true
    }

    fun setupCoordinatorBehavior() {
        log("setupCoordinatorBehavior")

        // The behavior is created once, with pullOutState and NoDragCallback, and reused, so
        // reattaching it after an unlock keeps the same instance.
        if (behavior == null) {
            behavior = NestedScrollViewBehavior(pullOutState).apply { setDragCallback(NoDragCallback()) }
        }

        (appBarLayout?.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior = behavior
    }

    fun showFragmentOverlay(fragment: ScreenFragment) {
        // The overlay's title is set before the fragment goes into R.id.container.
        findViewById<TextView>(ViewIds.tvEditorOverlayTitle).setText(R.string.select_an_option)
        showFragment(fragment, R.id.container, Transition.OPEN, true)
    }

    fun showErrorDialog(reason: String, t: Throwable, data: JSONObject?) {
        // With data, the suggest-contact dialog sends the reason, the error and the data; without
        // data, the error dialog contacts support with the reason and the error only.
        if (data != null) {
            showSuggestContactDialog(reason, onContactClick = { contactSupport(reason, t, data) })
        } else {
            showContactErrorDialog(reason, t, onContactClick = { contactSupport(reason, t) })
        }
    }

    open fun showFontPicker(preselectedElement: EditorElement?, silentUpdate: Boolean): Unit? = preselectedElement?.run {
        // A null element returns null and does nothing. The current action becomes the element's
        // font action unless it already is one.
        if (currentAction?.type != ElementActionType.TextFont)
            currentAction = applicableActions.firstOrNull { it.type == ElementActionType.TextFont }

        selectedElement = this
        editorText = text ?: ""
        // The element's permissions go into restrictions under its type's permission key, so the
        // picker sees them.
        restrictions.put(type.inPermissions, permissions)

        val fragment = Screen.PULL_OUT_FONT_PICKER.create()
        // Style, uploaded flag and font size come from the font settings, with an empty style,
        // false and 0 when they are missing.
        ColorUtils2.withArgs(
            fragment,
            "argElementType" to type.ordinal,
            "argStyle" to (textSettings?.fontSettings?.style ?: ""),
            "argFamilyIsUploaded" to (textSettings?.fontSettings?.family?.isUploaded() ?: false),
            "argFontSize" to (textSettings?.fontSize ?: 0f)
        )
        fragment.setArgText(text)
        fragment.setArgFont(textSettings?.fontSettings?.family?.name)

        if (silentUpdate) {
            fragment.getOrCreateArguments().putString("argRestrictions", restrictions.toString())

            Event("cmdSilentUpdate", fragment.arguments).postDelayed(0L)
        } else {
            doWhenRunning { EditorShowFontPickerScreen(fragment)(this@EditorActivity) }
        }
    }

    fun showProgress(indeterminate: Boolean) {
        // Shows the progress overlay as indeterminate when asked, or when it is not yet visible; a
        // visible bar is left as it is when indeterminate is false.
        if (indeterminate || findViewById<FrameLayout>(ViewIds.flProgress).visibility != View.VISIBLE) {
            findViewById<FrameLayout>(ViewIds.flProgress).showView()
            findViewById<ProgressBar>(ViewIds.progressBar).isIndeterminate = true
        }
    }

    open fun hideProgress(hideIfDefinite: Boolean) {
        // hideIfDefinite true hides only an indeterminate bar; false always hides it.
        if (!hideIfDefinite || findViewById<ProgressBar>(ViewIds.progressBar).isIndeterminate)
            findViewById<FrameLayout>(ViewIds.flProgress).hideView()
    }

    /**
     * The AI write text action uses the locked layout for users without plus or company access;
     * every other action uses the normal layout.
     */
    final override fun getItemViewType(i: Int) = if (items[i].type == ElementActionType.AiWriteText && !hasPlusOrCompanyAccess()) 1 else 0

    final override fun getItemLayoutId(viewType: Int) =
        if (viewType == 1)
            R.layout.item_element_action_locked
        else
            R.layout.item_element_action

    final override fun emptyViewLayoutId() = R.layout.item_element_action_empty

    final override fun onDataEmpty() = Unit

    /** Its list has no empty message of its own: the window's tvEmpty is a pull-out page's, which it showed. */
    final override val emptyView: View? get() = null

    final override fun applyWindowFlags() {
        // Clears the translucent status and navigation bar flags
        if (isDialog || !isLandscape && isTablet || isChromebook(this)) {
            window.clearFlags(201326592)
        }
    }

    fun showLayers(openOverlayForClosedSheet: Boolean): Boolean {
        var result = false

        // Works only while no sheet is open, and only if the subclass makes a picker. Images are
        // taken out of the selection for layers; if any were removed, elements and layerElements
        // take the rest and the action list is rebuilt for it, so [text, image, shape] becomes
        // [text, shape].
        if (sheetFragment == null) {
            createPickerFragment(openOverlayForClosedSheet)?.let { picker ->
                elements.toMutableList().let { updated ->
                    if (updated.removeAll { it.type == ElementType.image }) {
                        elements = updated
                        layerElements = updated

                        setItems(getApplicableActionsForElements(updated))
                    }
                }

                // The picker opens through doWhenRunning, yet true is returned right away.
                doWhenRunning { showPullOut(picker) }

                result = true
            }
        }

        return result
    }

    fun reloadEditor() {
        // The keyboard and secondary tools go before the editor is laid out again without
        // animation and redrawn.
        hideKeyboardDefault()

        hideSecondaryToolsIfOpen()

        refreshEditor(false)
    }

    open fun showTextEditor(preselectedElement: EditorElement?, openOnTextCategory: Boolean): Unit? = preselectedElement?.run {
        if (currentAction?.type != ElementActionType.EditText)
            currentAction = applicableActions.firstOrNull { it.type == ElementActionType.EditText }

        selectedElement = this
        editorText = text ?: ""

        // Restricted text options open a chooser overlay of those options instead of the editor.
        // Otherwise the editor opens only with the change-content permission and no open sheet.
        val options = textOptions()
        if (!options.isNullOrEmpty()) {
            val fragment = Screen.RESTRICTED_PICKER.create()
            ColorUtils2.withArgs(fragment, "argOptions" to options.toTypedArray())
            fragment.setArgType(RestrictedContentType.text.ordinal)
            showFragmentOverlay(fragment)
        } else if (permitted("text_change_content") && sheetFragment == null) {
            // A new element waits 500 ms before the editor opens; the permissions go into
            // restrictions just before it opens.
            runDelayed(if (openOnTextCategory) 500L else 0L) {
                restrictions.put(type.inPermissions, permissions)
                doWhenRunning { ShowTextEditorPicker(this@run)(this@EditorActivity) }
            }
        }
    }

    /**
     * Opens [fragment] in the pull-out picker (closing open secondary tools first when [show] is
     * set, as loadAndShowInPulloutPicker does), at a height of at least [minHeight] px when given.
     */
    fun showPullOut(fragment: ScreenFragment, show: Boolean = false, minHeight: Int? = null) {
        loadAndShowInPulloutPicker(fragment, show)
        // minHeight calls togglePullOutPicker again with only a desired height. forceHeight is
        // then false, so the height is capped at half the coordinator's height.
        if (minHeight != null)
            togglePullOutPicker(true, desiredHeight = minHeight)
    }

    /** Closes the pull-out picker, then runs [andThen]. */
    fun hidePullOut(andThen: () -> Unit) {
        hidePullOutPicker()
        // andThen runs right after, whether or not a picker had been shown.
        andThen()
    }

    /**
     * Forgets what the last pull-out left in the picker's state (expansion, lock, keyboard offset, heights), so
     * the next screen opens the picker afresh.
     */
    fun resetPulloutState() {
        pullOutState.apply {
            expanded = false
            locked = false
            forceHeight = false
            offsetFromKeyboard = null
            desiredHeight = null
            lockedHeight = null
        }
    }

    fun hidePullOutPicker(): Boolean {
        // The bottom bar's selected action is cleared even when nothing was shown.
        bottomBarActionFlow.update { null }

        val wasShown = pullOutState.shown

        if (wasShown) {
            // The element action row comes back fully opaque while the bottom bar is in charge.
            if (hasBottomBar() && !isEditingText) {
                findViewById<FrameLayout>(ViewIds.rlEditorAction).run {
                    alpha = 1f
                    visibility = View.VISIBLE
                }
            }

            // The picker's screens go and it closes, unless the layers sheet (which the flush keeps) stands in it: a
            // slider opened from Layers (showSecondaryTools) left it unseen; the editor is refreshed only if a picker had
            // actually been shown.
            FlushPullOutPickerAction(this)
            if (sheetFragment == null) togglePullOutPicker(false)
            refreshEditor(false)
        }

        // True only if a picker had been shown.
        return wasShown
    }

    override fun finish() {
        super.finish()
        // onDismiss runs after the base finish, every time.
        onDismiss?.invoke()
    }

    /**
     * The pull-out sits under the app bar: an expanded app bar ([hide]) pushes the pull-out down,
     * a collapsed one lets it cover the editor. [animate] null = the app bar's default animation.
     */
    final override fun setAppBarExpanded(animate: Boolean?, hide: Boolean) {
        val wasEnabled = pullOutState.enabled

        // enabled follows !hide, so visible (shown and enabled) is false while the app bar is
        // expanded.
        pullOutState.enabled = !hide

        super.setAppBarExpanded(animate, hide)

        // Rotation depends on hide compared with the old enabled flag, read before the flip. A
        // null animate rotates the same way as true.
        if (hide != wasEnabled)
            rotateExpandChevron(animate != false)
    }

    fun showcaseExport(andDo: () -> Unit) {
        // When the showcase was already shown, andDo runs at once. Otherwise the target waits for
        // the top bar's layout and is the box around the Save and Share buttons' bounds; if no
        // bounds are found, nothing shows and andDo does not run.
        if (ShowcaseUtils.shouldShow(R.string.prefsShowcaseEditorMore)) findViewById<ComposeView>(ViewIds.cvEditorTopBar)?.onLaidOut {
            val bounds = Rect().apply {
                val exportActionBounds = selectionFlow.value.filter {
                    it.type in listOf(
                        EditorTopBarActionType.SAVE,
                        EditorTopBarActionType.SHARE
                    )
                }.mapNotNull(ExportActionBounds(this@EditorActivity)).toSet()

                // Each side takes the outermost edge of all the buttons' rects; any missing side
                // ends the showcase without running andDo.
                left = exportActionBounds.minOfOrNull { it.left } ?: return@onLaidOut
                top = exportActionBounds.minOfOrNull { it.top } ?: return@onLaidOut
                right = exportActionBounds.maxOfOrNull { it.right } ?: return@onLaidOut
                bottom = exportActionBounds.maxOfOrNull { it.bottom } ?: return@onLaidOut
            }

            bounds.let {
                ShowcaseTarget(
                    it,
                    getTextResource(R.string.export),
                    getTextResource(
                        if (isBackgroundRemoverFlavor)
                            R.string.editor_export_button_hint
                        else
                            R.string.editor_customize_button_hint
                    )
                ).apply {
                    // d is set to half the box's width in portrait or half its height in
                    // landscape, in dp; a box 96 dp wide in portrait gives 48.
                    d = (if (isLandscape) it.height() else it.width()).pxToDp() / 2
                }
            }.let { target ->
                ShowcaseUtils.showShowcase(
                    this@EditorActivity,
                    target,
                    R.string.prefsShowcaseEditorMore,
                    actionOnDismiss = { andDo() }
                )
            }
        }
        else andDo()
    }

    open fun showcaseOrderPrint(): Boolean {
        // True when Print is in the top bar and enabled, even though the showcase itself still
        // waits for the layout and for the button's recorded bounds. False otherwise, which lets
        // showcaseFallback try animations. Dismissing it moves on to animations.
        return selectionFlow.value.find { it.type == EditorTopBarActionType.PRINT }?.let { action ->
            if (action.enabled) {
                findViewById<ComposeView>(ViewIds.cvEditorTopBar)?.onLaidOut {
                    topBarActionBounds[EditorTopBarActionType.PRINT]?.let {
                        ShowcaseTarget(
                            it,
                            getTextResource(R.string.order_print),
                            getTextResource(R.string.print_professionally_at_the_lowest_prices_etc)
                        )
                    }
                    ?.let { showcaseTarget ->
                        ShowcaseUtils.showShowcase(
                            this@EditorActivity,
                            showcaseTarget,
                            R.string.prefsShowcasePrint,
                            OrderPrintShowcaseAction(this@EditorActivity),
                            actionOnDismiss = { onShowcaseDismissed(EditorTopBarActionType.PRINT) }
                        )
                    }
                }
                true
            } else false
        } ?: false
    }

    open fun showcaseAnimation(): Boolean {
        // Same shape as showcaseOrderPrint, for the Animation button; its dismissal ends the
        // sequence, since onShowcaseDismissed does nothing for ANIMATION.
        return selectionFlow.value.find { it.type == EditorTopBarActionType.ANIMATION }?.let { action ->
            if (action.enabled) {
                findViewById<ComposeView>(ViewIds.cvEditorTopBar)?.onLaidOut {
                    topBarActionBounds[EditorTopBarActionType.ANIMATION]?.let {
                        ShowcaseTarget(
                            it,
                            getTextResource(R.string.page_animations),
                            getTextResource(R.string.set_transitions_between_pages_animate_elements_together_etc)
                        )
                    }
                        ?.let { showcaseTarget ->
                            ShowcaseUtils.showShowcase(
                                this@EditorActivity,
                                showcaseTarget,
                                R.string.prefsShowcaseAnimation,
                                AnimationShowcaseAction(this@EditorActivity),
                                actionOnDismiss = { onShowcaseDismissed(EditorTopBarActionType.ANIMATION) }
                            )
                        }
                }
                true
            } else false
        } ?: false
    }



    /**
     * True only while closePullOutScreen removes a screen.
     */
    var isHidingPullOut: Boolean = false













    fun closePullOutScreen(): Boolean {
        // Only a screen above the first one closes; the first pull-out screen itself is never
        // removed here. With one screen open, nothing happens and false is returned.
        val topOfStack = secondaryPullOutFragment()
        var closed = false
        if (topOfStack != null) {
            isHidingPullOut = true
            removeFragment(topOfStack)
            resetCurrentMainScreen()
            hideKeyboard()
            (findCachedViewById(ViewIds.qrCodeContainer) as FrameLayout).visibility = View.GONE
            // The menu stays extended while the first pull-out remains, and the bottom bar comes
            // back.
            setSecondaryMenu(pullOutFragment() != null)
            setBottomBarHidden(false)
            isHidingPullOut = false
            closed = true
        }
        return closed
    }

    /**
     * Highlights Pages first (once, [showcasePrefsKey]) when the bottom bar enables it: a tap on it opens the pages, then
     * the showcase goes on ([PagesShowcaseAction], [PagesShowcaseDone]). Without Pages, or shown before, it goes on at
     * once ([continueShowcase]).
     */
    open fun showcasePagesAndExport() {
        if (bottomBarActionStates.value[EditorBottomBarAction.PAGES] == true) {
            (findCachedViewById(ViewIds.cvEditorBottomBar) as ComposeView?)?.onLaidOut {
                bottomBarActionRects[EditorBottomBarAction.PAGES]?.let { rect ->
                    val title = getTextResource(R.string.pages)
                    val description = getTextResource(R.string.view_edit_add_and_remove_pages)
                    // If showShowcase returns false, the sequence goes on at once; if it returns
                    // true, PagesShowcaseAction takes over from the tap.
                    if (!ShowcaseUtils.showShowcase(
                        this@EditorActivity,
                        ShowcaseTarget(rect, title, description),
                        showcasePrefsKey,
                        PagesShowcaseAction(this@EditorActivity)
                    ))
                        continueShowcase()
                }
            }
        } else
            continueShowcase()
    }

    /** Opens the pages (the Pages panel), then runs [andDo]. */
    fun openPages(andDo: () -> Unit) {
        openPagesPanel()
        andDo()
    }

    /** The animations showcase, when it is due ([showcaseAnimation]); false when it is not shown. */
    fun showcaseAnimationIfNeeded(): Boolean = showcaseAnimation()

    /** The showcase goes on once the editor is ready: Export, else the fallback (order print, else animations). */
    fun continueShowcase() = doWhenEditorReady {
        // Export first; when export is not due, order print, then animations.
        if (!showcaseExport())
            showcaseFallback()
    }

    final override fun onItemClick(position: Int, v: View) {
        val action = items[position]
        // Every tap is logged before processing. A failure is logged with the element and action
        // types and reported as editor_error instead of escaping the click; cancellation
        // propagates.
        try {
            logEditorAction(action.type.name)
            processElementAction(action, position, null, v)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Logger2.exception(Exception("Error processing element ${action.element.type}, action ${action.type}", e))
            reportError("editor_error", e, null)
        }
    }

    fun hideSecondaryToolsIfOpen(): Boolean {
        val hadSecondaryTools = secondaryToolsView != null

        if (hadSecondaryTools) {
            hideKeyboard()

            // The field is cleared before the fade, so a showSecondaryTools call during the fade
            // finds no open tools.
            secondaryToolsView?.let { sv ->
                secondaryToolsView = null
                sv.fadeOut(completion = { sv.visibility = View.GONE })
                // The app bar's elevation goes back to 0.
                appBarLayout?.let { AppBarHelper.applyElevation(0, it) }
            }
        }

        // True if tools were open, which lets back handling stop there.
        return hadSecondaryTools
    }

    open fun togglePullOutPicker(
        on: Boolean,
        desiredHeight: Int? = null,
        forceUpdate: Boolean = false,
        fullscreen: Boolean = false,
        forceHeight: Boolean = false
    ) {
        // 0 before the first measure; in that case the final branch waits for a measure and calls
        // again with the same arguments.
        val availableHeight = coordinatorLayout?.measuredHeight ?: 0
        val fragment = currentFragment
        val state = pullOutState

        if (on) {
            // Opening stamps lastOpenedTime; onOffsetChanged ignores a drag-to-close within 500 ms
            // of it.
            state.lastOpenedTime = System.currentTimeMillis()
        } else {
            // Closing updates the menu and the bottom bar for whatever screens remain, clears the
            // title and icon, hides the keyboard, runs pending fragment transactions, lays the
            // editor out again, restores pan mode, and drops the keyboard offset and the bottom
            // bar's selected action.
            setSecondaryMenu(pullOutFragment() != null || secondaryPullOutFragment() != null)
            (findCachedViewById(ViewIds.ivPickerIcon) as ImageView).visibility = View.GONE
            (findCachedViewById(ViewIds.tvPickerTitle) as TextView).visibility = View.GONE
            (findCachedViewById(ViewIds.tvPickerTitle) as TextView).text = null
            // The bottom bar stays hidden while a second pull-out screen remains.
            setBottomBarHidden(secondaryPullOutFragment() != null)
            hideKeyboard()
            doWhenRunning { supportFragmentManager.executePendingTransactions() }
            updateEditorLayout(null, true)
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
            applyImmersiveMode()
            state.offsetFromKeyboard = null
            bottomBarActionFlow.update { null }
        }

        run {
            // Pages and video parts that can't take new parts keep their per-page actions
            if (!on && items.any { action ->
                    action.element.type == ElementType.page || action.element.type == ElementType.videoPart &&
                            action.element.applicableActions.none { it.type == ElementActionType.PartAdd }
                }) {
                // updateActionPanel with close false shows the action row again for the selection,
                // and the rest of this block is skipped.
                updateActionPanel(close = false)
                return@run
            }

            // For pickers other than the text editor, AI text, animations and license payment, or
            // with no selection, only the per-page actions bar reacts: it fades out on open, and
            // fades in on close while the tool menu is off. With one of those pickers and a
            // selection, the tool menu is forced to the opposite of on, without animation.
            if (fragment?.screen != Screen.PULL_OUT_TEXT_EDITOR
                && fragment?.screen != Screen.PULL_OUT_AI_TEXT
                && fragment?.screen != Screen.PULL_OUT_ANIMATIONS
                && fragment?.screen != Screen.PULL_OUT_MEDIA_LICENSE_PAYMENT
                || selectedElements.isEmpty()
            ) {
                if (showsActionsPerPage() && on) {
                    val layout = findCachedViewById(ViewIds.llEditorActionPerPage) as LinearLayout
                    layout.fadeOut(300)
                } else if (showsActionsPerPage() && !canEdit) {
                    val layout = findCachedViewById(ViewIds.llEditorActionPerPage) as LinearLayout
                    layout.fadeIn(300, {
                        actionVisible.update { true }
                    })
                }
            } else {
                toggleToolMenuOn(!on, animate = false, force = true)
            }
        }

        if (availableHeight > 0) {
            // The height is the desired height, plus the fake scroll view's height when forced
            // without a keyboard offset, capped at half the available height, or at all of it when
            // forced. With 1600 px available and not forced, a wish of 500 gives min(500, 800) =
            // 500, and a wish of 1000 gives 800.
            val height = if (on && desiredHeight != null) {
                min(
                    desiredHeight + (if (forceHeight && !state.hasKeyboardOffset())
                        (findCachedViewById(ViewIds.nsvExpandFakeScrollView) as NestedScrollView).height else 0),
                    availableHeight / (if (forceHeight) 1 else 2)
                )
            } else {
                null
            }

            // The wrapper gets a fixed height only when forced, and -1 (MATCH_PARENT) otherwise;
            // it is shortened by heightOffset unless the container itself is resized.
            val wrapperHeight = if (height != null && forceHeight) {
                height - (if (state.resizesContainer) 0 else heightOffset)
            } else {
                -1
            }

            // With resizesContainer, the container is sized to the height minus the fake scroll
            // view, and half a dp less when the height was capped below the wish; a WRAP_CONTENT
            // container is left alone. At density 2, a cap of 800 under a wish of 1000 with a 60
            // px handle gives 800 - 60 - 1 = 739.
            if (height != null && desiredHeight != null && state.resizesContainer) {
                val pullOutContainer = ViewIds.rlPullOutContainer
                if ((findCachedViewById(pullOutContainer) as FragmentContainerView?)?.layoutParams?.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                    val shrunk = height < desiredHeight
                    val fakeScrollView = ViewIds.nsvExpandFakeScrollView
                    val containerHeight = height - (findCachedViewById(fakeScrollView) as NestedScrollView).measuredHeight -
                            (if (shrunk) dpToPx(0.5f).toInt() else 0)

                    if ((findCachedViewById(pullOutContainer) as FragmentContainerView?)?.layoutParams?.height != containerHeight) {
                        (findCachedViewById(pullOutContainer) as FragmentContainerView?)?.layoutParams?.height =
                            height - (findCachedViewById(fakeScrollView) as NestedScrollView).measuredHeight -
                                    (if (shrunk) dpToPx(0.5f).toInt() else 0)
                        (findCachedViewById(pullOutContainer) as FragmentContainerView?)?.requestLayout()
                    }
                }
            }

            val pullOutWrapper = ViewIds.flPullOutWrapper
            // A layout is requested only when the wrapper's height actually changes.
            if ((findCachedViewById(pullOutWrapper) as FrameLayout).layoutParams.height != wrapperHeight) {
                (findCachedViewById(pullOutWrapper) as FrameLayout).layoutParams.height = wrapperHeight
                (findCachedViewById(pullOutWrapper) as FrameLayout).requestLayout()
            }

            if (!fullscreen) {
                // Not fullscreen: a keyboard offset or a forced height hides both the bottom bar
                // and the action bar.
                if (state.hasKeyboardOffset() || forceHeight) {
                    setBottomBarHidden(true)
                    (findCachedViewById(ViewIds.rlElementActionsBar) as RelativeLayout).visibility = View.GONE
                }

                // Same shown state without forceUpdate: only a relayout, and nothing more if the
                // desired height is also unchanged; a new height goes on to resize the app bar.
                if (state.shown == on && !forceUpdate) {
                    updateEditorLayout(null, true)
                    if (desiredHeight == state.desiredHeight) return
                }

                // Closing hands the closed fragment to onPullOutClosed and lets the app bar fill
                // (-1). Opening gives the app bar what the pull-out leaves: the available height
                // minus the pull-out's height, or half of it without a height; 1600 and 500 leave
                // 1100.
                val appBarHeight = if (!on) {
                    onPullOutClosed(fragment)
                    -1
                } else if (height != null) {
                    availableHeight - height
                } else {
                    availableHeight / 2
                }

                Logger2.debug("togglePullOutPicker: $on, $appBarHeight ($desiredHeight, $height)")
                appBarLayout?.layoutParams?.height = appBarHeight
                appBarLayout?.requestLayout()

                // Nested scrolling is locked again 200 ms after an open with a known height.
                if (on && height != null) {
                    Event("cmdToggleNestedScrollingLock", flag = true).postDelayed(200L)
                }
            } else if (on) {
                // Fullscreen open: the app bar is not resized; the editor is laid out without
                // animation, and scrolling locks as well.
                updateEditorLayout(null, false)
                Event("cmdToggleNestedScrollingLock", flag = true).postDelayed(200L)
            }

            // The state is stored only at the end of a measured pass, so the early return above
            // keeps the old values.
            state.shown = on
            state.fullscreen = fullscreen
            state.forceHeight = forceHeight
            state.desiredHeight = desiredHeight
            state.currentHeight = height
        } else {
            // Retry once the layout has been measured
            coordinatorLayout!!.addLayoutListener({ it.measuredHeight != availableHeight }) {
                togglePullOutPicker(on, desiredHeight, forceUpdate, fullscreen, forceHeight)
            }
        }
    }

    fun initializeKeyboardHeightObserver() {
        // isChromebook chooses which keyboard path runs in the window listener below.
        val runsArc = isChromebook(this)

        // lastHeight is captured by the listener and shared across its calls.
        var lastHeight = coordinatorLayout?.measuredHeight ?: 0
        editorTooltip = coordinatorLayout?.addLayoutListener(immediate = true) {
            val height = coordinatorLayout?.measuredHeight ?: 0

            // A changed coordinator height applies a shown picker again with all its settings and
            // forceUpdate; with no picker shown, only the editor is laid out again.
            if (height != lastHeight) {
                lastHeight = height

                if (pullOutState.shown)
                    togglePullOutPicker(true, pullOutState.desiredHeight, true, pullOutState.fullscreen, pullOutState.forceHeight)
                else
                    updateEditorLayout(null, true)
            }
        }

        editorViewLayoutObserver = (findCachedViewById(ViewIds.rlEditorView) as RelativeLayout)
            .addLayoutListener(immediate = true) {
                val r = Rect()
                window.decorView.getWindowVisibleDisplayFrame(r)
                val newWindowHeight = r.height()

                if (newWindowHeight != lastWindowHeight) {
                    // The keyboard height is the decor view's height minus the visible frame; 2000
                    // and 1300 give 700.
                    val newKeyboardHeight = window.decorView.height - newWindowHeight

                    // On Chromebooks with a keyboard offset, a keyboard turns the tool menu flag
                    // off and sizes the picker to the offset plus the keyboard height; when the
                    // keyboard goes away after having had a height, focus is cleared and the
                    // picker closes. Elsewhere a keyboard offset only applies the picker again as
                    // it was.
                    if (runsArc && pullOutState.hasKeyboardOffset()) {
                        if (newKeyboardHeight > 0) {
                            canEdit = false
                            appBarLayout?.let { AppBarHelper.applyElevation(0, it) }

                            if (pullOutState.hasKeyboardOffset())
                                togglePullOutPicker(true, pullOutState.offsetFromKeyboard?.plus(newKeyboardHeight), true)
                        } else if (keyboardHeight > 0) {
                            window?.currentFocus?.clearFocus()
                            togglePullOutPicker(false)
                        }
                    } else if (pullOutState.hasKeyboardOffset()) {
                        togglePullOutPicker(true, pullOutState.desiredHeight, true, pullOutState.fullscreen, pullOutState.forceHeight)
                    }

                    // Both values are updated on every change of the visible height, whichever
                    // branch ran.
                    keyboardHeight = newKeyboardHeight
                    lastWindowHeight = newWindowHeight
                }
            }
    }

    final override fun show(
        transition: Transition?,
        addToBackStack: Boolean,
        screen: ScreenFragment,
        replace: Boolean,
        containerId: Int,
        allowStateLoss: Boolean
    ) {
        // Every show of the base class is wrapped in doWhenRunning; the labelled super call
        // reaches the base implementation from inside the lambda.
        doWhenRunning {
            super@EditorActivity.show(transition, addToBackStack, screen, replace, containerId, allowStateLoss)
        }
    }










    /**
     * @return `true` if the tool menu's shown state changed
     */
    open fun toggleToolMenuOn(on: Boolean, animate: Boolean = true, force: Boolean = false): Boolean {
        /**
         * With a bottom bar, the tool menu can't be turned on unless text is being edited and every
         * selected element is **editable in print flow**
         */
        val toolsLocked = hasBottomBar() &&
                !(isEditingText && selectedElements.all { it.isEditableInPrintFlow }) &&
                on

        if (toolsLocked)
            return false

        // toggled is compared with the old canEdit before it is overwritten; a locked request has
        // already returned false without changing anything.
        val toggled = on != canEdit

        canEdit = on

        // Popups close and any running pulse is cancelled on every call, and the list's scale goes
        // back to 1 in case a pulse was cut short.
        dismissPopupsExcept(null)

        Logger2.log("toggling tool menu ${if (on) "on" else "off"}")

        barAnimator?.run {
            cancel()
        }

        recyclerView.run {
            scaleX = 1f
            scaleY = 1f
        }

        if (on) {
            // Turning on anchors the list again: below the close or add button in landscape, after
            // it in portrait, with every earlier anchor removed.
            val recyclerParams = recyclerView.layoutParams as RelativeLayout.LayoutParams
            recyclerParams.removeRule(RelativeLayout.LEFT_OF)
            recyclerParams.removeRule(RelativeLayout.RIGHT_OF)
            recyclerParams.removeRule(RelativeLayout.END_OF)
            recyclerParams.removeRule(RelativeLayout.BELOW)

            if (isLandscape)
                recyclerParams.addRule(RelativeLayout.BELOW, if (isEditingText) R.id.bCloseActions else R.id.bAdd)
            else
                recyclerParams.addRule(RelativeLayout.END_OF, if (isEditingText) R.id.bCloseActions else R.id.bAdd)

            recyclerView.layoutParams = recyclerParams
        }

        if (!on) {
            // Off: the per-page header fades in while text is edited (unless forced), and the
            // action bar fades out; the fade's end makes the bar visible again if the menu was
            // turned back on in the meantime.
            if (isEditingText && !force)
                findViewById<LinearLayout>(R.id.llEditorActionPerPage).fadeIn(300, end = {
                    actionHeaderVisible.update { true }
                })

            findViewById<RelativeLayout>(R.id.rlElementActionsBar).fadeOut(applyTransition = true, end = {
                if (canEdit)
                    findViewById<RelativeLayout>(R.id.rlElementActionsBar).visibility = View.VISIBLE
            })
        } else if (animate) {
            // A real switch shows the bar animated, hides the header during text editing, pulses
            // the list to 1.2 and back (200 ms each way), then offers the add button showcase; an
            // unchanged state only pulses.
            val isSwitch = toggled

            if (isSwitch) {
                findViewById<RelativeLayout>(R.id.rlElementActionsBar).showAnimated(300, start = {
                    if (isEditingText)
                        findViewById<LinearLayout>(R.id.llEditorActionPerPage).fadeOut(300, end = {
                            actionHeaderVisible.update { false }
                        })

                    ObjectAnimator.ofPropertyValuesHolder(
                        recyclerView,
                        PropertyValuesHolder.ofFloat("scaleX", 1.2f),
                        PropertyValuesHolder.ofFloat("scaleY", 1.2f)
                    ).apply {
                        duration = 200L
                        repeatCount = 1
                        repeatMode = ValueAnimator.REVERSE
                        start()

                        barAnimator = this
                    }
                }, end = {
                    if (canEdit) {
                        val bAdd = findViewById<FrameLayout>(R.id.bAdd)

                        // The add showcase is offered only while the add button is visible; when
                        // it ends, the keyboard observers are taken off and created again.
                        if (bAdd.visibility == View.VISIBLE)
                            showShowcase(
                                showcaseTarget(
                                    bAdd,
                                    R.string.add_more_content,
                                    R.string.editor_add_button_hint
                                ),
                                R.string.prefsShowcaseEditorAdd,
                                onClickTarget = ToolMenuOnAction(this@EditorActivity),
                                end = {
                                    removeLayoutObservers()
                                    initializeKeyboardHeightObserver()
                                }
                            )
                    }
                })
            } else {
                ObjectAnimator.ofPropertyValuesHolder(
                    recyclerView,
                    PropertyValuesHolder.ofFloat("scaleX", 1.2f),
                    PropertyValuesHolder.ofFloat("scaleY", 1.2f)
                ).apply {
                    duration = 200L
                    repeatCount = 1
                    repeatMode = ValueAnimator.REVERSE
                    start()

                    barAnimator = this
                }
            }
        } else {
            // On without animation: the header hides at once during text editing, and the bar is
            // made visible and fully opaque.
            if (isEditingText) {
                findViewById<LinearLayout>(R.id.llEditorActionPerPage).visibility = View.GONE
                actionHeaderVisible.update { false }
            }

            findViewById<RelativeLayout>(R.id.rlElementActionsBar).run {
                alpha = 1f
                visibility = View.VISIBLE
            }
        }

        // The app bar moves up by the secondary tools' height, or back to 0 without them.
        appBarLayout?.let { setAppBarOffset(secondaryToolsView?.height ?: 0, it) }

        return toggled
    }

    final override fun setItems(items: Collection<ElementAction>?) {
        lifecycleScope.launchOnMain {
            // The add button is hidden while text is edited, shown for a null or empty list,
            // hidden when any action belongs to a page or to a video part that cannot add parts,
            // and shown otherwise. This runs through launchOnMain, while the list itself is set
            // right below.
            findViewById<FrameLayout>(R.id.bAdd).visibility = when {
                isEditingText -> View.GONE
                items == null || items.isEmpty() -> View.VISIBLE
                items.any { it.element.type == ElementType.page } -> View.GONE
                items.any { item ->
                    item.element.type == ElementType.videoPart &&
                            item.element.applicableActions.none { it.type == ElementActionType.PartAdd }
                } -> View.GONE
                else -> View.VISIBLE
            }

            // The close button shows only while text is being edited.
            findViewById<View>(R.id.bCloseActions).visibility = if (isEditingText) View.VISIBLE else View.GONE
        }

        super.setItems(items)
    }

    fun lockPullOutPicker(locked: Boolean) {
        pullOutState.run {
            // No change means no work.
            if (this.locked == locked) return

            Logger2.log("Locking pullout picker: $locked")

            // Unlocking expands the app bar and attaches the drag behavior again; locking
            // collapses the app bar and removes the behavior from it.
            if (!locked) {
                setAppBarExpanded(null, true)
                setupCoordinatorBehavior()
            } else {
                setAppBarExpanded(null, false)
                Logger2.log("clearCoordinatorBehavior")
                appBarLayout?.run {
                    (layoutParams as? CoordinatorLayout.LayoutParams)?.behavior = null
                }
            }

            this.locked = locked

            // The divider shows only when locked at a height below the desired one, for example
            // locked at 400 under a desired 600.
            val divider = locked && lockedHeight != null && desiredHeight != null && lockedHeight!! < desiredHeight!!
            findViewById<View?>(R.id.vDividerLimitedHeight)?.isVisible = divider

            // Locked with a height: that height minus the handle's fake scroll view, and half a dp
            // less with the divider; otherwise WRAP_CONTENT, also when locked without a height.
            findViewById<FragmentContainerView?>(R.id.rlPullOutContainer)?.layoutParams?.height = when {
                !locked -> ViewGroup.LayoutParams.WRAP_CONTENT
                lockedHeight != null -> {
                    (lockedHeight ?: 0) -
                            findViewById<NestedScrollView>(R.id.nsvExpandFakeScrollView).measuredHeight -
                            if (divider) 0.5f.dpToPx().toInt() else 0
                }
                else -> null
            } ?: ViewGroup.LayoutParams.WRAP_CONTENT
            findViewById<FragmentContainerView?>(R.id.rlPullOutContainer)?.requestLayout()

            rotateExpandChevron(true)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Color picker result
        if (requestCode == SetupPlaceholdersColors.REQUEST_CODE_COLOR_PICKER && resultCode == RESULT_OK) {
            // An OK result for the color picker request expands the app bar first if the color
            // pull-out is in front.
            if (currentFragment?.screen == Screen.PULL_OUT_COLOR_PICKER)
                setAppBarExpanded(null, true)

            // The listener gets the item extra, or 0 when there is no data.
            colorSelectedListener?.invoke(data?.getIntExtra("item", 0) ?: 0)
        } else {
            // Every other result, including a cancelled color pick, is forwarded to the pickers as
            // cmdPickerOnActivityResult.
            Event("cmdPickerOnActivityResult", value = requestCode, payload = resultCode, secondaryPayload = data).postDelayed(0L)
        }
    }

    final override fun onBackStackChanged() {
        super.onBackStackChanged()

        with(supportFragmentManager) {
            // The overlay layout hides once the back stack is empty or its container holds no
            // view.
            if (backStackEntryCount == 0 || findViewById<FragmentContainerView>(R.id.container).childCount == 0)
                findViewById<LinearLayout>(R.id.llEditorOverlay).visibility = View.GONE
        }

        // A hide flag of false, so the overlay flag becomes true after every back stack change.
        setOverlayVisible(false)
    }

    final override fun onConfigurationChanged(newConfig: Configuration) {
        // The observers come off before the base class handles the change and are created again
        // after the bars are laid out anew, so they start from the new sizes.
        removeLayoutObservers()

        super.onConfigurationChanged(newConfig)

        // On tablets that are not forced to portrait and are not Chromebooks, the status bar is
        // translucent in portrait only.
        if (!resources.getBoolean(R.bool.force_portrait_on_phone) && isTablet && !isChromebook(this)) {
            if (!isLandscape)
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            else
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

            applyImmersiveMode(true)
        }

        applyBarLayout()

        initializeKeyboardHeightObserver()

        // After the app bar's next layout, a shown picker is applied again with its settings;
        // otherwise the app bar expands.
        appBarLayout?.onLaidOut {
            if (pullOutState.shown) {
                togglePullOutPicker(true, pullOutState.desiredHeight, true, pullOutState.fullscreen, pullOutState.forceHeight)
            } else {
                setAppBarExpanded(null, true)
            }
        }

        if (selectedElement == null)
            hideKeyboard()

        updateEditorLayout(null, false)

        (bottomBar?.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            // Any bottom margin on the bottom bar is cleared, then insets are requested again.
            if (it.bottomMargin != 0) {
                it.bottomMargin = 0
                bottomBar?.requestLayout()
            }
        }

        bottomBar?.requestApplyInsets()
    }



    final override fun initLayoutManager() {
        // The list runs across in portrait; landscape keeps the orientation from
        // setupLayoutManager.
        setupLayoutManager()
        if (!isLandscape)
            (layoutManager as LinearLayoutManager).orientation = LinearLayoutManager.HORIZONTAL
    }

    fun getNoPermissionsMessage() = R.string.you_dont_have_permissions_to_edit_this_content

    final override fun onCreateViewHolder(viewType: Int, v: View) = ActionViewHolder(v)

    override fun onEventMainThread(locale: Locale) {}

    final override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        // The previous offset is read before the base class stores the new one; comparing the two
        // tells a downward drag.
        val prevVerticalOffset = this.verticalOffset

        super.onOffsetChanged(appBarLayout, verticalOffset)

        // Falls back to the display height before the coordinator has been measured.
        val screenHeight = coordinatorLayout?.measuredHeight?.takeIf { it > 0 } ?: resources.displayMetrics.heightPixels

        val s = pullOutState
        // The pull-out counts as expanded once the app bar has moved up three tenths of the
        // height: at 2000 px the threshold is -600, and an offset of -600 or below means expanded.
        val threshold = -(screenHeight * 3 / 10)

        if (verticalOffset > threshold) {
            if (s.expanded) {
                s.expanded = false
                rotateExpandChevron(animate = true)
            }
        } else {
            if (!s.expanded) {
                s.expanded = true
                rotateExpandChevron(animate = true)
            }
        }

        // Drag down to close requires fullscreen, no save in progress, a downward move ending at 0
        // or more, and more than 500 ms since opening.
        val draggedDownToClose = s.fullscreen && !isSaving && prevVerticalOffset < verticalOffset && verticalOffset >= 0
        val timeSinceOpened = System.currentTimeMillis() - s.lastOpenedTime
        val openLongEnough = timeSinceOpened > 500

        if (draggedDownToClose && openLongEnough) {
            hidePullOutPicker()
        } else if (s.shown && s.hasKeyboardOffset() && s.forceHeight && !s.locked) {
            // Otherwise a shown, forced, keyboard-offset and unlocked picker grows its wrapper by
            // how far the app bar moved: a wish of 800, a screen of 2000 and an offset of -100
            // give 900.
            s.desiredHeight?.let { desiredHeight ->
                if (screenHeight > 0) {
                    val newHeight = minOf(desiredHeight, screenHeight) - verticalOffset
                    val wrapper = findViewById<FrameLayout>(ViewIds.flPullOutWrapper)
                    if (wrapper.layoutParams.height != newHeight) {
                        wrapper.layoutParams.height = newHeight
                        wrapper.requestLayout()
                        // A second layout request is posted with no delay.
                        runDelayed(0L) {
                            findViewById<FrameLayout>(ViewIds.flPullOutWrapper).requestLayout()
                        }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Immersive mode and the bar layout are applied again on every resume.
        applyImmersiveMode()
        applyBarLayout()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus) {
            applyImmersiveMode()

            // Gaining focus with no picker shown shows the action panel again with a freshly built
            // list.
            if (!pullOutState.shown)
                updateActionPanel(false, null, true)
        }
    }

    fun updateExistingPickers(element: EditorElement, isActiveScreen: Boolean, actions: List<ElementAction>) {
        // Selection changes never touch the license payment and animations pickers.
        when (val screen = currentScreen?.screen) {
            Screen.PULL_OUT_MEDIA_LICENSE_PAYMENT, Screen.PULL_OUT_ANIMATIONS -> {}
            else -> {
                // Acts only while the caller passes isActiveScreen; otherwise nothing happens.
                if (isActiveScreen) {
                    val action = currentAction
                    if (action != null) {
                        // Finds the new list's action that matches the current one, directly or as
                        // a sub-action; sameSubAction is that sub-action only when the match came
                        // through a parent.
                        val sameAction = actions.find { it.type == action.type || it.subActions.any { it.type == action.type } }
                        val sameSubAction = sameAction?.subActions?.find { it.type == action.type }.takeIf { sameAction?.type != action.type }

                        // A rerun needs a match, an action other than Duplicate and
                        // VectorFillColor, and the same element type (or text on both sides);
                        // otherwise the editor reloads.
                        if (sameAction != null && action.type != ElementActionType.Duplicate && action.type != ElementActionType.VectorFillColor && (action.element.type == element.type || action.element.type.isText && element.type.isText)) {
                            runDelayed(0L) {
                                // Open secondary tools always count. Otherwise the picker in front
                                // must still be alive and be the one for this action, and for
                                // several pickers the element's options (imageOptions,
                                // videoOptions, colorOptions) must be null.
                                val updated = secondaryToolsView != null || currentScreen?.takeIf { Logger2.isAlive(it) }?.screen?.let { screen ->
                                    when (screen) {
                                        Screen.PULL_OUT_ELEMENT_PICKER ->
                                            sameAction.type == ElementActionType.ReplaceElement && (element.type == ElementType.logo || element.type == ElementType.icon || element.type == ElementType.elementSticker || element.type == ElementType.svgSticker) && element.imageOptions() == null
                                        Screen.PULL_OUT_PHOTO_PICKER ->
                                            sameAction.type == ElementActionType.ReplaceImage && (element.type == ElementType.image || element.type == ElementType.imageSticker) && element.imageOptions() == null
                                        Screen.PULL_OUT_TEXT_PICKER ->
                                            sameAction.type == ElementActionType.ReplaceText
                                        Screen.PULL_OUT_VIDEO_PICKER ->
                                            sameAction.type == ElementActionType.ReplaceVideo && element.videoOptions() == null
                                        Screen.PULL_OUT_FONT_PICKER ->
                                            sameAction.type == ElementActionType.TextFont
                                        Screen.PULL_OUT_COLOR_PICKER ->
                                            sameAction.type == ElementActionType.HighlightColor || (sameAction.type == ElementActionType.TextColor || sameAction.type == ElementActionType.FillColor || sameAction.type == ElementActionType.StrokeColor) && element.colorOptions() == null
                                        Screen.PULL_OUT_ANIMATIONS ->
                                            sameAction.type == ElementActionType.Animate
                                        Screen.PULL_OUT_AI_TEXT -> sameAction.type == ElementActionType.AiWriteText
                                        else -> false
                                    }
                                } == true

                                // A fitting picker runs the action again at its position in the
                                // new list; otherwise the editor reloads.
                                if (updated) {
                                    val position = actions.indexOf(sameAction)
                                    if (sameSubAction != null)
                                        processElementAction(sameSubAction, position, sameAction)
                                    else
                                        processElementAction(sameAction, position)
                                } else
                                    reloadEditor()
                            }

                            return
                        } else
                            reloadEditor()
                    } else if (screen != null)
                        // With no current action, an open screen means a reload; with no screen
                        // either, only the keyboard and secondary tools go.
                        reloadEditor()
                    else {
                        hideKeyboardDefault()
                        hideSecondaryToolsIfOpen()
                    }
                }
            }
        }
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Stored for applyBarLayout's comparison with a later action bar height.
        selectedElementIndex = ToolbarActivity.actionBarHeight

        findViewById<ComposeView?>(ViewIds.cvEditorBottomBar)?.apply {
            // Both compositions are disposed with the activity's lifecycle.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnLifecycleDestroyed(lifecycle))
            val content = InitBarsContent(this@EditorActivity, this)
            setContent { content() }
        }

        findViewById<ComposeView?>(ViewIds.cvEditorTopBar)?.apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnLifecycleDestroyed(lifecycle))
            val content = EditorInitBarsContent(this@EditorActivity, this)
            setContent { content() }
        }

        // Positions the main content relative to whichever bars and action panels are currently shown
        combine(stackedLayout, bottomBarVisible, isTopBarVisible, actionVisible, actionHeaderVisible) { isVertical, visibleBottom, visibleTop, visibleActions, visibleHeader ->
            coordinatorLayout?.let { sideBySide ->
                (sideBySide.layoutParams as RelativeLayout.LayoutParams).also { params ->
                    params.removeRule(RelativeLayout.BELOW)
                    params.removeRule(RelativeLayout.ABOVE)
                    params.removeRule(RelativeLayout.START_OF)
                    params.removeRule(RelativeLayout.END_OF)

                    // With a selection, an open header alone no longer hides the bars.
                    val hasSelection = selectedElements.any()
                    // The bars give way when the action row shows, or when the header shows with
                    // nothing selected: row off, header on and no selection give false, so both
                    // bars go.
                    val actionsHidden = !visibleActions && (!visibleHeader || hasSelection)
                    val rlTopBar = findViewById<ComposeView>(ViewIds.cvEditorTopBar)!!
                    rlTopBar.visibility = if (visibleTop && actionsHidden) View.VISIBLE else View.GONE
                    val rlBottomBar = findViewById<ComposeView>(ViewIds.cvEditorBottomBar)!!
                    rlBottomBar.visibility = if (visibleBottom && actionsHidden) View.VISIBLE else View.GONE

                    // Stacked: the editor goes below the top bar and above the bottom bar, and the
                    // top bar takes the toolbar elevation. Side by side: after the top bar and
                    // before the bottom bar, with 24 dp elevation.
                    val elevation = if (isVertical) {
                        if (visibleTop)
                            params.addRule(RelativeLayout.BELOW, R.id.cvEditorTopBar)

                        if (visibleBottom)
                            params.addRule(RelativeLayout.ABOVE, R.id.cvEditorBottomBar)

                        toolbarElevation
                    } else {
                        if (visibleTop)
                            params.addRule(RelativeLayout.END_OF, R.id.cvEditorTopBar)

                        if (visibleBottom)
                            params.addRule(RelativeLayout.START_OF, R.id.cvEditorBottomBar)

                        dpToPx(24f)
                    }

                    rlTopBar.elevation = elevation

                    // An open row or header puts the editor below the action header.
                    if (visibleActions || visibleHeader) {
                        params.addRule(RelativeLayout.BELOW, R.id.rlEditorActionHeader)
                    }
                    // The editor then sits above the row, or above the per-page bar, replacing any
                    // bottom bar anchor.
                    if (!actionsHidden)
                        params.addRule(RelativeLayout.ABOVE, if (visibleActions) R.id.rlEditorAction else R.id.llEditorActionPerPage)

                    // The toolbar follows the top bar flag, except when a bottom bar is in charge
                    // and the top bar is meant to be visible.
                    if (!hasBottomBar() || isEditingText || !visibleTop)
                        toolbar?.visibility = if (visibleTop) View.VISIBLE else View.GONE

                    sideBySide.layoutParams = params
                }
            }
        }.launchIn(lifecycleScope)

        // When the system bars leave fullscreen, immersive mode is applied again with false.
        window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                applyImmersiveMode(false)
            }
        }

        findViewById<com.dorderio.core.view.ImageView>(ViewIds.ivScrollHintLeft).setOnClickListener {
            hideBanner(it)
            scrollToLeft()
        }

        findViewById<com.dorderio.core.view.ImageView>(ViewIds.ivScrollHintRight).setOnClickListener {
            hideBanner(it)
            scrollToRight()
        }

        findViewById<ImageView>(ViewIds.ivAppLogoSmall).showCompanyLogoOrDefault()
        findViewById<ImageView>(ViewIds.ivAppLogo).showAppLogo()

        if (isVideoFlavor) {
            findViewById<ImageView>(ViewIds.ivAppLogo)?.visibility = View.GONE
            findViewById<com.dorderio.core.view.TextView>(ViewIds.tvAppName)?.visibility = View.VISIBLE
        }

        applyBarLayout()

        findViewById<FrameLayout>(ViewIds.bAdd).setOnClickListener { }

        // The close button closes the action panel.
        findViewById<com.dorderio.core.view.ImageView>(ViewIds.bCloseActions).setOnClickListener {
            updateActionPanel(true)
        }

        // Cancel and Accept both close the picker and show the actions row again.
        findViewById<com.dorderio.core.view.TextView>(ViewIds.bCancel).setOnClickListener {
            hidePullOutPicker()
            toggleActions(true)
        }

        findViewById<com.dorderio.core.view.TextView>(ViewIds.bAccept).setOnClickListener {
            hidePullOutPicker()
            toggleActions(true)
        }

        Logger2.log("initializePullOutPicker")

        // Touches on the wrapper and on the handle's fake scroll view are consumed and turned into
        // clicks.
        findViewById<LinearLayout>(ViewIds.llPullOutWrapper).setOnTouchListener { v, _ -> v.performClick(); true }
        findViewById<NestedScrollView>(ViewIds.nsvExpandFakeScrollView).setOnTouchListener { v, _ -> v.performClick(); true }

        setupCoordinatorBehavior()
        // Window insets are passed on unchanged.
        coordinatorLayout?.let { root ->
            ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets -> insets }
        }

        initializeKeyboardHeightObserver()

        findViewById<FrameLayout>(ViewIds.bExpandCollapseHandle).setOnClickListener {
            onExpandCollapseClicked()
        }
        findViewById<com.dorderio.core.view.ImageView>(ViewIds.bClose).setOnClickListener { hidePullOutPicker() }
        // Starts with no sheet and no second pull-out screen.
        closePullOutPicker()
        closePullOutScreen()
    }

    override fun onDestroy() {
        removeLayoutObservers()
        super.onDestroy()
    }

    open fun onLayoutReady() {}

    /**
     * Takes [element] (a changed copy) in place of the selected element with its id and offers the
     * actions that apply to the selection as it now is.
     */
    fun updateElement(element: EditorElement) {
        // Replaced by id in both lists; an id that is not there leaves the lists as they were.
        selectedElements = selectedElements.map { if (it.id == element.id) element else it }
        elements = elements.map { if (it.id == element.id) element else it }
        if (selectedElement?.id == element.id)
            selectedElement = element

        // The new element's actions are recomputed before the list is rebuilt.
        element.updateApplicableActions(this)
        setItems(getApplicableActionsForElements())
    }

    /**
     * A pull-out changed [element] (cmdEditorElementUpdated; [recordHistory]: the change is final):
     * the editor takes it in place of its copy and offers the actions as they now are.
     */
    open fun onElementChanged(element: EditorElement?, recordHistory: Boolean): Unit? =
        element?.let { updateElement(it) }

    /** As [onElementChanged], for a text element. */
    open fun onTextElementChanged(element: EditorElement?, recordHistory: Boolean): Unit? =
        element?.let { updateElement(it) }

    /** Whether this editor lays its elements out as stickers on its own canvas rather than in the web editor. */
    open val isStickerSupported: Boolean get() = false

    /** Deselects the sticker selected on a sticker canvas (see isStickerSupported). */
    open fun clearStickerSelection() {}

    /** Called when the pull-out text editor ([fragment]) has closed. */
    open fun onPullOutTextEditorClosed(fragment: ScreenFragment?) {}

    /** Called after the edited design changed as a whole (elements added, removed or reset). */
    open fun onEditorChanged() {}

    /** Called when the text size scale picker moved to [value]. */
    open fun onTextSizeScaleChanged(value: Int) {}

    open fun onPullOutFragment(fragment: ScreenFragment) {}

    /**
     * 0 degrees when expanded or locked, 180 otherwise; the animated turn waits 300 ms and
     * overshoots.
     */
    fun rotateExpandChevron(animate: Boolean) {
        val targetRotation = if (pullOutState.expanded || pullOutState.locked) 0f else 180f
        if (animate) {
            findViewById<com.dorderio.core.view.ImageView>(ViewIds.ivExpandChevron).animate()
                .rotation(targetRotation)
                .setStartDelay(300L)
                .setInterpolator(OvershootInterpolator())
        } else {
            findViewById<com.dorderio.core.view.ImageView>(ViewIds.ivExpandChevron).rotation = targetRotation
        }
    }



    /**
     * Set when cmdSelectElements changes the roots.
     */
    var selectionChanged = false



    // UI

    final override fun setUpScrolling() {
        super.setUpScrolling()

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Marks a user drag, so the next horizontal scroll applies immersive mode once; any
            // state other than dragging applies it at once.
            var dragged = false

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
                    dragged = true
                else
                    this@EditorActivity.applyImmersiveMode()
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Any scroll dismisses every popup.
                dismissPopupsExcept(null)

                val horizontal = !isVertical()
                val offset = if (horizontal) recyclerView.computeHorizontalScrollOffset() else recyclerView.computeVerticalScrollOffset()
                // The left fade's opacity grows with the offset over 20 dp: at density 2 (40 px),
                // an offset of 20 px gives 0.5 and 40 px gives 1.
                val leftAlpha = offset / 20f.dpToPx()

                findCachedViewById(ViewIds.vActionsFadeLeft)!!.alpha = leftAlpha
                (findCachedViewById(ViewIds.ivScrollHintLeft) as com.dorderio.core.view.ImageView).alpha = leftAlpha

                val range = if (horizontal) recyclerView.computeHorizontalScrollRange() else recyclerView.computeVerticalScrollRange()
                val extent = if (horizontal) recyclerView.width else recyclerView.height
                val fadeWidth = 20f.dpToPx()
                // The right fade is 1 - (range - extent - offset - fade) / -fade. With a range of
                // 1000, an extent of 600 and a 40 px fade, offset 360 gives 1 and offset 400 (the
                // end) gives 1 - (-40 / -40) = 0.
                val rightAlpha = 1f - ((range - extent - offset - fadeWidth) / -fadeWidth)

                // The right hint takes the same opacity, and each hint is clickable only above
                // 0.5.
                findCachedViewById(ViewIds.vActionsFadeRight)!!.alpha = rightAlpha
                (findCachedViewById(ViewIds.ivScrollHintRight) as com.dorderio.core.view.ImageView).alpha = rightAlpha

                (findCachedViewById(ViewIds.ivScrollHintLeft) as com.dorderio.core.view.ImageView).isClickable = leftAlpha > 0.5f
                (findCachedViewById(ViewIds.ivScrollHintRight) as com.dorderio.core.view.ImageView).isClickable = rightAlpha > 0.5f

                if (dx != 0 && dragged) {
                    dragged = false
                    this@EditorActivity.applyImmersiveMode()
                }
            }
        })
    }

    override fun onEventMainThread(event: Event) {
        val command: String = event.command
        val flag = event.flag
        val value = event.value
        val tag = event.secondaryPayload
        val payload = event.payload

        // items is read once, before any branch changes the list.
        val actions = items

        val pullOut = pullOutState

        when (command) {
            "cmdEditorCloseAndGo" -> {
                finish()
            }
            "cmdEditorElementUpdated" -> {
                // A pull-out changed an element; flag false = the change is still going on.
                (payload as? EditorElement)?.let {
                    // A null flag counts as final, like true.
                    if (it.type.isText) onTextElementChanged(it, flag != false)
                    else onElementChanged(it, flag != false)
                }
            }
            "cmdSelectElements" -> {
                // The payload is the selected elements; the secondary payload maps all elements by
                // id and is used to find each one's root.
                val all = payload as List<EditorElement>

                if (all.isNotEmpty()) {
                    val elementsById = tag as Map<String, EditorElement>

                    // The roots form a set, so two children of one group give one root.
                    val roots = all.mapNotNull { it.findRoot(elementsById) }.toSet()
                    val oldIds = elements.map { it.id }
                    val newIds = roots.map { it.id }

                    selectedElements = all.toList()

                    // If plusDistinct of the old and new root ids is not empty, elements takes the
                    // roots and onElementsSelected runs; otherwise only onSelectionChanged runs.
                    if (oldIds.plusDistinct(newIds).isNotEmpty()) {
                        elements = roots.toMutableList()
                        selectionChanged = true
                        onElementsSelected(roots)

                        // Going from one root to several scrolls the list to its start.
                        if (oldIds.size == 1 && roots.size > 1)
                            scrollToPosition(0, null)
                    } else {
                        onSelectionChanged()
                    }

                    // Elements without actions get them computed before the list is built.
                    for (element in all) {
                        if (element.applicableActions.isEmpty())
                            element.updateApplicableActions(this@EditorActivity)
                    }

                    setItems(createActions(selected = true))
                    toggleActions(true)
                } else {
                    // An empty selection is cleared in the subclass and the editor is reset.
                    clearSelection()
                    resetEditor()
                }
            }
            "cmdHidePullOutPicker" -> {
                hidePullOutPicker()
            }
            "cmdShowElementActions" -> {
                val newItems = payload as List<ElementAction>

                if (newItems.isNotEmpty()) {
                    // With the tool menu on and no flag true, the row opens only if plusDistinct
                    // of the new and old element types is not empty; otherwise it always opens. An
                    // empty list hides the row.
                    val scroll =
                        if (canEdit && flag != true) {
                            val newTypes = newItems.map { it.element.type }.toSet()
                            val oldTypes = actions.map { it.element.type }.toSet()
                            newTypes.plusDistinct(oldTypes).isNotEmpty()
                        } else {
                            true
                        }

                    setItems(newItems)

                    if (scroll)
                        toggleActions(true)
                } else {
                    toggleActions(false)
                }
            }
            "cmdOnLicensedPing" -> {
                // Only events that carry this activity's hash code are meant for it.
                if (value == hashCode())
                    showProgress(false)
            }
            "cmdOnLicensedFail" -> {
                if (value == hashCode()) {
                    hideProgress(true)
                    handleLicensedFail()
                }
            }
            "cmdEditElement" -> {
                val element = payload as? EditorElement

                // A text element other than the selected one opens the text editor, not as a new
                // element.
                if (element != selectedElement && element != null && element.type?.isText == true)
                    editElement(element, isNew = false)
            }
            "cmdFontSelected" -> {
                // Only a font picked in the editor's brand kit context applies: the app bar
                // expands, popups close, and font, bold and italic are set on the elements of
                // every matching action.
                if (payload is FontSettings && (tag as? BrandKitContext)?.isEditor == true) {
                    setAppBarExpanded(null, true)
                    dismissPopupsExcept(null)

                    applyActionToElements(ElementActionType.TextStyleAll, EditorOnEventFontAll(payload))
                    applyActionToElements(ElementActionType.Bold, EditorOnEventBold(payload))
                    applyActionToElements(ElementActionType.Italic, EditorOnEventItalic(payload))
                }
            }
            "cmdHideLayers" -> {
                // If the whole selection was selected, it is restored and its actions recomputed;
                // otherwise the editor resets.
                val allSelected = elements.size == selectedElements.size

                if (allSelected) {
                    selectedElements = elements
                    selectedElements.forEach { it.updateApplicableActions(this) }
                } else {
                    resetEditor()
                }

                // The sheet closes; allSelected goes in as the animating flag, so open secondary
                // tools stay in that case.
                closePullOutPicker(allSelected)

                // With nothing left selected, an empty list is set while isClosingPicker is true.
                if (selectedElements.isEmpty() && allSelected) {
                    isClosingPicker = true
                    setItems(createActions())
                    isClosingPicker = false
                }
            }
            "cmdRequestColors" -> {
                // Answers at once with an empty list.
                Event("cmdShowColors", ArrayList<Any>()).postDelayed(0L)
            }
            "cmdRedo" -> {
                redo()
                logEditorButton("Redo")
            }
            "cmdUndo" -> {
                undo()
                logEditorButton("Undo")
            }
            "cmdExecuteElementAction" -> {
                // Finds the first listed action of that type, directly or as a sub-action, and
                // runs it with the event's value; failures are logged and reported as they are for
                // taps.
                val type = payload as ElementActionType
                val rootAction = actions.firstOrNull { it.type == type || it.subActions.any { it.type == type } }
                // action is the sub-action only when the root did not match by its own type.
                val action = if (rootAction?.type != type) rootAction?.subActions?.firstOrNull { it.type == type } else null

                logEditorAction(type.name)

                if (action == null) {
                    if (rootAction != null)
                        try {
                            processElementAction(rootAction, actions.indexOf(rootAction), value = value)
                        } catch (t: CancellationException) {
                            throw t
                        } catch (t: Throwable) {
                            Logger2.error(Exception("Error processing element ${rootAction.element.type}, action $type", t))
                            reportError("editor_error", t, null)
                        }
                } else {
                    try {
                        processElementAction(action, actions.indexOf(rootAction), rootAction, value = value)
                    } catch (t: CancellationException) {
                        throw t
                    } catch (t: Throwable) {
                        Logger2.error(Exception("Error processing element ${action.element.type}, sub action ${action.type}", t))
                        reportError("editor_error", t, null)
                    }
                }
            }
            "cmdShowFontPicker" -> {
                showFontPicker(selectedElement, false)
            }
            "cmdColorSelected" -> {
                // As with the color picker's activity result, the app bar expands first if the
                // color pull-out is in front.
                if (currentFragment?.screen == Screen.PULL_OUT_COLOR_PICKER)
                    setAppBarExpanded(null, true)

                colorSelectedListener?.invoke(value)
            }
            "cmdBlockPullOutPicker" -> {
                // Only a shown, unlocked picker is affected: true collapses the app bar at once
                // and removes the drag behavior, false collapses it after 500 ms.
                if (pullOut.shown && !pullOut.locked) {
                    if (flag!!) {
                        setAppBarExpanded(null, false)
                        Logger2.debug("clearCoordinatorBehavior")
                        (appBarLayout?.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior = null
                    } else {
                        runDelayed(500L) { setAppBarExpanded(null, false) }
                    }
                }
            }
            "cmdSetPullOutPickerHeight" -> {
                // The pull-out reports its content's height; the picker's height also holds the
                // expand handle above the content.
                if (pullOut.shown)
                    // The call is forced: a 500 px content with a 60 px handle asks for 560.
                    togglePullOutPicker(true, value + heightOffset, true)
            }
            "cmdExpandPullOutPicker" -> {
                // Expands only when the picker is neither locked nor already expanded.
                if (!pullOut.locked && !pullOut.expanded)
                    setAppBarExpanded(null, false)
            }
            else -> handleFileEvent(event)
        }
    }

    abstract fun onPullOutHidden()
    abstract fun undo()
    /** The top bar's Print action. */
    abstract fun print()
    /** The top bar's Save (and Download) action; [reason] goes into the save's info, [autoSave] tells an automatic save from the user's. */
    abstract fun save(reason: String = "by user", autoSave: Boolean = false)
    /** The top bar's Done (and Share) action. */
    abstract fun done()
    /** The top bar's More action. */
    abstract fun showMore()
    /** The bottom bar's Pages action. */
    abstract fun openPagesPanel()

    /** Whether the per-page actions bar (llEditorActionPerPage) goes with the tool menu. */
    open fun showsActionsPerPage(): Boolean = false

    /**
     * Shows ([on]) or hides the element actions row (rlEditorAction); the top and bottom bars give
     * way while it shows (the bars' layout follows [actionVisible]).
     */
    fun toggleActions(on: Boolean) {
        actionVisible.update { on }
        findViewById<FrameLayout>(ViewIds.rlEditorAction)?.run {
            if (on) fadeIn(300) else fadeOut(300)
        }
    }

    /** The actions to list: those of the selected elements when [selected], none otherwise. */
    fun createActions(selected: Boolean = false): List<ElementAction> =
        if (selected) getApplicableActionsForElements(selectedElements) else mutableListOf()

    /**
     * Shows the export showcase when it is still due; returns whether it was due. Its dismissal
     * continues the sequence as the top bar showcases do.
     */
    fun showcaseExport(): Boolean {
        if (!ShowcaseUtils.shouldShow(R.string.prefsShowcaseEditorMore))
            return false
        showcaseExport { onShowcaseDismissed(EditorTopBarActionType.SHARE) }
        return true
    }

    /** The top bar showcase shown when export is not showcased: order print, else animations. */
    fun showcaseFallback() {
        if (!showcaseOrderPrint())
            showcaseAnimation()
    }

    /**
     * Continues the showcase sequence (export, order print, animations) after the showcase of
     * [type] was dismissed.
     */
    fun onShowcaseDismissed(type: EditorTopBarActionType) {
        // Nothing continues once the activity is finishing or destroyed, and each next step waits
        // for the editor to be ready.
        if (isFinishing || isDestroyed) return
        when (type) {
            EditorTopBarActionType.SAVE, EditorTopBarActionType.SHARE -> doWhenEditorReady { showcaseFallback() }
            EditorTopBarActionType.PRINT -> doWhenEditorReady { showcaseAnimation() }
            else -> {}
        }
    }

    /**
     * Opens the text editor on [element]; a new element opens it on the text category (after the
     * short delay that gives the element time to appear).
     */
    fun editElement(element: EditorElement, isNew: Boolean) {
        showTextEditor(element, isNew)
    }

    /**
     * The pull-out closed with [fragment] in it: a text editor hands over its edit first, then the
     * editor lets go of what the hidden pull-out held.
     */
    fun onPullOutClosed(fragment: ScreenFragment?) {
        if (fragment?.screen == Screen.PULL_OUT_TEXT_EDITOR)
            onPullOutTextEditorClosed(fragment)
        onPullOutHidden()
    }

    /** The expand/collapse handle hides an unhidden pull-out and brings a hidden one back. */
    fun onExpandCollapseClicked() {
        // A locked picker ignores the handle; otherwise enabled is passed as the hide flag.
        if (pullOutState.locked) return
        setAppBarExpanded(null, pullOutState.enabled)
    }

    /**
     * Moves [appBar] up by [offset] px (the secondary tools' height); 0 puts it back. Only the
     * app bar's own behaviour moves it, so nothing happens before one is attached.
     */
    fun setAppBarOffset(offset: Int, appBar: AppBarLayout) {
        // Stored as a negative offset: 120 px of tools gives -120.
        val appBarBehavior = (appBar.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior as? AppBarLayout.Behavior ?: return
        if (appBarBehavior.topAndBottomOffset != -offset) {
            appBarBehavior.topAndBottomOffset = -offset
            appBar.requestLayout()
        }
    }

    /**
     * Opens the animations pull-out (the top bar's ANIMATION action), titled for the selection,
     * with the editor's restrictions and what [animationsArgs] adds.
     */
    fun openAnimations() {
        // The restrictions come first, then the subclass's extra arguments.
        val fragment = Screen.PULL_OUT_ANIMATIONS.create().putArgs("argRestrictions" to restrictions.toString(), *animationsArgs())
        showPullOut(fragment)
        findViewById<TextView>(ViewIds.tvPickerTitle).setText(animationsTitleRes)
    }

    /** The top bar's animations: the animations pull-out ([openAnimations]). */
    open fun showAnimations() = openAnimations()

    /** The animations pull-out's arguments besides the restrictions (the project and page, where known). */
    open fun animationsArgs(): Array<Pair<String, Any?>> = emptyArray()

    /**
     * Closes the element action panel ([close]: its close button) or shows it again for the
     * selection; [selected] keeps that action's sub-action popup, [rebuild] lists the selection's
     * actions anew first.
     */
    fun updateActionPanel(close: Boolean, selected: ElementAction? = null, rebuild: Boolean = false) {
        // Popups close except the one of selected.
        dismissPopupsExcept(selected)
        if (close) {
            toggleActions(false)
            return
        }
        val hasSelection = selectedElements.isNotEmpty()
        // rebuild lists the selection's actions, or none without a selection, before the row is
        // shown or hidden.
        if (rebuild)
            setItems(createActions(selected = hasSelection))
        toggleActions(hasSelection)
    }

    /**
     * Brings [item]'s sub-actions up to date with their elements (icon, description, colour, as
     * applyActionToElements does for an applied action) before their popup shows.
     */
    fun updateSubActions(item: ElementAction) {
        item.subActions.forEach {
            it.icon = it.getIcon()
            it.description = it.describe(this)
            it.iconColor = it.getIconColor(this)
        }
    }

    /**
     * Lays the editor view out again for the space the bars and the pull-out leave it: [height] px,
     * or all of its parent when null; with [animate] the change is animated. Secondary tools
     * follow the new layout.
     */
    fun updateEditorLayout(height: Int?, animate: Boolean) {
        // Nothing happens without rlEditorView.
        val editorView = findCachedViewById(ViewIds.rlEditorView) as? RelativeLayout ?: return
        val targetHeight = height ?: ViewGroup.LayoutParams.MATCH_PARENT
        // With animate, a delayed transition starts on the parent before the height changes.
        if (animate)
            (editorView.parent as? ViewGroup)?.let { android.transition.TransitionManager.beginDelayedTransition(it) }
        if (editorView.layoutParams?.height != targetHeight) {
            editorView.layoutParams?.height = targetHeight
        }
        updateSecondaryToolsLayout()
        editorView.requestLayout()
    }

    /** Redraws the editor's content; editors that draw it themselves override it. */
    open fun refreshEditor() {}

    /** Lays the editor out again ([animate]: animated, see [updateEditorLayout]) and redraws its content. */
    fun refreshEditor(animate: Boolean) {
        updateEditorLayout(null, animate)
        refreshEditor()
    }

    /** Whether the editor shows as a floating dialog window (its theme's windowIsFloating). */
    val isDialog: Boolean
        get() = android.util.TypedValue().let { theme.resolveAttribute(android.R.attr.windowIsFloating, it, true) && it.data != 0 }

    /** A tapped scroll hint hides until the next scroll sets its opacity again. */
    fun hideBanner(view: View) {
        view.animate().alpha(0f).setDuration(150L).start()
        view.isClickable = false
    }

    /** Scrolls the action list to its start (the left scroll hint's tap). */
    fun scrollToLeft() = scrollToPosition(0)

    /** Scrolls the action list to its end (the right scroll hint's tap). */
    fun scrollToRight() = scrollToPosition(items.lastIndex.coerceAtLeast(0))

    /**
     * Actions waiting for isEditorReady, in the order they arrived.
     */
    private val editorReadyActions = ArrayList<() -> Unit>()

    /** Runs [action] now when the editor is ready, otherwise once it is ([runEditorReadyActions]). */
    fun doWhenEditorReady(action: () -> Unit) {
        if (isEditorReady)
            action()
        else
            editorReadyActions += action
    }

    /** Runs, in order, the actions that waited for the editor to be ready. */
    protected fun runEditorReadyActions() {
        // Copied and cleared before running, so actions added during the run go into the fresh
        // list.
        val waiting = editorReadyActions.toList()
        editorReadyActions.clear()
        waiting.forEach { it() }
    }
    /** Logs an editor event ([event]) with an optional message (such as a stack trace) and data. */
    abstract fun logEvent(event: String?, message: String? = null, data: JSONObject? = null)
    /**
     * Carries out [item] (a plain action, not one with sub-actions) on [elements], with the
     * slider/picker [value] and whether the user set it ([fromUser]); [reloadCell] redraws its
     * action cell. False = nothing was done, so no cmdElementActionSelected goes out.
     */
    abstract fun handleElementAction(item: ElementAction, value: Int, fromUser: Boolean, elements: List<EditorElement>, reloadCell: () -> Unit): Boolean
    abstract fun onLicenseChanged()
    abstract fun onElementsChanged()
    abstract fun onPickerShown()
    abstract fun clearSelection()
    abstract fun onSelectionChanged()
    abstract fun onLayersChanged()
    abstract fun clearActionState()
    abstract fun redo()

    inner class ActionViewHolder(v: View) : RecyclerItemViewHolder(v) {
        val actionImage: ImageView = v.findViewById(R.id.ivActionImage)
        val actionText: TextView = v.findViewById(R.id.tvActionText)

        init {
            // Shrink the item by twice its margins on every side
            val params = v.layoutParams as ViewGroup.MarginLayoutParams
            // 8 px side margins on an item 100 px wide give 100 - 32 = 68 px.
            params.width -= params.leftMargin * 2 + params.rightMargin * 2
            params.height -= params.topMargin * 2 + params.bottomMargin * 2
        }

        override fun bind(position: Int, item: ElementAction) {
            // The cell is registered under editor.toolMenu with the action's decapitalized type
            // name.
            editor.toolMenu.set(itemView, item.type.name.decapitalize())

            bindActionView(item, actionImage, actionText)
        }
    }

    inner class ElementViewHolder(v: View) : BaseItemViewHolder(v) {
        init {
            // The layout must contain the icon view
            v.findViewById<View>(R.id.ivIcon)!!
        }

        /**
         * The end margin from the layout, kept for horizontal lists.
         */
        val marginEndExpanded = (v.layoutParams as ViewGroup.MarginLayoutParams).marginEnd

        override fun bind(position: Int, item: ElementAction) {
            super.bind(position, item)

            val lp = itemView.layoutParams as ViewGroup.MarginLayoutParams

            // Vertical lists use the top and bottom margins as start and end; horizontal lists
            // have no start margin and keep the layout's end margin.
            lp.marginStart = if (isVertical()) lp.topMargin else 0
            lp.marginEnd = if (isVertical()) lp.bottomMargin else marginEndExpanded

            itemView.layoutParams = lp

            // In a vertical list a tap on the cell closes the popups; horizontal cells are not
            // clickable.
            if (isVertical()) itemView.setOnClickListener {
                dismissPopupsExcept(null)
            } else {
                itemView.setOnClickListener(null)
                itemView.isClickable = false
            }
        }
    }


    /**
     * togglePullOutPicker writes shown, fullscreen, forceHeight, desiredHeight and currentHeight
     * at the end of each measured pass; onOffsetChanged writes expanded, lockPullOutPicker writes
     * locked, and setAppBarExpanded writes enabled. resetPulloutState clears expansion, lock,
     * forced height, offset and heights.
     */
    data class PullOutPickerState(
        var expanded: Boolean = false,
        var locked: Boolean = false,
        var shown: Boolean = false,
        var fullscreen: Boolean = false,
        var forceHeight: Boolean = false,
        var offsetFromKeyboard: Int? = null,
        var desiredHeight: Int? = null,
        var lockedHeight: Int? = null,
        var lastOpenedTime: Long = 0L,
        var enabled: Boolean = true,
        var currentHeight: Int? = null,
        /** Whether a forced height is applied to the pull-out container itself (else the wrapper is shortened by heightOffset). */
        var resizesContainer: Boolean = true
    ) : NestedScrollViewBehavior.ScrollBlocker {
        /** Shown and not hidden by setAppBarExpanded(animate, hide). */
        val visible: Boolean
            get() = shown && enabled

        fun hasKeyboardOffset(): Boolean = offsetFromKeyboard != null

        /** The app bar refuses focus-driven scrolling while the keyboard offsets the picker. */
        override fun isBlocked(): Boolean = hasKeyboardOffset()
    }



    /**
     * 0 is passed as the item layout because every view is built in getDropDownView.
     */
    class DashArrayAdapter(ctx: Context, dashArrays: List<String>) : ArrayAdapter<String>(ctx, 0, dashArrays) {
        companion object {
            /**
             * The prompt first, then dash patterns written as comma-separated lengths in dp, such
             * as 15, 10, 5, 10.
             */
            fun getOptions() = listOf(
                    getTextResource(R.string.select_an_option),
                    "",
                    "5, 5", "5, 10", "10, 5", "5, 1", "1, 5", "0.9, 0.9", "15, 10, 5, 10", "5, 5, 1, 5"
            )
        }

        /**
         * The closed spinner shows the same view as its dropdown row.
         */
        override fun getView(i: Int, convertView: View?, parent: ViewGroup): View = getDropDownView(i, convertView, parent)

        override fun getDropDownView(i: Int, cv: View?, parent: ViewGroup): View {
            // Position 0 is the text prompt, all others are drawn as dashed line previews
            val type = if (i == 0) 0 else 1

            val item = getItem(i)

            // A recycled view is reused only when its tag matches the needed type; otherwise the
            // matching layout is inflated.
            val v = if (cv == null || cv.tag != type) {
                inflateInto(parent, if (type == 0) R.layout.item_spinner_dropdown else R.layout.item_stroke_type, false)
            } else
                cv

            v.tag = type

            if (type == 0)
                v.findViewById<TextView>(android.R.id.text1).text = item
            else {
                val ivDash = v.findViewById<ImageView>(R.id.ivImage)

                val dashP = Paint()
                dashP.setARGB(255, 0, 0, 0)
                dashP.style = Paint.Style.STROKE

                // Each number becomes a dp length: at density 2, the pattern 5, 10 gives 10 px
                // dashes and 20 px gaps. An entry that is blank after trimming gets no dash
                // effect.
                if (item?.trim()?.isNotEmpty() == true) {
                    dashP.pathEffect = DashPathEffect(item.split(",").map { it.toFloat().dpToPx() }.toFloatArray(), 0f)
                }

                dashP.apply {
                    isAntiAlias = true
                    isDither = true
                    // The active icon colour replaces the black set above.
                    color = context.getIconActiveColor()
                    strokeWidth = 5f.dpToPx()
                }

                // A bitmap 220 dp wide and 2 dp tall, with the line drawn along its top edge.
                val bitmap = Bitmap.createBitmap(220.dpAsPx.toInt(), 2.dpAsPx.toInt(), Bitmap.Config.ARGB_8888)
                val canv = Canvas(bitmap)

                val path = Path().apply {
                    moveTo(0f, 0f)
                    lineTo(220f.dpToPx(), 0f)
                }

                canv.drawBitmap(bitmap, 0f, 0f, dashP)
                canv.drawPath(path, dashP)

                // The bitmap becomes the image view's background.
                ivDash.setBackgroundDrawable(BitmapDrawable(context.resources, bitmap))
            }

            return v
        }
    }
}
