package com.dorderio.app.fragments.tour

import com.dorderio.app.DialogScreen

/**
 * The order of the placeholder set-up steps: the SETUP_PLACEHOLDERS_ dialogs in their declared
 * order, from the company step to the contact step.
 */
object TourSetupNavigation {
    private val placeholderSteps: List<DialogScreen>
        get() = DialogScreen.values().filter { it.name.startsWith("SETUP_PLACEHOLDERS_") }

    /** Opens the step after [step]'s; after the last step the dialog just closes. */
    fun nextStep(step: TourSetupFragment) {
        val steps = placeholderSteps
        val next = steps.getOrNull(steps.indexOf(step.screen) + 1)
        if (next != null)
            step.showScreen(next, true)
        else
            step.dismiss()
    }
}
