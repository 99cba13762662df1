package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorderio.app.Screen
import com.dorderio.app.ViewIds
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementAction
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.ElementType
import com.dorderio.app.utilities.applyImmersiveMode
import com.dorderio.app.utilities.isVideoFlavor
import com.dorderio.app.utilities.showAppLogo
import com.dorderio.app.utilities.showCompanyLogoDefault
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.hideKeyboardDefault
import com.dorderio.core.base.runDelayed
import com.dorderio.core.base.toolbarElevation
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.Logger2
import com.dorderio.presentations.R
import com.google.android.material.appbar.AppBarLayout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import java.util.Locale

abstract class EditorActivity : RecyclerActivity<ElementAction>() {
    var secondaryToolsView: View? = null
    var isSaving: Boolean = false

    companion object

    final override fun initLayoutManager() {
        setupLayoutManager()
        // Portrait shows the actions as a horizontal strip, while landscape keeps the orientation
        // from setupLayoutManager.
        if (!isLandscape)
            (safeLayoutManager as LinearLayoutManager).orientation = LinearLayoutManager.HORIZONTAL
    }

    final override fun getNoPermissionsMessage() = R.string.you_dont_have_permissions_to_edit_this_content

    final override fun onCreateViewHolder(viewType: Int, v: View) = ActionViewHolder(v)

    override fun onEventMainThread(locale: Locale) {}

    final override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        // This reads the previous offset before super receives the new one, so the drag direction
        // can be compared below.
        val prevVerticalOffset = this.verticalOffset

        super.onOffsetChanged(appBarLayout, verticalOffset)

        // This falls back to the display height when the coordinator is absent or not yet measured
        // (height 0).
        val screenHeight = coordinatorLayout?.measuredHeight?.takeIf { it > 0 } ?: resources.displayMetrics.heightPixels

        val s = pullOutState
        // The threshold is 30% of the screen height, as a negative offset. For example, a 2000 px
        // screen gives -(2000 * 3 / 10) = -600, so offsets above -600 count as collapsed and
        // offsets at -600 or below count as expanded.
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

        // The picker closes only when a fullscreen pull-out is dragged downward (the offset
        // increased) back to zero or above, and never while saving.
        val minOffsetForClose = s.fullscreen && !isSaving && prevVerticalOffset < verticalOffset && verticalOffset >= 0
        val dragTime = System.currentTimeMillis() - s.lastOpenedTime
        // Offset changes within 500 ms of opening never close the picker.
        val elevatedEnough = dragTime > 500

