package com.dorderio.app

import kotlin.jvm.internal.Ref

/**
 * Captures the password so a later callback can see that autofill supplied one.
 */
internal class LandingActivityOnCreate12_1(private val autoFillPassword: Ref.ObjectRef<String?>, private val password: String?) : () -> Unit {
    override fun invoke()  {
        autoFillPassword.element = password
    }
}
