package com.dorderio.app

import android.app.Activity
import android.content.DialogInterface

/**
 * Closing the screen's dialog (its loading dialog) ends the screen too. [source] only tells the
 * screens that set it apart (FileHandlerActivity 2, ImageOverlayRedirectActivity 0).
 */
internal class ActivityDismissListener(private val activity: Activity, val source: Int) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        activity.finish()
    }
}
