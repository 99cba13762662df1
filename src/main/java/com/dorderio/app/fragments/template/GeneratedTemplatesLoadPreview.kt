package com.dorderio.app.fragments.template

import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.toWebUri
import kotlinx.coroutines.withContext

suspend fun GeneratedTemplates.TemplateViewHolder.loadPreview(templates: GeneratedTemplates, restrictedItem: RestrictedTemplate?, position: Int) {
    // Resolving the file runs on the IO dispatcher, and only the URL load returns to the caller's
    // context, where wvTemplate is touched.
    val file = withContext(ioDispatcher) {
        templates.svgFile(restrictedItem, position)
    }
    wvTemplate.loadUrl(file.toWebUri().toString())
}
