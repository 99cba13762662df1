package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.network.NetworkErrors
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.showAlert
import org.json.JSONObject

/**
 * Tells the user what a server answer says: its "message" (else the described answer) under
 * [title]. In the [background] the text is only logged (as a warning when [isError]); otherwise
 * it is shown in a dialog whose OK runs [onConfirm] and whose dismissal without OK runs [onDismiss].
 */
fun handleResponse(
    context: Context,
    response: JSONObject,
    title: String?,
    isError: Boolean,
    background: Boolean,
    onConfirm: (() -> Unit)?,
    onDismiss: (() -> Unit)?
) {
    val message = response.optString("message").takeIf { it.isNotEmpty() } ?: NetworkErrors.describe(response)

    if (background) {
        if (isError)
            Logger2.warn("${title ?: "Server answer"}: $message")
        else
            Logger2.log("${title ?: "Server answer"}: $message")
        return
    }

    var confirmed = false

    context.alertCompat(message, title) {
        d(android.R.string.ok) {
            confirmed = true
            onConfirm?.invoke()
        }
    }.showAlert()?.setOnDismissListener {
        if (!confirmed)
            onDismiss?.invoke()
    }
}
