package com.dorderio.app

import android.content.DialogInterface
import com.dorderio.app.utilities.showAlert
import kotlin.jvm.internal.Ref

internal class ForceUpdateDismiss(
    private val finishOnDismiss: Ref.BooleanRef,
    private val activity: RedirectActivity
) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        finishOnDismiss.element = false
        activity.showAlert(factory = ForceUpdateOrOpenElsewhereFinish(activity))
    }
}
