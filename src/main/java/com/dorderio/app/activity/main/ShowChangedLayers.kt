/*
 * Swaps each changed layer into both the activity's layers and originalLayers by matching id, so
 * order and size stay the same and changed layers with no match are dropped, then posts
 * cmdShowLayers with the changed list and a copy of the layers.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.Event

/**
 * Replaces the cached layers with the changed ones and posts a cmdShowLayers event.
 */
class ShowChangedLayers(private val activity: DesignEditorActivity) : (List<EditorElement>) -> Unit {


    override fun invoke(changedLayers: List<EditorElement>) {
        activity.layers = activity.layers.map { clone -> changedLayers.firstOrNull { it.id == clone.id } ?: clone }
        activity.originalLayers = activity.originalLayers.map { clone -> changedLayers.firstOrNull { it.id == clone.id } ?: clone }
        Event(
            "cmdShowLayers", null, 0, null, changedLayers, activity.layers.toMutableList(),
            null, null, null, false
        ).postDelayed(0)
    }
}
