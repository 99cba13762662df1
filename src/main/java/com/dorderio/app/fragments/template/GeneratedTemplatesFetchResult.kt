package com.dorderio.app.fragments.template

import com.dorderio.app.network.model.ApiCallResult
import java.io.File

suspend fun GeneratedTemplates.handleFetchResult(response: ApiCallResult<Unit, String>, svgFontsCssFile: File, refresh: Boolean) {
    if (response.success) {
        // Drop the cached font CSS before fetching again
        svgFontsCssFile.delete()
        // The font CSS is deleted before fetchItems so the refetch cannot reuse stale fonts.
        fetchItems(refresh)
    } else {
        refreshFailed()
    }
}
