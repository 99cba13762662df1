/*
 * Alert setup that adds only an OK button, wired to a listener whose invoke does nothing.
 */
package com.dorderio.app.utilities

import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.okButton

object AddedToBrandKitAlert : TaskAlertBuilder {
    override fun invoke(builder: AlertBuilder<*>) {
        builder.okButton(AddedToBrandKitDismissListener)
    }
}
