/*
 * Writes each received Boolean into the shared BooleanRef, so callers read the latest choice.
 */
package com.dorderio.app.utilities

import kotlin.jvm.internal.Ref

class FontRightsAcceptedSetter(
    private val accepted: Ref.BooleanRef
) : (Boolean) -> Unit {

    override fun invoke(value: Boolean) {
        accepted.element = value
    }

}