        if (minOffsetForClose && elevatedEnough) {
            hidePullOutPicker()
        } else if (s.shown && s.hasOffsetFromKeyboard && s.forceHeight && !s.locked) {
            s.desiredHeight?.let { desiredHeight ->
                if (screenHeight > 0) {
                    // The offset is zero or negative while the sheet is raised, so subtracting it
                    // grows the wrapper. For example, desired 1200, screen 2000 and offset -300
                    // give min(1200, 2000) + 300 = 1500.
                    val newHeight = minOf(desiredHeight, screenHeight) - verticalOffset
                    val wrapper = findViewById<FrameLayout>(ViewIds.flPullOutWrapper)
                    // The height is reassigned only when it changed, which avoids a relayout on
                    // every offset event.
                    if (wrapper.layoutParams.height != newHeight) {
                        wrapper.layoutParams.height = newHeight
                        wrapper.requestLayout()
                        // The same request is repeated on the next main-loop turn, so that it
                        // still takes effect if it was made during a layout pass.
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

        applyImmersiveMode()
        applyBarLayout()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus) {
            applyImmersiveMode()

            // On regaining focus, the action panel is refreshed unless a pull-out is showing.
            if (!pullOutState.shown)
                updateActionPanel(false, null, true)
        }
    }

    var elements = listOf<EditorElement>()
    var selectedElementIndex = 0
    var currentAction: ElementAction? = null
    var selectedElements = listOf<EditorElement>()
    /**
     * This keeps an open picker in step with a newly selected element, either by reprocessing the
     * matching action or by reloading the editor.
     */
    fun updateExistingPickers(element: EditorElement, isActiveScreen: Boolean, actions: List<ElementAction>) {
        when (val screen = currentScreen?.screen) {
            // The payment and animation screens are left as they are.
            Screen.PULL_OUT_MEDIA_LICENSE_PAYMENT, Screen.PULL_OUT_ANIMATIONS -> {}
            else -> {
                if (isActiveScreen) {
                    val action = currentAction
                    if (action != null) {
                        // An action matches when it is the current action's type or has a
                        // sub-action of that type.
                        val sameAction = actions.find { it.type == action.type || it.subActions.any { it.type == action.type } }
                        // This is non-null only when the match came through a sub-action rather
                        // than the top-level action.
                        val sameSubAction = sameAction?.subActions?.find { it.type == action.type }.takeIf { sameAction?.type != action.type }

                        // Duplicate and VectorFillColor always reload. Otherwise the element type
                        // must match, and any two text types count as a match.
                        if (sameAction != null && action.type != ElementActionType.Duplicate && action.type != ElementActionType.VectorFillColor && (action.element.type == element.type || action.element.type.isText && element.type.isText)) {
                            runDelayed(0L) {
                                // An open secondary tools view counts as updatable. Otherwise the
                                // live pull-out screen must belong to the matched action. Image,
                                // video and colour pickers qualify only when the element returns
                                // null options.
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

                                if (updated) {
                                    // The position is that of the top-level action, even when a
                                    // sub-action is processed.
                                    val position = actions.indexOf(sameAction)
                                    if (sameSubAction != null)
                                        processElementAction(sameSubAction, position, sameAction, animate = true)
                                    else
                                        processElementAction(sameAction, position, animate = true)
                                } else
                                    reloadEditor()
                            }

                            return
                        } else
                            reloadEditor()
                    } else if (screen != null)
                        reloadEditor()
                    else {
                        hideKeyboardDefault()
                        hideSecondaryToolsIfOpen()
                    }
                }
            }
        }
    }

    val pullOutState: BottomSheetCallback = BottomSheetCallback()

    val bottomBarVisible = MutableStateFlow(true)
    val isTopBarVisible = MutableStateFlow(true)
    val actionVisible = MutableStateFlow(false)
    val actionHeaderVisible = MutableStateFlow(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        selectedElementIndex = ToolbarActivity.actionBarHeight

        findViewById<ComposeView?>(ViewIds.cvEditorBottomBar)?.apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnLifecycleDestroyed(lifecycle))
            setContent {
                LocalBottomBar(isVisible = 50 > 0)
            }
        }

        findViewById<ComposeView?>(ViewIds.cvEditorTopBar)?.apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnLifecycleDestroyed(lifecycle))
            setContent {
                LocalTopBar(isVisible = true)
            }
        }

        // Positions the main content relative to whichever bars and action panels are currently shown
        combine(stackedLayout, bottomBarVisible, isTopBarVisible, actionVisible, actionHeaderVisible) { isVertical, visibleBottom, visibleTop, visibleActions, visibleHeader ->
            coordinatorLayout?.let { sideBySide ->
                (sideBySide.layoutParams as RelativeLayout.LayoutParams).also { params ->
                    params.removeRule(RelativeLayout.BELOW)
                    // Every positional rule is cleared first, so rules from the previous
                    // combination never linger.
                    params.removeRule(RelativeLayout.ABOVE)
                    params.removeRule(RelativeLayout.START_OF)
                    params.removeRule(RelativeLayout.END_OF)

                    val hasSelection = selectedElements.any()
                    // Both bars hide while the action panel shows. They also hide while the header
                    // shows, unless elements are selected.
                    val actionsHidden = !visibleActions && (!visibleHeader || hasSelection)
                    val rlTopBar = findViewById<ComposeView>(ViewIds.cvEditorTopBar)!!
                    rlTopBar.visibility = if (visibleTop && actionsHidden) View.VISIBLE else View.GONE
                    val rlBottomBar = findViewById<ComposeView>(ViewIds.cvEditorBottomBar)!!
                    rlBottomBar.visibility = if (visibleBottom && actionsHidden) View.VISIBLE else View.GONE

                    // In stacked mode the content sits between the top and bottom bars. Otherwise
                    // it sits beside them, and the top bar uses a 24 dp elevation.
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

                    if (visibleActions || visibleHeader) {
                        // For the same verb, addRule replaces the earlier one, so the action
                        // header takes precedence over the top bar.
                        params.addRule(RelativeLayout.BELOW, R.id.rlEditorActionHeader)
                    }
                    if (!actionsHidden)
                        // This likewise overrides the bottom-bar rule, anchoring above the action
                        // panel or, failing that, the per-page actions.
                        params.addRule(RelativeLayout.ABOVE, if (visibleActions) R.id.rlEditorAction else R.id.llEditorActionPerPage)

                    if (!hasBottomBar || isEditingText || !visibleTop)
                        toolbar?.visibility = if (visibleTop) View.VISIBLE else View.GONE

                    // Reassigning the params makes the new rules take effect.
                    sideBySide.layoutParams = params
                }
            }
        }.launchIn(lifecycleScope)

        // When the system bars come back (the fullscreen flag is cleared), immersive mode is
        // reapplied.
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

        findViewById<ImageView>(ViewIds.ivAppLogoSmall).showCompanyLogoDefault()
        findViewById<ImageView>(ViewIds.ivAppLogo).showAppLogo()

        if (isVideoFlavor) {
            findViewById<ImageView>(ViewIds.ivAppLogo)?.visibility = View.GONE
            findViewById<com.dorderio.core.view.TextView>(ViewIds.tvAppName)?.visibility = View.VISIBLE
        }

        applyBarLayout()

        findViewById<FrameLayout>(ViewIds.bAdd).setOnClickListener { }

        findViewById<com.dorderio.core.view.ImageView>(ViewIds.bCloseActions).setOnClickListener {
            updateActionPanel(true)
        }

        findViewById<com.dorderio.core.view.TextView>(ViewIds.bCancel).setOnClickListener {
            hidePullOutPicker()
            actionsVisible()
        }

        findViewById<com.dorderio.core.view.TextView>(ViewIds.bAccept).setOnClickListener {
            hidePullOutPicker()
            actionsVisible()
        }

        Logger2.log("initializePullOutPicker")

        // Touches are consumed here so they never reach views beneath the sheet.
        findViewById<LinearLayout>(ViewIds.llPullOutWrapper).setOnTouchListener { v, _ -> v.performClick(); true }
        findViewById<NestedScrollView>(ViewIds.nsvExpandFakeScrollView).setOnTouchListener { v, _ -> v.performClick(); true }

        setupCoordinatorBehavior()
        coordinatorLayout?.let { root ->
            ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets -> insets }
        }

        initializeKeyboardHeightObserver()

        findViewById<FrameLayout>(ViewIds.bExpandCollapseHandle).setOnClickListener {
            onExpandCollapseClicked()
        }
        findViewById<com.dorderio.core.view.ImageView>(ViewIds.bClose).setOnClickListener { hidePullOutPicker() }
        // The pull-out picker and screen start closed.
        closePullOutPicker()
        closePullOutScreen()
    }

    override fun onDestroy() {
        showTooltips()
        super.onDestroy()
    }

    open fun onLayoutReady() {}

    open fun onPullOutFragment(fragment: ScreenFragment) {}

    fun rotateExpandChevron(animate: Boolean) {
        // The chevron points up (0°) when expanded or locked and is flipped (180°) otherwise.
        val targetRotation = if (pullOutState.expanded || pullOutState.locked) 0f else 180f
        if (animate) {
            // The animated rotation begins after 300 ms and overshoots slightly.
            findViewById<com.dorderio.core.view.ImageView>(ViewIds.ivExpandChevron).animate()
                .rotation(targetRotation)
                .setStartDelay(300L)
                .setInterpolator(OvershootInterpolator())
        } else {
            findViewById<com.dorderio.core.view.ImageView>(ViewIds.ivExpandChevron).rotation = targetRotation
        }
    }
}
