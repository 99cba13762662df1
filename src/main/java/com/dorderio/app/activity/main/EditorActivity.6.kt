package com.dorderio.app.activity.main

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.compose.ui.platform.ComposeView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentContainerView
import appbar.AppBarHelper
import com.dorderio.app.Screen
import com.dorderio.app.ViewIds
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementAction
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.ui.compose.editor.EditorBottomBarAction
import com.dorderio.app.utilities.applyImmersiveMode
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.fadeIn
import com.dorderio.core.base.fadeOut
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.hideKeyboard
import com.dorderio.core.base.isChromebook
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.LayoutChangeObserver
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.ShowcaseUtils
import com.dorderio.core.util.onGlobalLayout
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.view.ImageView
import com.dorderio.core.view.TextView
import com.dorderio.presentations.R
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import showcase.ShowcaseTarget

/**
 * Base editor screen whose list items are the actions available for the selected elements.
 */
abstract class EditorActivity : RecyclerActivity<ElementAction>() {
    var secondaryToolsView: View? = null

    var canEdit: Boolean = false

    var isHidingPullOut: Boolean = false

    var keyboardHeight: Int = 0

    var lastWindowHeight: Int = 0

    var editorViewLayoutObserver: LayoutChangeObserver? = null

    var editorTooltip: LayoutChangeObserver? = null

    var selectedElements: List<EditorElement> = emptyList()

    val pullOutState: BottomSheetCallback = BottomSheetCallback()

    val bottomBarActionRects = LinkedHashMap<EditorBottomBarAction, Rect>()

    val bottomBarActionStates = MutableStateFlow<Map<EditorBottomBarAction, Boolean>>(emptyMap())

    val bottomBarActionFlow = MutableStateFlow<EditorBottomBarAction?>(null)

    val actionHeaderVisible = MutableStateFlow(false)

    val actionVisible = MutableStateFlow(false)

    companion object

    /**
     * Removes only the secondary pull-out on top. Returns true only when one was actually removed.
     */
    fun closePullOutScreen(): Boolean {
        val topOfStack = secondaryPullOutFragment()
        var closed = false
        if (topOfStack != null) {
            // Stays true only while the teardown steps below run, and is reset before returning.
            isHidingPullOut = true
            removeFragment(topOfStack)
            resetCurrentMainScreen()
            hideKeyboard()
            (findCachedViewById(ViewIds.qrCodeContainer) as FrameLayout).visibility = View.GONE
            // The secondary menu stays if a primary pull-out is still open beneath the removed
            // one.
            setSecondaryMenu(pullOutFragment() != null)
            setBottomBarHidden(false)
            isHidingPullOut = false
            closed = true
        }
        return closed
    }

    /**
     * Highlights Pages first when the bottom bar enables it, then Export. The fallback runs when
     * Export is not showcased.
     */
    open fun showcasePagesAndExport() {
        if (bottomBarActionStates.value[EditorBottomBarAction.PAGES] == true) {
            (findCachedViewById(ViewIds.cvEditorBottomBar) as ComposeView?)?.onLaidOut {
                bottomBarActionRects[EditorBottomBarAction.PAGES]?.let { rect ->
                    val title = getTextResource(R.string.pages)
                    val description = getTextResource(R.string.view_edit_add_and_remove_pages)
                    ShowcaseUtils.showcase(
                        this@EditorActivity,
                        ShowcaseTarget(rect, title, description),
                        showcaseColor(),
                        false
                    ) {
                        doWhenEditorReady {
                            if (!showcaseExport())
                                showcaseFallback()
                        }
                    }
                }
            }
        } else {
            doWhenEditorReady {
                if (!showcaseExport())
                    showcaseFallback()
            }
        }
    }

    final override fun onItemClick(position: Int, v: View) {
        val action = items[position]
        try {
            trackAction(action.type.name)
            processAction(action, position, null, v)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Logger2.exception(Exception("Error processing element ${action.element.type}, action ${action.type}", e))
            trackError("editor_error", e, null)
        }
    }

