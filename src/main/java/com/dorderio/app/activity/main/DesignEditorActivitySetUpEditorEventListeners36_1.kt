/*
 * Handles loaded background candidates for one known background element. It clears isAnimating,
 * then replaces that element in elements and the background entry in layers with the first
 * candidate that has a url. It then rebuilds the editor items and posts a cmdAddLayers event. If
 * no candidate has a url, it asks the web view to select the background instead.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event

import kotlin.jvm.internal.Lambda

internal class DesignEditorActivitySetUpEditorEventListeners36_1(
    private val activity: DesignEditorActivity,
    private val backgroundElement: EditorElement
) : Lambda<Unit>(1), Function1<List<EditorElement>, Unit> {
    override fun invoke(backgrounds: List<EditorElement>) {
        activity.isAnimating = false

        // indexOf uses EditorElement equality. If the element is no longer in the list, only
        // isAnimating is reset.
        val indexToReplace = activity.elements.indexOf(backgroundElement)

        if (indexToReplace > -1) {
            val replacement = backgrounds.firstOrNull { it.url != null }

            if (replacement != null) {
                // toMutableList copies the list, so the elements property is given a new list
                // instead of having its old one changed in place.
                activity.elements = activity.elements.toMutableList().apply { set(indexToReplace, replacement) }

                val layerIndexToReplace = activity.layers.indexOfFirst { it.type == ElementType.background }

                if (layerIndexToReplace > -1)
                    // A new list is assigned here too, keeping layers in step with elements.
                    activity.layers = activity.layers.toMutableList().apply { set(layerIndexToReplace, replacement) }

                activity.setItems(activity.buildElementActions())

                Event("cmdAddLayers", replacement.id, v1Elements = activity.elements.toMutableList(), v1ElementsToAdd = listOf(replacement)).postDelayed(0L)
            } else {
                // Both branches send the same select request. Only the fragment branch also calls
                // onScreenSelected afterwards.
                activity.currentFragment?.let { f ->
                    activity.editorWebView?.runElementAction("background", "select")
                    f.onScreenSelected()
                } ?: run {
                    activity.editorWebView?.runElementAction("background", "select")
                }
            }
        }
    }
}
