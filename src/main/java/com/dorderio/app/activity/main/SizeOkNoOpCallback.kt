package com.dorderio.app.activity.main

import android.content.DialogInterface
import kotlin.jvm.functions.Function1

/**
 * Dismiss-only action for the OK button of the size mismatch dialog.
 */
object SizeOkNoOpCallback : Function1<DialogInterface, Unit> {
    override fun invoke(dialogInterface: DialogInterface) {}
}
