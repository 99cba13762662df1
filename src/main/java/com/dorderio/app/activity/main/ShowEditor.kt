/*
 * Fetches the config, then enables the Layers top-bar action only when the layers feature is on.
 * When it is on, the Layers showcase is queued for when the top bar is laid out. If no Google
 * Fonts are loaded yet, they are fetched, and a toast reports a failure.
 */
package com.dorderio.app.activity.main

import androidx.compose.ui.platform.ComposeView
import com.dorderio.app.ui.compose.editor.EditorTopBarActionType
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.editor.EditorFeatures
import com.dorderio.core.base.stringOf
import com.dorderio.core.util.hasInternetConnection
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.showToastMessage
import com.dorderio.presentations.R
import kotlinx.coroutines.flow.update

internal suspend fun DesignEditorActivity.showEditor() {
    configRepository.fetchConfig()
    // Only LAYERS actions are rewritten; every other action passes through unchanged.
    selectionFlow.update { topBarActions ->
        topBarActions.map {
            when (it.type) {
                EditorTopBarActionType.LAYERS -> {
                    val enabled = EditorFeatures.isEnabled("layers")
                    it.copy(enabled = enabled)
                }
                else -> it
            }
        }
    }

    // With layers on, the top bar's Layers is showcased once the bar is laid out (ShowEditorShowcase).
    if (EditorFeatures.isEnabled("layers"))
        onLaidOut(findViewById<ComposeView>(R.id.cvEditorTopBar), ShowEditorShowcase(this))

    if (Fonts.googleFonts.isEmpty()) {
        if (!repository.fetchGoogle()) {
            val isConnected = hasInternetConnection(this)
            // Offline, for example, the toast shows the could-not-access line followed by the
            // check-your-connection line.
            val message = "${stringOf(R.string.could_not_access_google_fonts)}\n${stringOf(if (isConnected) R.string.please_try_again_soon else R.string.please_check_your_connection)}"
            showToastMessage(message)
        }
    }
}
