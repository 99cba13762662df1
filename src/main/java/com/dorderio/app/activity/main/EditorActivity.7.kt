package com.dorderio.app.activity.main

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Intent
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementAction
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.applyImmersiveMode
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.fadeIn
import com.dorderio.core.base.fadeOut
import com.dorderio.core.base.hideKeyboard
import com.dorderio.core.base.isChromebook
import com.dorderio.core.base.isTablet
import com.dorderio.core.base.showAnimated
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.showShowcase
import com.dorderio.core.util.showcaseTarget
import com.dorderio.presentations.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

abstract class EditorActivity : RecyclerActivity<ElementAction>() {

    private var canEdit: Boolean = false

    private var barAnimator: Animator? = null

    private var colorSelectedListener: ((Int) -> Unit)? = null

    var selectedElement: EditorElement? = null

    var selectedElements: List<EditorElement> = emptyList()

    val pullOutState = PullOutState()

    private var secondaryToolsView: View? = null

    val actionHeaderVisible = MutableStateFlow(false)

    /**
     * @return `true` if the tool menu's shown state changed
     */
    open fun toggleToolMenuOn(on: Boolean, animate: Boolean = true, force: Boolean = false): Boolean {
        /**
         * With a bottom bar, the tool menu can't be turned on unless text is being edited and every
         * selected element is **editable in print flow**
         */
        val toolsLocked = hasBottomBar() &&
                !(isEditingText() && selectedElements.all { it.isEditableInPrintFlow }) &&
                on

        // Returns before `canEdit` changes, so a refused request leaves the menu state as it was.
        if (toolsLocked)
            return false

        // Compared before `canEdit` is overwritten. Only a real on/off change counts as toggled.
        val toggled = on != canEdit

        canEdit = on

        dismissPopupsExcept(null)

        Logger2.log("toggling tool menu ${if (on) "on" else "off"}")

        // Stops any running pulse so the scale reset below starts from 1 without being overridden.
        barAnimator?.run {
            cancel()
        }

        rvActions.run {
            scaleX = 1f
            scaleY = 1f
        }

        if (on) {
            val vTarget = rvActions.layoutParams as RelativeLayout.LayoutParams
            vTarget.removeRule(RelativeLayout.LEFT_OF)
            vTarget.removeRule(RelativeLayout.RIGHT_OF)
            vTarget.removeRule(RelativeLayout.END_OF)
            vTarget.removeRule(RelativeLayout.BELOW)

            if (isPortrait)
                vTarget.addRule(RelativeLayout.BELOW, if (isEditingText()) R.id.bCloseActions else R.id.bAdd)
            else
                vTarget.addRule(RelativeLayout.END_OF, if (isEditingText()) R.id.bCloseActions else R.id.bAdd)

            rvActions.layoutParams = vTarget
        }

        if (!on) {
            if (isEditingText() && !force)
                findViewById<LinearLayout>(R.id.llEditorActionPerPage).fadeIn(300, end = {
                    actionHeaderVisible.update { true }
                })

            // If the menu is turned on again while the fade runs, the bar is made visible once
            // more at the end.
            findViewById<RelativeLayout>(R.id.rlElementActionsBar).fadeOut(applyTransition = true, end = {
                if (canEdit)
                    findViewById<RelativeLayout>(R.id.rlElementActionsBar).visibility = View.VISIBLE
            })
        } else if (animate) {
            val isSwitch = toggled

            // Only a real switch slides the bar in and offers the showcase. Turning on while
            // already on just pulses the actions.
            if (isSwitch) {
                findViewById<RelativeLayout>(R.id.rlElementActionsBar).showAnimated(300, start = {
                    if (isEditingText())
                        findViewById<LinearLayout>(R.id.llEditorActionPerPage).fadeOut(300, end = {
                            actionHeaderVisible.update { false }
                        })

                    ObjectAnimator.ofPropertyValuesHolder(
                        rvActions,
                        PropertyValuesHolder.ofFloat("scaleX", 1.2f),
                        PropertyValuesHolder.ofFloat("scaleY", 1.2f)
                    ).apply {
                        // Scales to 1.2 over 200ms and reverses once, so each pulse takes 400ms
                        // and ends at scale 1.
                        duration = 200L
                        repeatCount = 1
                        repeatMode = ValueAnimator.REVERSE
                        start()

                        barAnimator = this
                    }
                }, end = {
                    if (canEdit) {
                        val bAdd = findViewById<FrameLayout>(R.id.bAdd)

                        // The add showcase is offered only while the add button is visible.
                        if (bAdd.visibility == View.VISIBLE)
                            showShowcase(
                                showcaseTarget(
                                    bAdd,
                                    R.string.add_more_content,
                                    R.string.editor_add_button_hint
                                ),
                                R.string.prefsShowcaseEditorAdd,
                                end = {
                                    showTooltips()
                                }
                            )
                    }
                })
            } else {
                ObjectAnimator.ofPropertyValuesHolder(
                    rvActions,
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
            // Without animation, the bar appears at once at full opacity and the per-page header
            // is hidden straight away.
            if (isEditingText()) {
                findViewById<LinearLayout>(R.id.llEditorActionPerPage).visibility = View.GONE
                actionHeaderVisible.update { false }
            }

            findViewById<RelativeLayout>(R.id.rlElementActionsBar).run {
                alpha = 1f
                visibility = View.VISIBLE
            }
        }

        // The app bar is offset by the secondary tools height, or 0 when there is no such view.
        appBarLayout?.let { setAppBarOffset(secondaryToolsView?.height ?: 0, it) }

        return toggled
    }

    final override fun setItems(items: Collection<ElementAction>?) {
        lifecycleScope.launchOnMain {
            // The add button is hidden while text is edited, shown when there are no actions, and
            // hidden if any action targets a page or a video part that offers no PartAdd.
            findViewById<FrameLayout>(R.id.bAdd).visibility = when {
                isEditingText() -> View.GONE
                items == null || items.isEmpty() -> View.VISIBLE
                items.any { it.element.type == ElementType.page } -> View.GONE
                items.any { item ->
                    item.element.type == ElementType.videoPart &&
                            item.element.applicableActions.none { it.type == ElementActionType.PartAdd }
                } -> View.GONE
                else -> View.VISIBLE
            }

            findViewById<View>(R.id.bCloseActions).visibility = if (isEditingText()) View.VISIBLE else View.GONE
        }

        super.setItems(items)
    }

    fun lockPullOutPicker(locked: Boolean) {
        pullOutState.run {
            // Nothing happens when the state is unchanged, so the picker is not toggled and the
            // coordinator behavior is not set up or cleared twice.
            if (this.locked == locked) return

            Logger2.log("Locking pullout picker: $locked")

            // These calls run while `locked` still holds the previous value, which is only
            // assigned further down.
            if (!locked) {
                togglePullOutPicker(null, true)
                setupCoordinatorBehavior()
            } else {
                togglePullOutPicker(null, false)
                Logger2.log("clearCoordinatorBehavior")
                appBarLayout?.run {
                    (layoutParams as? CoordinatorLayout.LayoutParams)?.behavior = null
                }
            }

            this.locked = locked

            // The divider shows only when the picker is locked to a height smaller than the height
            // it wants, so it marks content that has been cut off.
            val divider = locked && lockedHeight != null && desiredHeight != null && lockedHeight!! < desiredHeight!!
            findViewById<View?>(R.id.vDividerLimitedHeight)?.isVisible = divider

            // Locked height minus the fake scroll view and, when the divider shows, 0.5dp. For
            // example, 600px locked, 40px scroll view and a 1px divider at density 2 give 559px.
            // Unlocked, or locked with no lockedHeight, falls back to WRAP_CONTENT.
            findViewById<FragmentContainerView?>(R.id.rlPullOutContainer)?.layoutParams?.height = when {
                !locked -> ViewGroup.LayoutParams.WRAP_CONTENT
                lockedHeight != null -> {
                    (lockedHeight ?: 0) -
                            findViewById<NestedScrollView>(R.id.nsvExpandFakeScrollView).measuredHeight -
                            if (divider) 0.5f.dpToPx.toInt() else 0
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
        if (requestCode == 9103 && resultCode == RESULT_OK) {
            if (fragment?.screen == Screen.PULL_OUT_COLOR_PICKER)
                togglePullOutPicker(null, true)

            colorSelectedListener?.invoke(data?.getIntExtra("item", 0) ?: 0)
        } else {
            Event("cmdPickerOnActivityResult", requestCode = requestCode, resultCode = resultCode, intent = data).postDelayed(0L)
        }
    }

    final override fun onBackStackChanged() {
        super.onBackStackChanged()

        with(supportFragmentManager) {
            // The overlay is hidden once nothing is left on the back stack or in the container.
            if (backStackEntryCount == 0 || findViewById<FragmentContainerView>(R.id.container).childCount == 0)
                findViewById<LinearLayout>(R.id.llEditorOverlay).visibility = View.GONE
        }

        setOverlayVisible(false)
    }

    final override fun onConfigurationChanged(newConfig: Configuration) {
        showTooltips()

        super.onConfigurationChanged(newConfig)

        // On tablets that are not Chromebooks and not forced to portrait, the status bar is
        // translucent in portrait only.
        if (!forcePortraitOnPhone && isTablet && !isChromebook) {
            if (isPortrait)
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            else
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

            applyImmersiveMode(true)
        }

        applyBarLayout()

        // Waits for the app bar to lay out in the new configuration before the pull-out is resized
        // or closed.
        appBarLayout?.onLaidOut {
            if (pullOutState.shown) {
                updatePullOutPicker(true, pullOutState.desiredHeight, true, pullOutState.fullscreen, pullOutState.forceHeight)
            } else {
                togglePullOutPicker(null, true)
            }
        }

        if (selectedElement == null)
            hideKeyboard()

        refreshEditorLayout()

        (bottomBar?.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            // The bottom margin is reset to 0, and a relayout is requested only when the margin
            // actually changed.
            if (it.bottomMargin != 0) {
                it.bottomMargin = 0
                bottomBar?.requestLayout()
            }
        }

        bottomBar?.requestApplyInsets()
    }

    companion object
}
