/*
 * Starts TeamActivity from any given Activity, but only when hasFullAccess() is true; otherwise
 * invoking it does nothing.
 */
package com.dorderio.app

import android.app.Activity
import com.dorderio.app.activity.main.TeamActivity
import com.dorderio.app.utilities.hasFullAccess
import org.jetbrains.anko.startActivity

internal class RedirectGenericTeamStart : (Activity) -> Unit {
    override fun invoke(activity: Activity) {
        if (hasFullAccess()) activity.startActivity<TeamActivity>()
    }
}
