/*
 * A no-argument callback that finishes its RedirectActivity when invoked.
 */
package com.dorderio.app

internal class RedirectToEditorFinishAfterOpenEditor(private val activity: RedirectActivity) : Function0<Unit> {
    override operator fun invoke() {
        activity.finish()
    }
}
