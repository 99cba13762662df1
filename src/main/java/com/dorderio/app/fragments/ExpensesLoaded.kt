/*
 * Marks the expenses load as done, sets the error flag on failure, and copies the
 * owned-templates-changed value into the shared flag before rerunning the completion check.
 */
package com.dorderio.app.fragments

import kotlin.jvm.internal.Ref

class ExpensesLoaded(
    val error: Ref.BooleanRef,
    val ownedTemplatesHaveChanged: Ref.BooleanRef,
    val expensesLoaded: Ref.BooleanRef,
    val checkCompletion: CheckCompletion
) : (Boolean, Boolean) -> Unit {

    override fun invoke(success: Boolean, ownedTemplatesHaveChanged: Boolean) {
        if (!success)
            error.element = true

        // This is assigned on every call, so a later false clears an earlier true.
        this.ownedTemplatesHaveChanged.element = ownedTemplatesHaveChanged
        expensesLoaded.element = true
        checkCompletion.checkCompletion()
    }
}
