/*
 * Fills an Anko AlertBuilder by passing the go_to_profile text and a handler holding this context
 * to its d, and the skip text and a no-op handler to its b.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.presentations.R
import kotlin.jvm.internal.Lambda
import org.jetbrains.anko.AlertBuilder

internal class EmailNotificationsDialogLambda (val context: Context) : Lambda<Unit>(1), (AlertBuilder<*>) -> Unit {
    override fun invoke(p1: AlertBuilder<*>) {
        p1.d(R.string.go_to_profile, EmailNotificationsGoToProfile(context))
        p1.b(R.string.skip, EmailNotificationsSkip)
    }
}
