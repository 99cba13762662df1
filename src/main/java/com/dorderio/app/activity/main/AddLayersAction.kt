package com.dorderio.app.activity.main

import com.dorderio.app.model.Event

private class AddLayersAction(
    private val activity: DesignEditorActivity, private val id: String
) : (() -> Unit) {
    override fun invoke() {
        // An empty result posts no event and only refreshes the layers screen.
        activity.prepareLayers(id) { layers ->
            if (layers.isNotEmpty()) {
                // Posting with zero delay defers the event rather than handling it inside this
                // callback.
                Event(
                    "cmdAddLayers",
                    id,
                    layers = layers
                ).postDelayed(0L)
            } else {
                activity.layersFragment?.onScreenSelected()
            }
        }
    }
}

/** Adds the layers of the element [id], just placed on the page, to the layers screen. */
fun DesignEditorActivity.addLayers(id: String) = AddLayersAction(this, id)()
