/*
 * Passes the shared loading callback to withLoadingIndicator, then suspends fetching user assets.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.withLoadingIndicator

suspend fun DesignEditorActivity.loadEditorAssets() {
    withLoadingIndicator(LoadEditorLoadingCallback.instance)
    repository.fetchUserAssets()
}
