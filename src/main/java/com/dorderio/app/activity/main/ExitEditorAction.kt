/*
 * Dialog button action that logs a warning with the current history version that the user forced
 * the editor closed after a saving issue, then destroys the editor.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import com.dorderio.core.util.Logger2
import kotlin.jvm.internal.Lambda

internal class ExitEditorAction(private val activity: DesignEditorActivity) : Lambda<Unit>(1), (DialogInterface) -> Unit {
    override fun invoke(d: DialogInterface) {
        with(activity) {
            Logger2.logWarning("User force exited editor after saving_issue and version $currentHistoryVersion already stored locally")

            destroyEditor()
        }
    }
}
