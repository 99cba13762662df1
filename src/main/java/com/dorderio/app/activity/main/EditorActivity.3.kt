package com.dorderio.app.activity.main

import android.animation.Animator
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.compose.ui.platform.ComposeView
import com.dorderio.app.Screen
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementAction
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.setDrawableBackgroundColorOrDefault
import com.dorderio.app.utilities.test.editor
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.getColorRes
import com.dorderio.core.base.getDimensionPixelSize
import com.dorderio.core.base.getDrawable
import com.dorderio.core.base.getThemeColor
import com.dorderio.core.base.iconActiveColor
import com.dorderio.core.base.isDarkBackground
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.LayoutChangeObserver
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.getOrCreateArguments
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.showSafely
import com.dorderio.core.util.tint
import com.dorderio.presentations.R
import extensions.offsetTop
import extensions.withArgs
import it.beppi.balloonpopuplibrary.BalloonPopup
import java.util.WeakHashMap
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Base editor screen. Subclasses supply the picker fragment and bottom-bar support; this class
 * handles selection state, bar layout, action binding and sub-action popups.
 */
abstract class EditorActivity : RecyclerActivity() {
    var canEdit = false

    var barAnimator: Animator? = null

    var selectedElementIndex = 0

    var selectedElement: EditorElement? = null

    var editorText: String? = null

    var isPendingUpdate = false

    var editorViewLayoutObserver: LayoutChangeObserver? = null

    var editorTooltip: LayoutChangeObserver? = null

    var selectedElements: List<EditorElement> = listOf()

    var elements: List<EditorElement> = emptyList()

    var restrictions: JSONObject = JSONObject()

    val pullOutState = BottomSheetCallback()

    val actionBounds = LinkedHashMap<Any, Any>()

    var elementText: String? = null

    val subActionPopups = WeakHashMap<ElementAction, BalloonPopup?>()

    open fun createPickerFragment(pullOut: Boolean): ScreenFragment? = null

    /**
     * The window is translucent only when the background is not dark.
     */
    final override fun isWindowTranslucent() = !isDarkBackground

    /**
     * Focus-touch handling is skipped for the two editor text fields.
     */
    final override fun shouldHandleFocusTouch(editText: EditText) = editText.id !in listOf(R.id.editText, R.id.etText)

    final override fun isDrawerEnabled(): Boolean = false

    /**
     * The editor shows only if the base class allows it and editing is enabled.
     */
    final override fun canShowEditor(): Boolean = super.canShowEditor() && canEdit

    /**
     * Clears selection and element lists, closes the pull-out, then reloads and rebinds the
     * editor.
     */
    open fun resetEditor() {
        // The keyboard offset is cleared before the pull-out fragment is processed.
        pullOutState.offsetFromKeyboard = null

        onPullOutFragment(currentScreen)

        // The element text becomes an empty string, not null.
        elementText = ""

        selectedElement = null

        selectedElements = emptyList()

        elements = emptyList()

        togglePullOut(false)

        reloadEditor()

        updateItems()

        // Subscribers get a mutable copy of the selection, which is always empty at this point.
        Event("cmdEditorElementsSelected", selectedElements.toMutableList()).postDelayed(0L)
    }

