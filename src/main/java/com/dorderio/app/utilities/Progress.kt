package com.dorderio.app.utilities

import android.app.Activity
import androidx.annotation.StringRes
import com.dorderio.core.activity.ToolbarActivity

// The activity's progress dialog under the names callers use (ToolbarActivity's
// showProgressDialog / dismissProgressDialog).

fun Activity?.showProgress(@StringRes message: Int? = null) {
    (this as? ToolbarActivity)?.showProgressDialog(message)
}

/** Dismisses the progress dialog; false when none was showing. */
fun Activity?.hideProgress(): Boolean = (this as? ToolbarActivity)?.dismissProgressDialog() ?: false

@JvmName("hideProgressOf")
fun hideProgress(activity: Activity?): Boolean = activity.hideProgress()

/** Shows or hides the screen's loading: an upgrade screen's own (SubscriptionIab), else the main progress bar. */
fun Activity?.setLoading(loading: Boolean) {
    val subscriptionScreen = this as? SubscriptionIab
    if (subscriptionScreen != null)
        subscriptionScreen.setLoading(loading)
    else
        (this as? ToolbarActivity)?.setMainProgressVisibility(if (loading) android.view.View.VISIBLE else android.view.View.GONE)
}
