/*
 * Adds yes and no buttons to an AlertBuilder; yes runs the action passed to the constructor, and
 * no runs nothing.
 */
package com.dorderio.app.activity.main

import com.dorderio.presentations.R
import org.jetbrains.anko.AlertBuilder

class AskIfOkToFinishEditingHandler(private val action: () -> Unit) : (AlertBuilder<*>) -> Unit {
    override fun invoke(alertBuilder: AlertBuilder<*>) {
        alertBuilder.apply {
            positiveButton(R.string.yes) {
                action()
            }

            negativeButton(R.string.no) {
                // do nothing
            }
        }
    }
}
