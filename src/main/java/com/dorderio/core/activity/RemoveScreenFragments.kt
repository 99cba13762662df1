/*
 * Fragments of a pager screen are found by probing tags in order, name_0, name_1 and so on, and
 * queued for removal in one transaction. The scan stops at the first missing index, so a fragment
 * after a gap is left in place. The transaction is committed synchronously, and an
 * IllegalStateException is logged at level 5 instead of thrown.
 */
package com.dorderio.core.activity

import com.dorderio.core.base.PagerScreen
import com.dorderio.core.base.popBackStackEntry
import com.dorderio.core.util.Logger2
import java.util.concurrent.CancellationException

/**
 * Removes all fragments tagged with the screen's name and an index, popping the back stack
 * for the first tag that has a matching back stack entry.
 */
internal class RemoveScreenFragments(
    private val screen: PagerScreen
) : (ToolbarActivity) -> Unit {
    override operator fun invoke(activity: ToolbarActivity) {
        val tran = activity.supportFragmentManager.beginTransaction()
        var anyFound = false
        var backStackEntryPopped = false

        var i = 0

        // For example, with Home_0 and Home_1 present, both are queued and the loop ends when
        // Home_2 is not found.
        while (true) {
            val tag = "${screen.name}_$i"
            val fragment = activity.supportFragmentManager.findFragmentByTag(tag)

            if (fragment == null) break

            anyFound = true

            if (backStackEntryPopped == false) {
                // Linear search over every back stack entry by name; null when no entry carries
                // this tag.
                val backStackEntryIndex = (0 until activity.supportFragmentManager.backStackEntryCount).firstOrNull {
                    activity.supportFragmentManager.getBackStackEntryAt(it).name == tag
                }

                if (backStackEntryIndex != null) {
                    // The pop happens before the removal transaction is committed.
                    activity.supportFragmentManager.popBackStackEntry(tag)
                    backStackEntryPopped = true
                }
            }

            tran.remove(fragment)

            i++
        }

        // When index 0 is missing nothing was queued, so no commit is made.
        if (anyFound) {
            try {
                // commitNow runs the removal before invoke returns, unless it throws.
                tran.commitNow()
            } catch (e: Exception) {
                when (e) {
                    is CancellationException -> throw e
                    is IllegalStateException -> Logger2.log(5, e)
                    else -> throw e
                }
            }
        }
    }
}
