/*
 * Shows a screen fragment in the activity and records it as the current screen. ensureUiThread is
 * called first, so invoke belongs on the UI thread. A screen gets a tag from nextScreenTag that
 * also names its back stack entry, while a non-screen fragment gets a null tag. hasShownScreen is
 * set after every attempt, even a failed one; once it is true, later commits are executed at once
 * instead of left pending.
 */
package com.dorderio.core.activity

import android.view.View
import com.dorderio.core.base.ensureUiThread
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.Logger2
import java.util.concurrent.CancellationException

/**
 * Adds or replaces [screen] in [container], optionally hiding the current fragment and adding to the back stack.
 */
internal class ShowScreenTransaction(
    private val transition: Transition?,
    private val isScreen: Boolean,
    private val screen: ScreenFragment,
    private val append: Boolean,
    private val container: Int,
    private val addToBackStack: Boolean
) : (ToolbarActivity) -> Unit {
    override operator fun invoke(activity: ToolbarActivity) {
        ensureUiThread()

        val tran = activity.supportFragmentManager.beginTransaction()

        transition?.applyTo(tran)

        val fragmentName = if (isScreen) screen.nextScreenTag(activity.supportFragmentManager) else null

        // The hidden view is captured here so the catch block can make it visible again.
        val hiddenView = if (append) activity.currentFragment?.view else null

        // Appending keeps the current fragment alive but gone from view, while replacing removes
        // it.
        if (append) {
            hiddenView?.visibility = View.GONE
            tran.add(container, screen, fragmentName)
        } else {
            tran.replace(container, screen, fragmentName)
        }

        if (addToBackStack)
            tran.addToBackStack(fragmentName)

        try {
            tran.commit()

            if (activity.hasShownScreen)
                activity.supportFragmentManager.executePendingTransactions()

            // Untrackable fragments are shown but don't change currentScreen or trigger
            // updateUiState.
            if (screen.isTrackable) {
                activity.currentScreen = screen
                activity.updateUiState()
            }
        } catch (e: Exception) {
            when (e) {
                is CancellationException -> throw e
                is IllegalArgumentException -> {
                    // Restores the previous screen so a failed append doesn't leave the container
                    // blank.
                    hiddenView?.visibility = View.VISIBLE
                    Logger2.log(6, e)
                }
                is IllegalStateException -> {
                    hiddenView?.visibility = View.VISIBLE
                    Logger2.log(6, e)
                }
                else -> throw e
            }
        }

        activity.hasShownScreen = true
    }
}
