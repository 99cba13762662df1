/*
 * Ends loading, refreshes actions and reloads the layer list from elements.
 */
package com.dorderio.app.activity.main

fun DesignEditorActivity.refreshAfterPhotoAdded() {
    setLoading(false)
    updateEditorActions()
    setLayers(EditorActivity.loadElements(3, this, null, false))
}
