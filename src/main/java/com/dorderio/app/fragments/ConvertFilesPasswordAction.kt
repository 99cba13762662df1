/*
 * Opens the PDF password screen for a conversion status, passing its item id as "item" and the
 * file action's ordinal as "index", the same extra keys the service intents use.
 */
package com.dorderio.app.fragments

import android.app.Activity
import com.dorderio.app.activity.PdfPasswordActivity
import com.dorderio.app.model.ConversionStatus
import com.dorderio.app.model.FileAction
import org.jetbrains.anko.internals.AnkoInternals

internal class ConvertFilesPasswordAction(private val status: ConversionStatus, private val action: FileAction) : Function1<Activity, Unit> {

    override fun invoke(activity: Activity) {
        AnkoInternals.internalStartActivity(activity, PdfPasswordActivity::class.java, arrayOf(Pair("item", status.itemId), Pair("index", action.ordinal)))
    }
}
