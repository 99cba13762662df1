/*
 * Handles declining the change-template reset message by logging it and doing nothing else.
 */
package com.dorderio.app.fragments.editor

import android.content.DialogInterface
import com.dorderio.core.util.Logger2

internal object PageOrderOnPageChangeTemplateDecline : Function1<DialogInterface, Unit> {
    override fun invoke(d: DialogInterface) {
        Logger2.d("PageOrder: Change template reset msg pressed no")
    }
}
