/*
 * Advances the setup wizard from the topmost active screen. A tour page receives the advance as
 * its onNext handler, to run when it chooses; any other screen advances at once, and with no
 * active screen nothing happens. The map argument is never read.
 */
package com.dorderio.app.activity

import com.dorderio.app.fragments.tour.TourPageWithOnNext
import com.dorderio.core.util.getLastScreen
import com.dorderio.core.util.isActive

internal class SetupBrandKitLastScreenCallback(private val activity: SetupBrandKitActivity) : (Map<*, *>) -> Unit {

    override fun invoke(map: Map<*, *>) {
        activity.run {
            supportFragmentManager.getLastScreen { it.isActive }?.let { lastScreen ->
                // Tour pages decide themselves when to move on
                (lastScreen as? TourPageWithOnNext)?.let {
                    it.onNext = { SetupBrandKitActivity.goToNextStep(this) }
                } ?: SetupBrandKitActivity.goToNextStep(this)
            }
        }
    }
}
