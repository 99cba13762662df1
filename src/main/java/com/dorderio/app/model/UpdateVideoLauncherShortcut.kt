/*
 * Keeps one dynamic launcher shortcut, id "editor", in step with a project: a non-null project
 * pushes a shortcut whose intent opens VideoEditorActivity with that project's id, and null
 * removes it.
 */
package com.dorderio.app.model

import android.content.Context
import android.content.Intent
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.dorderio.core.base.getString
import com.dorderio.presentations.R
import com.dorderio.dynamic.VideoEditorActivity
import org.jetbrains.anko.internals.AnkoInternals

internal fun VideoProject?.updateLauncherShortcut(context: Context) {
    if (this != null) {
        // The short label uses the title only when it has 1 to 10 characters, so a 12-character
        // title gets the edit string here but stays whole in the long label.
        val builder = ShortcutInfoCompat.Builder(context, "editor")
            .setIcon(IconCompat.createWithResource(context, R.drawable.ic_edit_accent_24dp))
            .setShortLabel(this.title.takeIf { it.isNotEmpty() && it.length <= 10 } ?: getString(com.stripe.android.R.string.edit))
        builder.setLongLabel(this.title.takeIf { it.isNotEmpty() } ?: getString(com.stripe.android.R.string.edit))
        builder.setIntent(
            AnkoInternals.createIntent(context, VideoEditorActivity::class.java, arrayOf("argProjectId" to this.id))
                .setAction(Intent.ACTION_VIEW)
        )
        ShortcutManagerCompat.pushDynamicShortcut(context, builder.build())
    } else {
        ShortcutManagerCompat.removeDynamicShortcuts(context, listOf("editor"))
    }
}
