/*
 * Callback that finishes the redirect activity; it serves as showWebPage's finishHandler.
 */
package com.dorderio.app

class OpenElsewhereFinishAction(private val activity: RedirectActivity) : () -> Unit {
    override fun invoke() {
        activity.finish()
    }
}
