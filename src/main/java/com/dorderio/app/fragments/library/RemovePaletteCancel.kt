package com.dorderio.app.fragments.library

import android.content.DialogInterface

/**
 * Does nothing when the palette removal prompt is cancelled.
 */
object RemovePaletteCancel : Function1<DialogInterface, Unit> {
    /**
     * Cancelling changes nothing, so no request is sent.
     */
    override fun invoke(p1: DialogInterface) = Unit
}
