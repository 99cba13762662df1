/*
 * Dialog button action that asks the activity to save again, passing a reason that names the error
 * and false as the second argument.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import kotlin.jvm.internal.Lambda

internal class SaveAfterPopupAction(
    private val activity: DesignEditorActivity,
    private val error: String
) : Lambda<Unit>(1), (DialogInterface) -> Unit {
    override fun invoke(d: DialogInterface) {
        with(activity) {
            save("after editor.page.saving.error popup due to error $error", false)
        }
    }
}
