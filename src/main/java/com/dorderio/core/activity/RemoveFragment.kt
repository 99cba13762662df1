/*
 * Removes one fragment from the activity through a transaction committed with commit, which
 * schedules it rather than running it at once. An IllegalStateException is logged at level 6
 * instead of thrown; cancellation and every other exception propagate.
 */
package com.dorderio.core.activity

import androidx.fragment.app.Fragment
import com.dorderio.core.util.Logger2
import java.util.concurrent.CancellationException

internal class RemoveFragment(
    private val fragment: Fragment
) : (ToolbarActivity) -> Unit {
    override operator fun invoke(activity: ToolbarActivity) {
        try {
            activity.supportFragmentManager.beginTransaction().remove(fragment).commit()
        } catch (e: Exception) {
            when (e) {
                is CancellationException -> throw e
                is IllegalStateException -> Logger2.log(6, e)
                else -> throw e
            }
        }
    }
}
