/*
 * Builds the alert shown when deletion fails with known errors only. The distinct messages are
 * joined one per line, Linkify turns every link pattern it recognises into a span, and a single OK
 * button runs ExecuteDeleteErrorOk, which does nothing.
 */
package com.dorderio.app.activity.main

import android.text.SpannableString
import android.text.util.Linkify
import kotlin.jvm.internal.Lambda
import org.jetbrains.anko.AlertBuilder

internal class ExecuteDeleteErrors(private val knownErrors: Set<String>) : Lambda<Unit>(1), (AlertBuilder<*>) -> Unit {
    override fun invoke(alertCompat: AlertBuilder<*>) {
        alertCompat.apply {
            val message = SpannableString(knownErrors.joinToString("\n"))
            Linkify.addLinks(message, Linkify.ALL)
            this.message = message
            positiveButton(android.R.string.ok, ExecuteDeleteErrorOk)
        }
    }
}
