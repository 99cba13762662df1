/*
 * Handles a tap on a bubble: hitting the highlighted target records the time, while any other
 * bubble is removed and the count lowered, and then a new round starts.
 */
package com.dorderio.app.fragments.tour

import android.view.View
import android.widget.FrameLayout
import kotlinx.android.synthetic.main.fragment_bubble_game.*

class BubbleClickListener(
    private val layout: FrameLayout,
    private val view: View,
    private val game: BubbleGame
) : View.OnClickListener {
    override fun onClick(v: View) {
        synchronized(game.bubbles) {
            layout.indexOfChild(view).let { i ->
                if (i == game.selectedIndex) {
                    BubbleGame.onTargetHit(game)
                } else {
                    game.removeBubble(i)
                    // Shifts the target index down when an earlier bubble goes, so a target at 3
                    // becomes 2 after bubble 1 is removed.
                    game.selectedIndex -= if (i < game.selectedIndex) 1 else 0
                    game.sbBubbles.progress--
                }

                game.startGame()
            }
        }
    }
}
