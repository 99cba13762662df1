package com.dorderio.app.activity.main

import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout
import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.ui.platform.ComposeView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.dorderio.app.Screen
import com.dorderio.app.ViewIds
import com.dorderio.app.fragments.editor.RestrictedContentType
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementAction
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.ElementTypes
import com.dorderio.app.model.Event
import com.dorderio.app.ui.compose.editor.EditorBottomBarAction
import com.dorderio.app.ui.compose.editor.EditorTopBarAction
import com.dorderio.app.ui.compose.editor.EditorTopBarActionType
import com.dorderio.app.utilities.applyImmersiveMode
import com.dorderio.app.utilities.contactSupport
import com.dorderio.app.utilities.hasPlusOrCompanyAccess
import com.dorderio.app.utilities.isBackgroundRemoverFlavor
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.app.utilities.showSuggestContactDialog
import com.dorderio.app.widget.NestedScrollViewBehavior
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.hideKeyboardDefault
import com.dorderio.core.base.hideView
import com.dorderio.core.base.isChromebook
import com.dorderio.core.base.isTablet
import com.dorderio.core.base.pxToDp
import com.dorderio.core.base.runDelayed
import com.dorderio.core.base.showView
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.ShowcaseUtils
import com.dorderio.core.util.getOrCreateArguments
import com.dorderio.core.util.log
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.setArgFont
import com.dorderio.core.util.setArgText
import com.dorderio.core.util.setArgType
import com.dorderio.core.view.ProgressBar
import com.dorderio.core.view.TextView
import com.dorderio.presentations.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject
import java.util.concurrent.ConcurrentLinkedQueue

@StabilityInferred(parameters = 0)
abstract class EditorActivity : RecyclerActivity<ElementAction>() {
    var behavior: NestedScrollViewBehavior? = null
    var selectedElement: EditorElement? = null
    var nextAction: String? = null
    var isPendingUpdate = false
    var currentAction: ElementAction? = null
    var onDismiss: (() -> Unit)? = null
    var dismissed = false
    var elements: List<EditorElement> = emptyList()
    var layerElements: List<EditorElement> = emptyList()
    var restrictions = JSONObject()
    val pullOutState = PullOutState()
    val actionBounds = LinkedHashMap<EditorTopBarActionType, Rect>()
    val pendingChanges = ArrayList<Any>()
    var editorText: String? = null
    val pendingEvents = ConcurrentLinkedQueue<Any>()
    open val layoutIdOrDefault: Int = 0
    val _overlayVisible = MutableStateFlow(true)
    val _bottomBarAction = MutableStateFlow<EditorBottomBarAction?>(null)
    val _topBarSelection = MutableStateFlow<List<EditorTopBarAction>>(emptyList())
    val _topBarVisible = MutableStateFlow(true)

    open val sheetFragment: ScreenFragment?
        get() = null

    open val isEditingText: Boolean
        get() = false

    open val isPreviewMode: Boolean
        get() = false

    open val defaultFragment: ScreenFragment?
        get() = null

    open val canAddElements: Boolean
        get() = false

    open val isAnimating: Boolean
        get() = false

    /**
     * This only sets the flag; it does not finish the activity.
     */
    fun dismiss() {
        dismissed = true
    }

    /**
     * The flag is inverted: true hides the overlay.
     */
    fun setOverlayVisible(hide: Boolean) {
        _overlayVisible.update { !hide }
    }

    fun setToolbarVisible(hide: Boolean) {
        // While the bottom bar is in use the top bar can only be hidden here
        if (hasBottomBar() && !isEditingText && !hide) return

        val view = if (hide) View.GONE else View.VISIBLE

        // The toolbar may be absent. The Compose top bar state is updated regardless.
        toolbar?.visibility = view

        _topBarVisible.update { !hide }
    }

    override fun handleBackOnScreen(): Boolean {
        // Keyboard and immersive mode are reset before the superclass decides how back is handled.
        hideKeyboardDefault()
        applyImmersiveMode()

        return super.handleBackOnScreen()
    }

