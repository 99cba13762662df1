/*
 * Dismiss handler for the account-gone error. It finishes the activity only when an autofilled
 * password is held.
 */
package com.dorderio.app

import kotlin.jvm.internal.Ref

internal class LandingActivityAccountGoneOnDismiss(private val autoFillPassword: Ref.ObjectRef<String?>, private val activity: LandingActivity) : Function0<Unit> {
    override fun invoke() {
        if (autoFillPassword.element != null)
            activity.finish()
    }
}