    // Arranges the editor bars along the bottom in portrait and along the sides in landscape
    fun applyBarLayout() {
        val rlElementActionsBar = getCachedView(R.id.rlElementActionsBar) as RelativeLayout
        val lpParms = rlElementActionsBar.layoutParams as RelativeLayout.LayoutParams

        val lpParmsRv = recyclerView.layoutParams as RelativeLayout.LayoutParams

        val lpActionsFadeLeft = getCachedView(R.id.vActionsFadeLeft).layoutParams as RelativeLayout.LayoutParams

        val lpActionsFadeRight = getCachedView(R.id.vActionsFadeRight).layoutParams as RelativeLayout.LayoutParams

        val iv1 = getCachedView(R.id.ivScrollHintLeft) as com.dorderio.core.view.ImageView
        val lpScrollHintLeft = iv1.layoutParams as RelativeLayout.LayoutParams
        val iv2 = getCachedView(R.id.ivScrollHintRight) as com.dorderio.core.view.ImageView
        val lpScrollHintRight = iv2.layoutParams as RelativeLayout.LayoutParams

        editor.toolMenu.addNew.set(getCachedView(R.id.bAdd) as FrameLayout)
        editor.toolMenu.scrollStart.set(iv1)
        editor.toolMenu.scrollEnd.set(iv2)
        editor.button.closePicker.set(getCachedView(R.id.bClose) as com.dorderio.core.view.ImageView)
        editor.button.expandCollapse.set(getCachedView(R.id.bExpandCollapseHandle) as FrameLayout)

        val sizeButton = resources.getDimensionPixelSize(R.dimen.editor_bar_size)

        (getCachedView(R.id.cvEditorBottomBar) as ComposeView?)?.apply {
            val lp = layoutParams as RelativeLayout.LayoutParams
            // Both alignment rules are cleared before one is added. Otherwise, after a rotation,
            // the bar would stay pinned to both the bottom and the end.
            lp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            lp.removeRule(RelativeLayout.ALIGN_PARENT_END)
            lp.addRule(if (isLandscape) RelativeLayout.ALIGN_PARENT_END else RelativeLayout.ALIGN_PARENT_BOTTOM)
            lp.width = if (isLandscape) sizeButton else ViewGroup.LayoutParams.MATCH_PARENT
            lp.height = if (isLandscape) ViewGroup.LayoutParams.MATCH_PARENT else sizeButton
            layoutParams = lp
        }

        (getCachedView(R.id.cvEditorTopBar) as ComposeView?)?.apply {
            val lp = layoutParams as RelativeLayout.LayoutParams
            lp.removeRule(RelativeLayout.ALIGN_PARENT_TOP)
            lp.removeRule(RelativeLayout.ALIGN_PARENT_START)
            lp.addRule(if (isLandscape) RelativeLayout.ALIGN_PARENT_START else RelativeLayout.ALIGN_PARENT_TOP)
            lp.width = if (isLandscape) sizeButton else ViewGroup.LayoutParams.MATCH_PARENT
            lp.height = if (isLandscape) ViewGroup.LayoutParams.MATCH_PARENT else sizeButton
            layoutParams = lp
        }

        // In portrait the pull-out opens when a bottom bar exists and no text is being edited; in
        // landscape it is closed under the same condition.
        if (!isLandscape) {
            if (hasBottomBar() && !isEditingText())
                togglePullOut(true)

            lpParms.width = ViewGroup.LayoutParams.MATCH_PARENT
            lpParms.height = getDimensionPixelSize(R.dimen.editor_bar_size)
            rlElementActionsBar.elevation = getCachedView(R.id.cvEditorBottomBar).elevation

            lpParmsRv.removeRule(RelativeLayout.BELOW)
            // The action list starts after the close button while text is edited, and after the
            // add button otherwise.
            lpParmsRv.addRule(RelativeLayout.END_OF, if (isEditingText()) R.id.bCloseActions else R.id.bAdd)
            recyclerView.requestLayout()

            val bClose = getCachedView(R.id.bCloseActions) as com.dorderio.core.view.ImageView
            val lp = bClose.layoutParams as ViewGroup.MarginLayoutParams
            // Margins swap with orientation: 4dp vertical and 12dp horizontal in portrait, the
            // reverse in landscape.
            lp.let {
                it.topMargin = dpToPx(4f).toInt()
                it.bottomMargin = it.topMargin
                it.leftMargin = dpToPx(12f).toInt()
                it.rightMargin = it.leftMargin
                bClose.layoutParams = it
            }

            // Fades swap their axes between orientations. A fade left with width MATCH_PARENT and
            // height 48 by landscape becomes width 48 and height MATCH_PARENT, so its thickness
            // carries over.
            if (lpActionsFadeLeft.width == ViewGroup.LayoutParams.MATCH_PARENT)
                lpActionsFadeLeft.width = lpActionsFadeLeft.height

            lpActionsFadeLeft.height = ViewGroup.LayoutParams.MATCH_PARENT
            lpActionsFadeLeft.removeRule(RelativeLayout.ALIGN_TOP)
            lpActionsFadeLeft.addRule(RelativeLayout.ALIGN_START, R.id.rv)
            getCachedView(R.id.vActionsFadeLeft).background = getDrawable(R.drawable.gradient_left, this)

            if (lpActionsFadeRight.width == ViewGroup.LayoutParams.MATCH_PARENT)
                lpActionsFadeRight.width = lpActionsFadeRight.height

            lpActionsFadeRight.height = ViewGroup.LayoutParams.MATCH_PARENT
            getCachedView(R.id.vActionsFadeRight).background = getDrawable(R.drawable.gradient_right, this)

            lpScrollHintLeft.topMargin = dpToPx(11f).toInt()
            lpScrollHintLeft.removeRule(RelativeLayout.CENTER_HORIZONTAL)
            lpScrollHintLeft.addRule(RelativeLayout.ALIGN_START, R.id.rv)
            iv1.setImageResource(R.drawable.ic_keyboard_arrow_start_24dp)

            lpScrollHintRight.topMargin = dpToPx(11f).toInt()
            lpScrollHintRight.removeRule(RelativeLayout.CENTER_HORIZONTAL)
            lpScrollHintRight.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            lpScrollHintRight.addRule(RelativeLayout.ALIGN_PARENT_END)
            iv2.setImageResource(R.drawable.ic_keyboard_arrow_end_24dp)

            getCachedView(R.id.flTopLoadingBar)?.visibility = View.VISIBLE
            getCachedView(R.id.flBottomLoadingBar)?.visibility = View.VISIBLE

            getCachedView(R.id.ivAppLogoSmall)?.visibility = View.GONE
            getCachedView(R.id.flRightLoadingBar)?.visibility = View.GONE
        } else {
            if (hasBottomBar() && !isEditingText())
                togglePullOut(false)

            lpParms.width = getDimensionPixelSize(R.dimen.editor_bar_size)
            lpParms.height = RelativeLayout.LayoutParams.MATCH_PARENT
            rlElementActionsBar.elevation = getCachedView(R.id.cvEditorBottomBar).elevation

            lpParmsRv.removeRule(RelativeLayout.LEFT_OF)
            lpParmsRv.removeRule(RelativeLayout.RIGHT_OF)
            lpParmsRv.removeRule(RelativeLayout.END_OF)
            lpParmsRv.addRule(RelativeLayout.BELOW, if (isEditingText()) R.id.bCloseActions else R.id.bAdd)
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

            // Mirror of the portrait swap. A fixed width of 48 becomes the height and the width
            // stretches to MATCH_PARENT.
            if (lpActionsFadeLeft.height == ViewGroup.LayoutParams.MATCH_PARENT)
                lpActionsFadeLeft.height = lpActionsFadeLeft.width

            lpActionsFadeLeft.width = ViewGroup.LayoutParams.MATCH_PARENT
            lpActionsFadeLeft.removeRule(RelativeLayout.ALIGN_LEFT)
            lpActionsFadeLeft.removeRule(RelativeLayout.ALIGN_RIGHT)
            lpActionsFadeLeft.removeRule(RelativeLayout.ALIGN_START)
            lpActionsFadeLeft.addRule(RelativeLayout.ALIGN_TOP, R.id.rv)
            getCachedView(R.id.vActionsFadeLeft).background = getDrawable(R.drawable.gradient_top, this)

            if (lpActionsFadeRight.height == ViewGroup.LayoutParams.MATCH_PARENT)
                lpActionsFadeRight.height = lpActionsFadeRight.width

            lpActionsFadeRight.width = ViewGroup.LayoutParams.MATCH_PARENT
            getCachedView(R.id.vActionsFadeRight).background = getDrawable(R.drawable.gradient_bottom, this)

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

            // This branch runs only in landscape, so the top and bottom loading bars are always
            // hidden here and the small logo and right loading bar are always shown.
            getCachedView(R.id.flTopLoadingBar)?.visibility = if (isLandscape) View.GONE else View.VISIBLE
            getCachedView(R.id.flBottomLoadingBar)?.visibility = if (isLandscape) View.GONE else View.VISIBLE

            getCachedView(R.id.ivAppLogoSmall)?.visibility = if (isLandscape) View.VISIBLE else View.GONE
            getCachedView(R.id.flRightLoadingBar)?.visibility = if (isLandscape) View.VISIBLE else View.GONE
        }

        val actionBarHeight = ToolbarActivity.actionBarHeight
        if (actionBarHeight > selectedElementIndex)
            toolbar?.let {
                offsetTop((actionBarHeight - selectedElementIndex) / 2, it)
                it.requestLayout()
            }

        updateSecondaryToolsLayout()
    }

