/*
 * Returns a callback that posts the default drawer item on the EventBus, then starts
 * UnlockSchedulerActivity for a result with request code 6003 when activity is non-null.
 */
package com.dorderio.app.fragments

import com.dorderio.app.DrawerItem
import com.dorderio.app.activity.UnlockSchedulerActivity
import de.greenrobot.event.EventBus
import org.jetbrains.anko.internals.AnkoInternals

typealias UnlockSchedulerFunction = () -> Unit

/**
 * Switches the drawer item and opens the scheduler unlock screen.
 */
fun Schedule.unlockScheduler(): UnlockSchedulerFunction = {
    EventBus.getDefault().post(DrawerItem.defaultItem())
    activity?.let { AnkoInternals.internalStartActivityForResult(it, UnlockSchedulerActivity::class.java, 6003) }
}
