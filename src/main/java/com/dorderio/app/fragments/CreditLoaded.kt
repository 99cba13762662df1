/*
 * Marks the credit load as done, setting the shared error flag when no credit value arrived, then
 * reruns the completion check.
 */
package com.dorderio.app.fragments

import kotlin.jvm.internal.Ref

class CreditLoaded(
    val error: Ref.BooleanRef,
    val creditLoaded: Ref.BooleanRef,
    val checkCompletion: CheckCompletion
) : (Int?) -> Unit {

    override fun invoke(credit: Int?) {
        if (credit == null)
            error.element = true

        creditLoaded.element = true
        checkCompletion.checkCompletion()
    }
}
