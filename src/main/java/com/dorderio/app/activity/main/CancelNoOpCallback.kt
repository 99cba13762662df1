/*
 * Cancel button handler for the px-pages alert that does nothing itself.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface

object CancelNoOpCallback : Function1<DialogInterface, Unit> {
    override fun invoke(dialogInterface: DialogInterface) {}
}