    open fun hasBottomBar(): Boolean = false

    /**
     * A null promptRes falls back to the default finish-editing question. The action runs from the
     * dialog callback, not immediately.
     */
    fun askIfOkToFinishEditingAndDoOnYes(promptRes: Int? = null, action: () -> Unit) {
        alertCompat(promptRes ?: R.string.finish_editing_and_go_back_q, null) { action() }.showSafely()
    }

    open fun showTextPicker(externalReferenceId: String?, replaceText: Boolean = true, silentUpdate: Boolean) {
        val fragment = Screen.PULL_OUT_TEXT_PICKER.create()
        fragment.withArgs(
            Pair("argEditorReplaceText", replaceText),
            Pair("argExternalReferenceId", externalReferenceId)
        )

        // A silent update sends the arguments, including the serialized restrictions, as an event
        // instead of opening the picker.
        if (silentUpdate) {
            fragment.getOrCreateArguments().putString("argRestrictions", restrictions.toString())
            Event("cmdSilentUpdate", fragment.arguments).postDelayed(0L)
        } else {
            // The second argument is true only when replaceText is false.
            loadAndShowInPulloutPicker(fragment, !replaceText)
        }
    }

    open fun showVideoPicker(externalReferenceId: String?, youTube: Boolean?, silentUpdate: Boolean) {
        editorText = externalReferenceId

        // A null youTube counts as false here, and argYouTube is added only when youTube is
        // non-null.
        isPendingUpdate = youTube == true

        val fragment = Screen.PULL_OUT_VIDEO_PICKER.create()
        fragment.withArgs(Pair("argMediaPickingFlow", "EDITOR_VIDEO"))

        youTube?.let { fragment.getOrCreateArguments().putBoolean("argYouTube", it) }

        if (silentUpdate) {
            fragment.getOrCreateArguments().putString("argRestrictions", restrictions.toString())
            Event("cmdSilentUpdate", fragment.arguments).postDelayed(0L)
        } else {
            // The second argument is true only when there is no external reference id.
            loadAndShowInPulloutPicker(fragment, externalReferenceId == null)
        }
    }

