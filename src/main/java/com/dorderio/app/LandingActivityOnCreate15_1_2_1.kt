package com.dorderio.app

import kotlin.jvm.internal.Ref

/**
 * Closes the screen only when a password came from autofill.
 */
internal class LandingActivityOnCreate15_1_2_1(private val autoFillPassword: Ref.ObjectRef<String?>, private val activity: LandingActivity) : Function0<Unit> {
    override fun invoke() {
        if (autoFillPassword.element != null)
            activity.finish()
    }
}
