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
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.localizedString
import com.dorderio.core.base.parseColorOrNull
import com.dorderio.core.util.LayoutChangeObserver
import com.dorderio.core.util.decapitalize
import com.dorderio.core.util.logException
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.requireArgs
import com.dorderio.presentations.R
import fragmentargs.withArgs
import it.beppi.balloonpopuplibrary.BalloonPopup
import java.util.WeakHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import org.json.JSONObject

abstract class EditorActivity(vararg topBarTypes: EditorTopBarActionType) : RecyclerActivity<ElementAction>() {

    companion object {
        @JvmStatic
        fun addElement(activity: EditorActivity, element: EditorElement) {
            activity.onSelected(listOf(element), false)
        }
    }

    var secondaryToolsView: View? = null
    var isEditorReady = false
    var isSaving = false
    var canEdit = false
    var isClosing = false
    var hasUnsavedChanges = false
    var colorSelectedListener: ((Int) -> Unit)? = null
    var barAnimator: Animator? = null
    var behavior: NestedScrollViewBehavior? = null
    var keyboardHeight = 0
    var lastWindowHeight = 0
    var selectedElementIndex = 0
    var selectedElement: EditorElement? = null
    var editorText: String? = null

    var isPendingUpdate = false
    var pendingReason: String? = null

    var currentAction: ElementAction? = null
    var onDismiss: (() -> Unit)? = null

    var editorTooltip: LayoutChangeObserver? = null
    var pagesTooltip: LayoutChangeObserver? = null
    var dismissed = false
    var selectedElements: List<EditorElement> = listOf()
    var elements: List<EditorElement> = selectedElements
    val restrictions = JSONObject()

    val pullOutState = PullOutState()
    val actionBounds = LinkedHashMap<ElementAction, Rect>()
    val bottomBarActionRects = LinkedHashMap<EditorBottomBarAction, Rect>()
    val actionItems = ArrayList<ElementAction>()
    var elementText = ""
    val pendingEvents = ConcurrentLinkedQueue<Event>()
    val subActionPopups = WeakHashMap<ElementAction, BalloonPopup>()
    val showcasePrefsKey = R.string.prefsShowcaseEditorPages

