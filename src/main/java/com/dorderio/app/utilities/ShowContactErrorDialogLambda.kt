/*
 * Adds a contact_s button, formatted with AppInfo.contactName(), that wraps onContactClick, and a
 * cancel button using a shared handler, to an Anko AlertBuilder.
 */
package com.dorderio.app.utilities

import com.dorderio.core.base.getString
import com.dorderio.presentations.R
import kotlin.jvm.internal.Lambda
import org.jetbrains.anko.AlertBuilder

internal class ShowContactErrorDialogLambda(val onContactClick: () -> Unit) : Lambda<Unit>(1), (AlertBuilder<*>) -> Unit {
    override fun invoke(builder: AlertBuilder<*>) {
        builder.a(getString(R.string.contact_s, AppInfo.contactName()),
            ShowContactErrorDialogClick(onContactClick)
        )
        builder.b(android.R.string.cancel, ShowContactErrorDialogCancel.cancelClick)
    }

}
