package com.dorderio.app.utilities

import android.content.DialogInterface
import com.dorderio.presentations.R
import org.jetbrains.anko.AlertBuilder

/**
 * An alert builder for alerts to be displayed for an error message from the payment process.
 *
 * @param notLocalized whether [message] is not localized, in which case a translate button is offered
 * when the app language isn't English
 */
fun CommonErrorAlertBuilder(notLocalized: Boolean, payment: Payment, message: String) = { alert: AlertBuilder<*> ->
    if (notLocalized && getAppLocale().language != "en")
        alert.neutralButton(R.string.translate, CommonErrorTranslateAction(payment, message))
    alert.positiveButton(android.R.string.ok, CommonErrorDismissAction)
    Unit
}
