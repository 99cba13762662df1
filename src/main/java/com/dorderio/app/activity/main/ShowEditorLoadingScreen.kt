/*
 * Hides the loading screen, and in preview-only mode goes on to show the editor.
 */
package com.dorderio.app.activity.main

import android.widget.RelativeLayout
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.core.base.hideView
import com.dorderio.core.base.postDelayed

internal class ShowEditorLoadingScreen(private val editor: DesignEditorActivity) : () -> Unit {
    override fun invoke() {
        (editor.findCachedViewById(ViewIds.rlLoadingScreen) as RelativeLayout?)?.hideView()

        // In preview-only mode, the editor is marked as shown, the AI write dialog opens, and
        // ShowEditorDelayed runs one second later.
        if (editor.isPreviewOnly) {
            editor.isEditorShown = true
            editor.showAiWriteDialog(null, false)
            postDelayed(1000L, ShowEditorDelayed(editor))
        }
    }
}
