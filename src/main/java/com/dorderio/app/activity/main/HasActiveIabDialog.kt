/*
 * Adds the buttons to the active-subscription alert: keep runs KeepSubscription, which does
 * nothing, and downgrade runs DowngradeSubscription, which calls downgradeSubscription(null) on
 * the activity.
 */
package com.dorderio.app.activity.main

import com.dorderio.presentations.R
import kotlin.jvm.internal.Lambda
import org.jetbrains.anko.AlertBuilder

internal class HasActiveIabDialog(private val activity: SettingsActivity) : Lambda<Unit>(1), (AlertBuilder<*>) -> Unit {
    override fun invoke(alertCompat: AlertBuilder<*>) {
        alertCompat.apply {
            positiveButton(R.string.keep, KeepSubscription)
            negativeButton(R.string.downgrade, DowngradeSubscription(activity))
        }
    }
}
