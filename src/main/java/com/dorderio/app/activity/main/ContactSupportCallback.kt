/*
 * Contact-support button handler for the company-flow px-pages alert; it calls
 * contactForSizeInconsistency and leaves autofixing unset.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface

class ContactSupportCallback(private val activity: OrderPrintActivity) : Function1<DialogInterface, Unit> {
    override fun invoke(dialogInterface: DialogInterface) {
        activity.contactForSizeInconsistency()
    }
}
