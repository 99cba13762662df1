/*
 * Argument-free callback that calls finish on the given AvailableCreditActivity.
 */
package com.dorderio.app.activity

internal class OnSufficientCreditFinish(private val activity: AvailableCreditActivity) : () -> Unit {
    override fun invoke() = activity.finish()
}
