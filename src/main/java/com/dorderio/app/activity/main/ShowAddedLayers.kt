package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.Event

/**
 * Replaces the cached layers with the added ones and posts a cmdShowLayers event.
 */
class ShowAddedLayers(private val activity: DesignEditorActivity) : (List<EditorElement>) -> Unit {


    override fun invoke(addedLayers: List<EditorElement>) {
        // Keeps the order of the current layers; added layers whose id is not already cached are
        // appended after them.
        val actuallyAdded = ArrayList<EditorElement>()

        // Prefer the added version of each layer if there is one
        activity.layers.forEach { clone ->
            actuallyAdded += addedLayers.find { it.id == clone.id } ?: clone
        }
        actuallyAdded += addedLayers.filter { added -> activity.layers.none { it.id == added.id } }

        activity.layers = actuallyAdded
        // Both lists share one instance, so a later in-place change to one shows in the other.
        activity.originalLayers = actuallyAdded

        // The final true, unlike the false passed elsewhere, marks this event as following an
        // addition.
        Event("cmdShowLayers", null, 0, null, addedLayers, actuallyAdded.toMutableList(), null, null, null, true)
            .postDelayed(0)
    }
}
