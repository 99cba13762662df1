/*
 * Callback that dismisses the progress dialog and, only if that returns true, shows project
 * options when project is non-null, or an error otherwise.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.showError

internal class ShowProjectOptionsAfterRefetch(private val editor: DesignEditorActivity) : Function0<Unit> {
    override fun invoke() {
        editor.apply {
            if (dismissProgressDialog()) {
                if (project != null)
                    showProjectOptions()
                else
                    showError()
            }
                                                                                                        }
    }
}
