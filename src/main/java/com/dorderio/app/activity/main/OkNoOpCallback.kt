/*
 * OK button handler for the company-flow px-pages alert that does nothing itself.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface

object OkNoOpCallback : Function1<DialogInterface, Unit> {
    override fun invoke(dialogInterface: DialogInterface) {}
}