    /**
     * Every bottom bar action starts enabled.
     */
    val bottomBarActionStates = MutableStateFlow(EditorBottomBarAction.values().associateWith { true })
    val bottomBarVisible = MutableStateFlow(true)
    val bottomBarPage = MutableStateFlow(0)
    val bottomBarActionFlow = MutableStateFlow<ElementAction?>(null)
    val editorBottomBarState = combine(
        bottomBarPage,
        bottomBarVisible,
        editorStateFlow,
        bottomBarActionStates,
        bottomBarActionFlow,
        ::EditorBottomBarState,
    )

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
                actionType = actionType,
                isEnabled = actionType != EditorTopBarActionType.UNDO && actionType != EditorTopBarActionType.REDO,
                iconResId = iconResId,
                label = localizedString(labelStringRes)
            )
        }
    )

    val isTopBarVisible = MutableStateFlow(true)
    val editorTopBarState = combine(
        isTopBarVisible,
        editorStateFlow,
        selectionFlow,
        ::EditorTopBarState
    )

    val actionVisible = MutableStateFlow(false)
    val actionHeaderVisible = MutableStateFlow(false)

    fun loadAndShowInPulloutPicker(
        color: String?,
        elementType: ElementType,
        options: List<String>?,
        silent: Boolean = false,
        listener: ((Int) -> Unit)?
    ) {
        colorSelectedListener = listener
        val fragment = Screen.PULL_OUT_COLOR_PICKER.create()
        fragment.withArgs(
            "item" to (color.parseColorOrNull() ?: 0),
            "argElementType" to elementType.ordinal
        )

        // Options are only attached when at least one is given.
        if (!options.isNullOrEmpty())
            fragment.requireArgs().putStringArray("argOptions", options.toTypedArray())

        // A different pull-out screen (or none) is hidden before the new picker opens with a 90 dp
        // minimum height; this path returns before restrictions are attached.
        if (!silent && fragment.screen != pullOutFragment?.screen) {
            val minHeight = dpToPx(90).toInt()
            hidePullOut { showPullOut(fragment, false, minHeight) }
            return
        }

        // Silent calls, or the same screen already open, update the existing picker through an
        // event instead of recreating it.
        fragment.requireArgs().putString("argRestrictions", restrictions.toString())
        // flag is true only when the update is not silent.
        Event("cmdSilentUpdate", data = fragment.arguments, flag = !silent).send(0L)
    }

    fun processElementAction(
        item: ElementAction,
        position: Int,
        subAction: ElementAction? = null,
        anchor: View? = null,
        value: Int = 0,
        fromUser: Boolean = false
    ) {
        val element = item.element
        val selected: List<EditorElement>

        // Pages and video parts act on themselves alone, ignoring the multi-selection.
        if (element.type == ElementType.page || element.type == ElementType.videoPart)
            selected = listOf(element)
        else if (item.actionType == ElementActionType.Delete) {
            // Delete only acts on elements whose "<type key>_deletion" restriction allows it.
            selected = selectedElements.filter { it.isAllowed("%s_deletion".format(it.type.key)) }
        } else if (item.actionType == ElementActionType.Layers || item.actionType == ElementActionType.ManageLayers) {
            selected = selectedElements
        } else
            selected = selectedElements.filter { selectedElement ->
                selectedElement.applicableActions.any { action ->
                    action.actionType == item.actionType ||
                            action.subActions.any { it.actionType == item.actionType }
                }
            }

        // With nothing applicable, currentAction stays unchanged and no event is sent.
        if (selected.isEmpty())
            return

        // Colored trace of the action; a failure here never blocks the action itself
        try {
            val colors = arrayOf("#90CAF9", "salmon", "#FFC300", "#DAF7A6", "#FF5733", "#C6FF00", "#F9A825", "#546E7A", "#0288D1")
            val parts = arrayOf(element.type.name, element.id, item.label)
            Analytics.debugLog(parts.mapIndexed { index, part -> "<font color='${colors[index]}'>$part</font>" }.joinToString(" "), null)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
        }

        currentAction = item

        when (item.actionType) {
            ElementActionType.Layers,
            ElementActionType.ManageLayers -> if (!showLayers(false)) return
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

        Event("cmdElementActionSelected", number = value, data = item.actionType).send(0L)
    }

    private fun showSubActionsForElement(item: ElementAction, position: Int, anchor: View?) {
        // A popup built earlier for this action is reused instead of inflating a new one; its
        // entry drops once the action is no longer referenced.
        val existingPopup = subActionPopups[item]
        if (existingPopup != null) {
            if (!existingPopup.p.isShowing)
                existingPopup.a(true)
            return
        }

        val popupView = layoutInflater.inflate(R.layout.popup_sub_actions, recyclerView, false)
        val llContent = popupView.findViewById<ViewGroup>(R.id.llContent)

        var subActions: List<ElementAction> = item.subActions
        // Clear rotation is hidden when the rotation is a whole number of turns, e.g. 720f % 360f
        // == 0f.
        if (item.actionType == ElementActionType.RotateAll && item.element.rotation % 360f == 0f)
            subActions = subActions.filter { it.actionType != ElementActionType.RotateClear }
        else if (item.actionType == ElementActionType.LayerOrderAll && layersFragment() != null)
            subActions = subActions.filter { it.actionType != ElementActionType.ManageLayers }

        for (subAction in subActions) {
            val actionView = layoutInflater.inflate(R.layout.item_element_action, llContent, false)
            editor.toolMenu.set(actionView, item.actionType.name.decapitalize())
            val ivActionImage = actionView.findViewById<ImageView>(R.id.ivActionImage)
            val tvActionText = actionView.findViewById<TextView>(R.id.tvActionText)
            bindElementAction(subAction, ivActionImage, tvActionText)
            // A sub-action click re-enters with the parent action as subAction and the same row
            // position.
            actionView.setOnClickListener { processElementAction(subAction, position, item) }
            llContent.addView(actionView)
        }

        val screenWidth = getScreenSize().x
        // Measuring with 0, 0 (unspecified) gives the popup's natural width, unconstrained by any
        // parent.
        popupView.measure(0, 0)
        // Popups wider than 90% of the screen anchor top-left instead of top-centre; with integer
        // division a 1080 px screen gives 1080 / 10 * 9 = 972 px as the limit.
        val gravity = if (popupView.measuredWidth > screenWidth / 10 * 9) BalloonPopup.BalloonGravity.alltop_allleft else BalloonPopup.BalloonGravity.alltop_center

        if (popupView.measuredWidth > screenWidth) {
            popupView.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            val overflowViews = ArrayList<View>()

            // Takes out the last actions until the popup fits the screen width
            while (popupView.measuredWidth > screenWidth) {
                val lastActionView = llContent.getChildAt(llContent.childCount - 1)
                // Inserting at index 0 keeps the removed views in their original left-to-right
                // order.
                overflowViews.add(0, lastActionView)
                llContent.removeView(lastActionView)
                popupView.measure(0, 0)
            }

            // The removed actions are added back after layout, in their original order.
            llContent.onLaidOut {
                overflowViews.forEach { llContent.addView(it) }
            }
        }

        // Without an explicit anchor, the row view at the offset position is used, which needs a
        // layout manager.
        val popupAnchor = anchor ?: layoutManager!!.findViewByPosition(getOffsetPosition(position))
        val builder = BalloonPopup.f(this, popupAnchor)
        val context = builder.a

        when (BalloonPopup.BalloonShape.square.ordinal) {
            0 -> builder.k = context.resources.getDrawable(q3.g_2.bg_circle)
            1 -> builder.k = context.resources.getDrawable(q3.g_2.bg_rounded_square)
            2 -> builder.k = context.resources.getDrawable(q3.g_2.bg_little_rounded_square)
            3 -> builder.k = context.resources.getDrawable(q3.g_2.bg_square)
        }

        builder.i = popupView
        builder.c = gravity
        builder.e_3 = true
        builder.l = BalloonPopup.BalloonAnimation.instantin_fade75_and_popout
        builder.m = 0
        builder.d = false

        // A popup that fails to build is logged and reported, but cancellation still propagates.
        val error = try {
            subActionPopups[item] = builder.a()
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
}
