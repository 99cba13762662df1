/*
 * Click handler that ignores the dialog and calls openInStore on the activity it was built with.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.content.DialogInterface
import kotlin.jvm.internal.Lambda

internal class FeedbackUpdateNowClick(val activity: Activity) : Lambda<Unit>(1), (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        activity.openInStore()
    }
}
