/*
 * Handles the open-elsewhere button. It first clears the caller's shared finishOnDismiss flag,
 * then hands the URL to showWebPage. The app's own package name goes in packagesToAvoid, and
 * OpenElsewhereFinishAction is the finish handler.
 */
package com.dorderio.app

import android.content.DialogInterface
import com.dorderio.core.util.showWebPage
import com.dorderio.presentations.R
import kotlin.jvm.internal.Ref

class OpenElsewhereRetryListener(
    private val finishOnDismiss: Ref.BooleanRef,
    private val activity: RedirectActivity,
    private val url: String
) : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        finishOnDismiss.element = false
        showWebPage(
            activity,
            url,
            R.string.could_not_load_url,
            packagesToAvoid = arrayOf(activity.packageName),
            finishHandler = OpenElsewhereFinishAction(activity)
        )
    }
}