    fun hideSecondaryToolsIfOpen(): Boolean {
        // Returns whether secondary tools were open, so callers can treat this as a consumed back
        // press.
        val hadSharedElement = secondaryToolsView != null

        if (hadSharedElement) {
            hideKeyboard()

            secondaryToolsView?.let { sv ->
                secondaryToolsView = null
                sv.fadeOut(completion = { sv.visibility = View.GONE })
                appBarLayout?.let { AppBarHelper.applyElevation(0, it) }
            }
        }

        return hadSharedElement
    }

    open fun togglePullOutPicker(
        on: Boolean,
        desiredHeight: Int? = null,
        forceUpdate: Boolean = false,
        fullscreen: Boolean = false,
        forceHeight: Boolean = false
    ) {
        // Stays 0 until the coordinator has been measured. That case takes the retry branch at the
        // end.
        val availableHeight = coordinatorLayout?.measuredHeight ?: 0
        val fragment = currentFragment
        val state = pullOutState

        if (on) {
            state.openedAt = System.currentTimeMillis()
        } else {
            setSecondaryMenu(pullOutFragment() != null || secondaryPullOutFragment() != null)
            (findCachedViewById(ViewIds.ivPickerIcon) as ImageView).visibility = View.GONE
            (findCachedViewById(ViewIds.tvPickerTitle) as TextView).visibility = View.GONE
            (findCachedViewById(ViewIds.tvPickerTitle) as TextView).text = null
            setBottomBarHidden(secondaryPullOutFragment() != null)
            hideKeyboard()
            // Pending fragment removals are flushed so the layout update below sees the closed
            // state. This is skipped while the activity is not running.
            ToolbarActivity.doWhenRunning(this) { supportFragmentManager.executePendingTransactions() }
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
                updateActionsPerPage(false)
                return@run
            }

            // `&&` binds tighter than `||`. Element actions are refreshed only when one of these
            // four pull-outs is current and something is selected. Otherwise the per-page action
            // bar is faded.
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
                refreshElementActions(!on, false, true)
            }
        }

        if (availableHeight > 0) {
            // Capped at half the space, or all of it with forceHeight. For example, desired 600
            // with 1600 available gives min(600, 800) = 600. With forceHeight and no keyboard
            // offset, the fake scroll view's height is added first.
            val height = if (on && desiredHeight != null) {
                min(
                    desiredHeight + (if (forceHeight && !state.hasOffsetFromKeyboard())
                        (findCachedViewById(ViewIds.nsvExpandFakeScrollView) as NestedScrollView).height else 0),
                    availableHeight / (if (forceHeight) 1 else 2)
                )
            } else {
                null
            }

            // -1 equals MATCH_PARENT, so the wrapper fills its parent unless a forced height is
            // set.
            val wrapperHeight = if (height != null && forceHeight) {
                height - (if (state.resizesContainer) 0 else heightOffset)
            } else {
                -1
            }

            if (height != null && desiredHeight != null && state.resizesContainer) {
                val pullOutContainer = ViewIds.rlPullOutContainer
                if ((findCachedViewById(pullOutContainer) as FragmentContainerView?)?.layoutParams?.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                    // When the cap cut the height, a further 0.5dp is taken off. For example,
                    // height 800 with a 48px fake scroll view gives 752, minus 0.5dp if shrunk.
                    val shrunk = height < desiredHeight
                    val fakeScrollView = ViewIds.nsvExpandFakeScrollView
                    val containerHeight = height - (findCachedViewById(fakeScrollView) as NestedScrollView).measuredHeight -
                            (if (shrunk) dpToPx(0.5f).toInt() else 0)

                    // Layout params are written only on change. The global-layout observers call
                    // back into this method, so an unconditional requestLayout would keep
                    // re-triggering them.
                    if ((findCachedViewById(pullOutContainer) as FragmentContainerView?)?.layoutParams?.height != containerHeight) {
                        (findCachedViewById(pullOutContainer) as FragmentContainerView?)?.layoutParams?.height =
                            height - (findCachedViewById(fakeScrollView) as NestedScrollView).measuredHeight -
                                    (if (shrunk) dpToPx(0.5f).toInt() else 0)
                        (findCachedViewById(pullOutContainer) as FragmentContainerView?)?.requestLayout()
                    }
                }
            }

            val pullOutWrapper = ViewIds.flPullOutWrapper
            if ((findCachedViewById(pullOutWrapper) as FrameLayout).layoutParams.height != wrapperHeight) {
                (findCachedViewById(pullOutWrapper) as FrameLayout).layoutParams.height = wrapperHeight
                (findCachedViewById(pullOutWrapper) as FrameLayout).requestLayout()
            }

            if (!fullscreen) {
                if (state.hasOffsetFromKeyboard() || forceHeight) {
                    setBottomBarHidden(true)
                    (findCachedViewById(ViewIds.rlElementActionsBar) as RelativeLayout).visibility = View.GONE
                }

                // With the same on/off state and no forceUpdate, only the editor is re-laid out.
                // The call returns early unless the desired height changed, and in that case the
                // stored state is left untouched.
                if (state.shown == on && !forceUpdate) {
                    updateEditorLayout(null, true)
                    if (desiredHeight == state.desiredHeight) return
                }

                // -1 (MATCH_PARENT) restores the full app bar on close. When open, the app bar
                // takes the space above the pull-out, for example 1600 - 600 = 1000.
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

                if (on && height != null) {
                    Event("cmdToggleNestedScrollingLock", booleanValue = true).send(200L)
                }
            } else if (on) {
                updateEditorLayout(null, false)
                Event("cmdToggleNestedScrollingLock", booleanValue = true).send(200L)
            }

            // Recorded last so the next call's early-return check compares against what was just
            // applied.
            state.shown = on
            state.fullscreen = fullscreen
            state.forceHeight = forceHeight
            state.desiredHeight = desiredHeight
            state.currentHeight = height
        } else {
            // Retry once the layout has been measured
            coordinatorLayout!!.onGlobalLayout({ it.measuredHeight != availableHeight }) {
                togglePullOutPicker(on, desiredHeight, forceUpdate, fullscreen, forceHeight)
            }
        }
    }

    fun initializeKeyboardHeightObserver() {
        // On Chromebook, keyboard changes resize or close a keyboard-anchored pull-out instead of
        // just re-laying it out.
        val runsArc = isChromebook

        // Captured by the observer lambda. A size change reapplies the open pull-out with
        // forceUpdate so the early return is bypassed.
        var lastHeight = coordinatorLayout?.measuredHeight ?: 0
        editorTooltip = coordinatorLayout?.onGlobalLayout(keepObserving = true) {
            val height = coordinatorLayout?.measuredHeight ?: 0

            if (height != lastHeight) {
                lastHeight = height

                if (pullOutState.shown)
                    togglePullOutPicker(true, pullOutState.desiredHeight, true, pullOutState.fullscreen, pullOutState.forceHeight)
                else
                    updateEditorLayout(null, true)
            }
        }

        editorViewLayoutObserver = (findCachedViewById(ViewIds.rlEditorView) as RelativeLayout)
            .onGlobalLayout(keepObserving = true) {
                val r = Rect()
                window.decorView.getWindowVisibleDisplayFrame(r)
                val newWindowHeight = r.height()

                if (newWindowHeight != lastWindowHeight) {
                    // The keyboard is taken as the part of the decor view outside the visible
                    // frame. For example, 2000 - 1200 = 800.
                    val newKeyboardHeight = window.decorView.height - newWindowHeight

                    if (runsArc && pullOutState.hasOffsetFromKeyboard()) {
                        if (newKeyboardHeight > 0) {
                            canEdit = false
                            appBarLayout?.let { AppBarHelper.applyElevation(0, it) }

                            if (pullOutState.hasOffsetFromKeyboard())
                                // The pull-out grows to its keyboard offset plus the new keyboard
                                // height.
                                togglePullOutPicker(true, pullOutState.offsetFromKeyboard?.plus(newKeyboardHeight), true)
                        } else if (keyboardHeight > 0) {
                            window?.currentFocus?.clearFocus()
                            togglePullOutPicker(false)
                        }
                    } else if (pullOutState.hasOffsetFromKeyboard()) {
                        togglePullOutPicker(true, pullOutState.desiredHeight, true, pullOutState.fullscreen, pullOutState.forceHeight)
                    }

                    // Updated only after the branches above have compared against the old values.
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
        // Fragment transactions are deferred until the activity is running.
        ToolbarActivity.doWhenRunning(this) {
            super@EditorActivity.show(transition, addToBackStack, screen, replace, containerId, allowStateLoss)
        }
    }
}