    final override fun getLayoutRes() = R.layout.activity_editor

    /**
     * Dismisses every sub-action popup except the one for `selected`. Access is synchronized on
     * the map itself.
     */
    fun dismissPopupsExcept(selected: ElementAction?) {
        synchronized(subActionPopups) {
            for ((key, popup) in subActionPopups) {
                if (key != selected)
                    popup?.b()
            }

            // Entries are removed only when nothing is selected. Otherwise dismissed popups stay
            // in the map until their weakly held action keys are collected.
            if (selected == null)
                subActionPopups.clear()
        }
    }

    /**
     * The fill-colour icon is drawn as a padded swatch filled with the action colour. All other
     * icons are unpadded and tinted instead.
     */
    fun bindActionView(action: ElementAction, ivAction: ImageView, tvAction: TextView) {
        try {
            val fillColor = action.icon == R.drawable.editor_fill_color

            if (!fillColor) {
                if (ivAction.paddingTop > 0)
                    ivAction.setPadding(0, 0, 0, 0)

                ivAction.setImageResource(action.icon)
            }

            // An iconColor of 0 counts as unset and falls back to the active icon colour. Swatches
            // get tint 0 so their fill shows through.
            ivAction.tint(if (fillColor) 0 else (action.iconColor.takeIf { it != 0 } ?: iconActiveColor))

            if (fillColor) {
                if (ivAction.paddingTop == 0) {
                    val padding = dpToPx(3f).toInt()
                    ivAction.setPadding(padding, padding, padding, padding)
                }

                val drawable = getDrawable(action.icon, this)
                drawable.setDrawableBackgroundColorOrDefault(
                    action.iconColor,
                    getThemeColor(this, R.attr.colorPrimary, getColorRes(R.color.primary, this)),
                    this
                )
                ivAction.setImageDrawable(drawable)
            }
        } catch (t: Throwable) {
            // Cancellation is rethrown so it still propagates. Any other failure is logged at
            // error level (6) and leaves the icon empty.
            if (t is CancellationException)
                throw t

            logThrowable(6, t)
            ivAction.setImageDrawable(null)
        }

        // The description is set even when the icon failed to bind.
        tvAction.text = action.description
    }

    /**
     * Runs `block` once per matching action, across top-level actions and their moreActions. An
     * element reached through several matching actions is processed once for each.
     */
    fun applyActionToElements(elementActionType: ElementActionType, block: (EditorElement) -> Unit) {
        items.flatMap { listOf(it) + it.moreActions }.filter { it.type == elementActionType }.forEach {
            block(it.element)

            // Icon, description and colour are recomputed after `block`, so the row reflects the
            // element's new state.
            it.icon = it.getIcon()
            it.description = it.getDescription()
            it.iconColor = it.getIconColor(this@EditorActivity)

            notifyItemChangedFor(it)
        }
    }

    fun showTooltips() {
        editorTooltip?.show(coordinatorLayout)
        editorViewLayoutObserver?.show(getCachedView(R.id.rlEditorView) as RelativeLayout)
    }

    /**
     * Any applicable Animate action on any selected element selects the element title. An empty
     * selection yields the page title.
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

    /**
     * Forwards the set as a mutable list with the flag false.
     */
    open fun onElementsSelected(elements: Set<EditorElement>) {
        onSelected(elements.toMutableList(), false)
    }
}
