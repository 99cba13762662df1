/*
 * Writes the given password, which may be null, into the shared autofill reference.
 */
package com.dorderio.app

import kotlin.jvm.internal.Ref

internal class LandingActivityKeepPrefilledPassword(private val autoFillPassword: Ref.ObjectRef<String?>, private val password: String?) : () -> Unit {
    override fun invoke()  {
        autoFillPassword.element = password
    }
}
