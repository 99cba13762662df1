/*
 * Maps each navigation style onto a FragmentTransaction. OPEN and FADE use the built-in fragment
 * transitions, and their zero animation ids are never read. The other styles pass their four slide
 * animations (enter, exit, pop enter, pop exit) to setCustomAnimations.
 */
package com.dorderio.core.fragment

import androidx.fragment.app.FragmentTransaction
import com.dorderio.core.base.isRtl
import com.dorderio.core.R.anim as Anim

enum class Transition(
  private val enter: Int,
  private val exit: Int,
  private val popEnter: Int,
  private val popExit: Int
) {

  OPEN(0, 0, 0, 0),
  FADE(0, 0, 0, 0),

  RIGHT(Anim.slide_in_right, Anim.slide_out_left, Anim.slide_in_left, Anim.slide_out_right),
  LEFT(Anim.slide_in_left, Anim.slide_out_right, Anim.slide_in_right, Anim.slide_out_left),
  TOP(Anim.slide_in_top, Anim.slide_out_bottom, Anim.slide_in_bottom, Anim.slide_out_top),
  BOTTOM(Anim.slide_in_bottom, Anim.slide_out_top, Anim.slide_in_top, Anim.slide_out_bottom);

  fun applyTo(transaction: FragmentTransaction) {
    when (this) {
      OPEN -> transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
      FADE -> transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
      // Horizontal slides are mirrored in right-to-left layouts
      else -> if ((this == LEFT || this == RIGHT) && isRtl())
        // Example: under RTL, RIGHT enters with slide_in_left and exits with slide_out_right,
        // which makes it behave as LEFT. TOP and BOTTOM are never swapped.
        transaction.setCustomAnimations(popEnter, popExit, enter, exit)
      else
        transaction.setCustomAnimations(enter, exit, popEnter, popExit)
    }
  }

}
