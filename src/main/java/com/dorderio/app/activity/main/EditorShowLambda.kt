/*
 * Shows a screen fragment in a chosen container of the editor. The activity's restrictions are
 * written into the fragment's arguments as a string. The shared showScreenInternal call then
 * places the fragment using the given transition, back-stack, append and screen options, and
 * progress is hidden afterwards.
 */
package com.dorderio.app.activity.main

import android.view.View
import android.widget.LinearLayout
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.utilities.hideProgress
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.Logger2
import com.dorderio.presentations.R

class EditorShowLambda(
    private val container: Int,
    private val screen: ScreenFragment,
    private val editor: EditorActivity,
    private val transition: Transition,
    private val addToBackStack: Boolean,
    private val append: Boolean,
    private val isScreen: Boolean,
) :
    (EditorActivity) -> Unit {
    override fun invoke(it: EditorActivity) {
        // Only the main container target makes the editor overlay layout visible. Any other
        // container leaves it as it is.
        if (container == R.id.container)
            (it.findCachedViewById(ViewIds.llEditorOverlay) as LinearLayout).visibility = View.VISIBLE

        // The restrictions go into the arguments before showScreenInternal, so they are present
        // when the screen is placed.
        Logger2.argsOf(screen).putString("argRestrictions", it.restrictions.toString())
        EditorActivity.showScreenInternal(
            container,
            screen,
            editor,
            transition,
            addToBackStack,
            append,
            isScreen
        )
        // This runs after showScreenInternal returns, so progress stays visible until the screen
        // has been handed off.
        it.hideProgress()
    }
}
