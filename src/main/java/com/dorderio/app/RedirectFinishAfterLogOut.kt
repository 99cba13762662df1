/*
 * Function object that finishes the bound RedirectActivity each time it is invoked.
 */
package com.dorderio.app

internal class RedirectFinishAfterLogOut(
    private val activity: RedirectActivity
) : () -> Unit {
    override fun invoke() {
        activity.finish()
    }
}
