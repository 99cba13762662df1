/*
 * Handles cancel on the change-template prompt; it only logs the choice and calls nothing else.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import com.dorderio.core.util.Logger2

internal object ChangeTemplateDeclined : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        Logger2.d("Editor: Change template reset msg pressed no")
    }
}
