/*
 * Callback that finishes the given RedirectActivity when invoked.
 */
package com.dorderio.app

class StartOnTopFinishAction(private val activity: RedirectActivity) : () -> Unit {
    override fun invoke() {
        activity.finish()
    }
}