    fun setupCoordinatorBehavior() {
        log("setupCoordinatorBehavior")

        // Created once and reused. Later calls only reattach it to the app bar.
        if (behavior == null) {
            behavior = NestedScrollViewBehavior(pullOutState).apply { setDragCallback(EditorDragCallback()) }
        }

        (appBarLayout?.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior = behavior
    }

    fun showFragmentOverlay(fragment: ScreenFragment) {
        findViewById<TextView>(ViewIds.tvEditorOverlayTitle).setText(R.string.select_an_option)
        showFragment(fragment, R.id.container, Transition.OPEN, true)
    }

    fun showErrorDialog(reason: String, t: Throwable, data: JSONObject?) {
        // Additional data selects the suggest-contact dialog and is forwarded to support.
        // Otherwise the generic contact error dialog is used.
        if (data != null) {
            showSuggestContactDialog(reason, errorAction = { contactSupport(reason, t, data) })
        } else {
            showContactErrorDialog(reason, t, errorAction = { contactSupport(reason, t) })
        }
    }

    /**
     * A null element does nothing and returns null.
     */
    open fun showFontPicker(preselectedElement: EditorElement?, silentUpdate: Boolean): Unit? = preselectedElement?.run {
        // The current action is kept if it is already TextFont. Otherwise it becomes the first
        // applicable TextFont action, or null if there is none.
        if (currentAction?.type != ElementActionType.TextFont)
            currentAction = applicableActions.firstOrNull { it.type == ElementActionType.TextFont }

        selectedElement = this
        editorText = text ?: ""
        // Each call overwrites the permissions stored for this element type's apiKey.
        restrictions.put(type.apiKey, permissions)

        val fragment = Screen.PULL_OUT_FONT_PICKER.create()
        p.c.S(
            fragment,
            "argElementType" to type.ordinal,
            "argStyle" to (textSettings?.font?.style ?: ""),
            "argFamilyIsUploaded" to (textSettings?.font?.family?.isUploaded() ?: false),
            "argFontSize" to (textSettings?.fontSize ?: 0f)
        )
        fragment.setArgText(text)
        fragment.setArgFont(textSettings?.font?.family?.name)

        // The silent path is the only one that puts restrictions into the arguments, and it sends
        // them as an event instead of opening the pull-out.
        if (silentUpdate) {
            fragment.getOrCreateArguments().putString("argRestrictions", restrictions.toString())

            Event("cmdSilentUpdate", fragment.arguments).send(0L)
        } else {
            doWhenRunning { it.showPullOut(fragment) }
        }
    }

    fun showProgress(indeterminate: Boolean) {
        // A non-indeterminate request changes nothing while the overlay is already visible, so a
        // running determinate bar keeps its state. Once shown, the bar is always switched to
        // indeterminate.
        if (indeterminate || findViewById<FrameLayout>(ViewIds.flProgress).visibility != View.VISIBLE) {
            findViewById<FrameLayout>(ViewIds.flProgress).showView()
            findViewById<ProgressBar>(ViewIds.progressBar).isIndeterminate = true
        }
    }

    open fun hideProgress(hideIfDefinite: Boolean) {
        // With hideIfDefinite true, the overlay is hidden only while the bar is indeterminate.
        // With false, it is always hidden.
        if (!hideIfDefinite || findViewById<ProgressBar>(ViewIds.progressBar).isIndeterminate)
            findViewById<FrameLayout>(ViewIds.flProgress).hideView()
    }

    /**
     * View type 1 is the locked layout, used only for AI text writing without Plus or company
     * access.
     */
    final override fun getItemViewType(i: Int) = if (items[i].type == ElementActionType.AiWriteText && !hasPlusOrCompanyAccess()) 1 else 0

    final override fun layoutForViewType(viewType: Int) =
        if (viewType == 1)
            R.layout.item_element_action_locked
        else
            R.layout.item_element_action

    final override fun createViewHolder(viewType: Int, view: View) = ElementViewHolder(view)

    final override fun emptyItemLayoutId() = R.layout.item_element_action_empty

    final override fun onDataEmpty() = Unit

    /**
     * The flags are cleared only for dialogs, portrait tablets and Chromebooks. Elsewhere they
     * stay set.
     */
    final override fun applyWindowFlags() {
        // Clears the translucent status and navigation bar flags
        if (isDialog || !isLandscape && isTablet || isChromebook) {
            window.clearFlags(201326592)
        }
    }

    fun showLayers(openOverlayForClosedSheet: Boolean): Boolean {
        var result = false

        // Nothing happens while a sheet is open. The result is true only if a picker fragment was
        // created.
        if (sheetFragment == null) {
            createPickerFragment(openOverlayForClosedSheet)?.let { picker ->
                elements.toMutableList().let { updated ->
                    if (updated.removeAll { it.elementType == ElementTypes.image.name }) {
                        elements = updated
                        layerElements = updated

                        setItems(buildElementItems())
                    }
                }

                doWhenRunning { it.showPullOut(picker) }

                result = true
            }
        }

        return result
    }

    fun reloadEditor() {
        hideKeyboardDefault()

        hideSecondaryToolsIfOpen()

        refreshEditor(false)
    }

    open fun showTextEditor(preselectedElement: EditorElement?, openOnTextCategory: Boolean): Unit? = preselectedElement?.run {
        if (currentAction?.type != ElementActionType.EditText)
            currentAction = applicableActions.firstOrNull { it.type == ElementActionType.EditText }

        selectedElement = this
        editorText = text ?: ""

        val options = textOptions()
        // Restricted text options take precedence. The permission and sheet checks apply only when
        // there are none.
        if (!options.isNullOrEmpty()) {
            val fragment = Screen.RESTRICTED_PICKER.create()
            p.c.S(fragment, "argOptions" to options.toTypedArray())
            fragment.setArgType(RestrictedContentType.text.ordinal)
            showFragmentOverlay(fragment)
        } else if (permitted("text_change_content") && sheetFragment == null) {
            // The 500 ms delay applies only when opening on the text category. Restrictions are
            // written when the delayed block runs, not when it is scheduled.
            runDelayed(if (openOnTextCategory) 500L else 0L) {
                restrictions.put(type.apiKey, permissions)
                doWhenRunning { (it as EditorActivity).openTextEditor(this@run) }
            }
        }
    }

    fun hidePullOutPicker(): Boolean {
        // The bottom bar action is cleared even when no picker was shown.
        _bottomBarAction.update { null }

        val wasShown = pullOutState.shown

        if (wasShown) {
            // Restores the action row fully opaque and visible, because it may have been faded
            // while the picker was open.
            if (hasBottomBar() && !isEditingText) {
                findViewById<FrameLayout>(ViewIds.rlEditorAction).run {
                    alpha = 1f
                    visibility = View.VISIBLE
                }
            }

            // The editor is refreshed only if a picker had actually been shown.
            refreshEditor(false)
        }

        return wasShown
    }

    override fun finish() {
        super.finish()
        // Runs after the activity has started finishing. It may be null.
        onDismiss?.invoke()
    }

    final override fun togglePullOutPicker(toOrFromStart: Boolean?, hide: Boolean) {
        val wasEnabled = pullOutState.enabled

        // Set before the superclass call so the shared PullOutState already holds the new value
        // while that call runs.
        pullOutState.enabled = !hide

        super.togglePullOutPicker(toOrFromStart, hide)

        // Rotation depends on hide compared with the old enabled flag, read before the flip. A
        // null toOrFromStart rotates the same way as true.
        if (hide != wasEnabled)
            rotateExpandChevron(toOrFromStart != false)
    }

    fun showcaseExport(andDo: () -> Unit) {
        // When the showcase is not due, andDo runs at once. Otherwise it runs when the showcase is
        // dismissed.
        if (ShowcaseUtils.shouldShow(R.string.prefsShowcaseEditorMore)) findViewById<ComposeView>(ViewIds.cvEditorTopBar)?.onLaidOut {
            val bounds = Rect().apply {
                // The target is the union of the SAVE and EXPORT rectangles. For example,
                // (10,0,50,40) and (60,0,100,40) give (10,0,100,40).
                val exportActionBounds = _topBarSelection.value.filter {
                    it.type in listOf(
                        EditorTopBarActionType.SAVE,
                        EditorTopBarActionType.EXPORT
                    )
                }.mapNotNull {
                    actionBounds[it.type]
                }.toSet()

                // If neither SAVE nor EXPORT has recorded bounds, this returns from onLaidOut with
                // no showcase, and andDo is not run in that case.
                left = exportActionBounds.minOfOrNull { it.left } ?: return@onLaidOut
                top = exportActionBounds.minOfOrNull { it.top } ?: return@onLaidOut
                right = exportActionBounds.maxOfOrNull { it.right } ?: return@onLaidOut
                bottom = exportActionBounds.maxOfOrNull { it.bottom } ?: return@onLaidOut
            }

            bounds.let {
                e0.a_2(
                    it,
                    getTextResource(R.string.export),
                    getTextResource(
                        if (isBackgroundRemoverFlavor)
                            R.string.editor_export_button_hint
                        else
                            R.string.editor_customize_button_hint
                    )
                ).apply {
                    // Half the union's height in landscape, otherwise half its width, in dp. For
                    // example, a 180 px width at density 2 is 90 dp, which gives 45.
                    d = (if (isLandscape) it.height() else it.width()).pxToDp / 2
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
        // Returns true as soon as PRINT exists and is enabled. The showcase itself waits for
        // layout and is skipped if no PRINT bounds were recorded.
        return _topBarSelection.value.find { it.type == EditorTopBarActionType.PRINT }?.let { action ->
            if (action.enabled) {
                findViewById<ComposeView>(ViewIds.cvEditorTopBar)?.onLaidOut {
                    actionBounds[EditorTopBarActionType.PRINT]?.let {
                        e0.a_2(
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
                            actionOnDismiss = { onShowcaseDismissed(EditorTopBarActionType.PRINT) }
                        )
                    }
                }
                true
            } else false
        } ?: false
    }

    open fun showcaseAnimation(): Boolean {
        // Same contract as showcaseOrderPrint, applied to the ANIMATION action.
        return _topBarSelection.value.find { it.type == EditorTopBarActionType.ANIMATION }?.let { action ->
            if (action.enabled) {
                findViewById<ComposeView>(ViewIds.cvEditorTopBar)?.onLaidOut {
                    actionBounds[EditorTopBarActionType.ANIMATION]?.let {
                        e0.a_2(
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
                                actionOnDismiss = { onShowcaseDismissed(EditorTopBarActionType.ANIMATION) }
                            )
                        }
                }
                true
            } else false
        } ?: false
    }

    companion object
}
