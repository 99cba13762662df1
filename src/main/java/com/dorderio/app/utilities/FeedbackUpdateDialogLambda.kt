/*
 * Passes the update_now text and a handler to the builder's d; the handler calls openInStore on
 * the held activity, and no other button is added.
 */
package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.presentations.R
import kotlin.jvm.internal.Lambda
import org.jetbrains.anko.AlertBuilder

internal class FeedbackUpdateDialogLambda(val activity: Activity) : Lambda<Unit>(1), (AlertBuilder<*>) -> Unit {
    override fun invoke(p1: AlertBuilder<*>) {
        p1.d(R.string.update_now, FeedbackUpdateNowClick(activity))
    }
}
