package com.dorderio.app

/**
 * Resets the email field with this email, passing false.
 */
internal class LandingActivityOnPasswordIncorrect(private val activity: LandingActivity) : Function1<String, Unit> {
    override fun invoke(email: String) {
        activity.resetEmailField(email, false)
    }
}
