package com.dorderio.app.activity.main

import com.dorderio.app.model.Page
import kotlinx.coroutines.CoroutineScope

/**
 * Deletes the page's local file once the page has been saved.
 */
internal fun Page.deletePageAfterSave(): suspend CoroutineScope.() -> Unit = {
    versionFile.delete()
}
