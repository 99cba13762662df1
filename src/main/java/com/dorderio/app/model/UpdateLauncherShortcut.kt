/*
 * Keeps one dynamic launcher shortcut, with the id "editor", pointing at the current project. Raw
 * PDF projects open through PdfRedirectActivity with the file's URI, while every other case goes
 * through RedirectActivity with the editor target index and the project id as extras. The shortcut
 * is updated when already present and added otherwise, and it is removed when projectId is null.
 */
package com.dorderio.app.model

import android.content.Context
import android.content.Intent
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.dorderio.app.PdfRedirectActivity
import com.dorderio.app.RedirectActivity
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.fileUri
import com.dorderio.presentations.R
import org.jetbrains.anko.internals.AnkoInternals
import java.io.File

/**
 * Updates the launcher shortcut that opens the project in the editor, or removes it when there is no project id.
 */
internal fun updateLauncherShortcut(context: Context, projectId: String?, title: String, project: Project?) {
    when {
        projectId != null -> {
            // Fixed id, also used by the removal branch, so each call replaces or removes the same
            // shortcut.
            val shortcutId = "editor"

            val shortcutIntent = when {
                project != null && project.isRawPdf ->
                    AnkoInternals.createIntent(context, PdfRedirectActivity::class.java, arrayOf<Pair<String, Any?>>())
                        .setData(File(project.path).fileUri)
                // A known project also passes its cacheKey as argProject; with no project, only
                // index and item are sent.
                project != null ->
                    AnkoInternals.createIntent(
                        context, RedirectActivity::class.java, arrayOf(
                            "index" to RedirectTarget.OPEN_EDITOR.ordinal,
                            "item" to projectId,
                            "argProject" to project.cacheKey
                        )
                    )
                else ->
                    AnkoInternals.createIntent(
                        context, RedirectActivity::class.java, arrayOf(
                            "index" to RedirectTarget.OPEN_EDITOR.ordinal,
                            "item" to projectId
                        )
                    )
            }

            // The short label takes the title only if it has 1 to 10 characters, and the long
            // label takes any non-empty title; otherwise each falls back to the edit string. For
            // example, a 12-character title becomes the long label while the short label falls
            // back.
            val shortcutBuilder = ShortcutInfoCompat.Builder(context, shortcutId)
                .setIcon(IconCompat.createWithResource(context, R.drawable.ic_edit_accent_24dp))
                .setShortLabel(title.takeIf { it.isNotEmpty() && it.length <= 10 } ?: getTextResource(R.string.edit))
                .setLongLabel(title.takeIf { it.isNotEmpty() } ?: getTextResource(R.string.edit))
                .setIntent(shortcutIntent.setAction(Intent.ACTION_VIEW))

            val shortcut = shortcutBuilder.build()

            val currentShortcuts = ShortcutManagerCompat.getDynamicShortcuts(context)

            // Update the shortcut in place if it already exists, otherwise add it
            if (currentShortcuts.find { it.id == shortcut.id } != null)
                ShortcutManagerCompat.updateShortcuts(context, listOf(shortcut))
            else
                ShortcutManagerCompat.addDynamicShortcuts(context, listOf(shortcut))
        }
        // Without a project id the launcher shortcut is removed
        else ->
            ShortcutManagerCompat.removeDynamicShortcuts(context, listOf("editor"))
    }
}
