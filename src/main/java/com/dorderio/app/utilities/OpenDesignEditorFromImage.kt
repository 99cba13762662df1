/*
 * Launches the design editor activity for an image item, passing ids, sizes and licensing data as
 * intent extras. Sizes and the item are serialized to JSON, and the project is passed by its cache
 * key.
 */
package com.dorderio.app.utilities

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.model.Event
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.Media
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.dorderio.core.util.getExtra
import com.dorderio.core.util.toJson
import com.google.gson.reflect.TypeToken
import org.jetbrains.anko.internals.AnkoInternals
import kotlin.jvm.internal.Ref

internal fun openDesignEditorFromImage(
    fragment: Fragment,
    projectId: String?,
    project: Project?,
    folderId: Long,
    backRemoverFlow: Boolean,
    url: String?,
    item: Licenseable,
    previewSize: Ref.ObjectRef<Size>
) {
    // Posted with zero delay before the editor intent is built.
    Event("cmdDestroyEditor").postDelayed(0L)
    val size = fragment.arguments?.let { it.getExtra("argPreviewBlankSize", object : TypeToken<Size>() {}) }
    // The project id falls back to the project's encoded id. The preview url falls back to the
    // item's file url only when the item is Media.
    val params = arrayOf<Pair<String, Any?>>("argProjectId" to (projectId ?: project?.encodedId),
        "argProject" to project?.cacheKey,
        "argFolderId" to folderId,
        "argBackRemoverFlow" to backRemoverFlow,
        "argPreviewUrl" to (url ?: (item as? Media)?.fileUrl),
        "argPreviewBlankSize" to size?.toJson(),
        "argPreviewRealSize" to previewSize.element.toJson(),
        "argLicenseable" to item.toJson())
    // With no attached activity nothing starts, but a dialog caller is still dismissed.
    fragment.activity?.let { AnkoInternals.createIntent(it, DesignEditorActivity::class.java, *params) }?.let {
            fragment.startActivity(it)
    }
    (fragment as? DialogFragment)?.dismiss()
}
