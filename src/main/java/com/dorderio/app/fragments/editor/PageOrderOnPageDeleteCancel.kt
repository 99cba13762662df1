package com.dorderio.app.fragments.editor

import android.content.DialogInterface
import kotlin.jvm.functions.Function1

/**
 * Cancel needs no action beyond the dialog closing.
 */
internal object PageOrderOnPageDeleteCancel : Function1<DialogInterface, Unit> {
    override fun invoke(d: DialogInterface) {}
}
