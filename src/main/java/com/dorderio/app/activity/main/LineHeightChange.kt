package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementAction
import com.dorderio.app.model.Event

/**
 * Slider handler for line height; the raw value is sent without scaling.
 */
class LineHeightChange(private val elements: List<EditorElement>, val activity: DesignEditorActivity, val item: ElementAction) : (Any?, Any?)->Unit {
    override fun invoke(value: Any?, finish: Any?) {
        (value as Number).toFloat().let {
            val webValue = it
            val isFinished = finish as Boolean

            for (element in elements) {
                // Instantly update the element
                element.textSettings?.lineHeight = webValue
                Event("cmdEditorElementUpdated", flag = isFinished, payload = element).postDelayed(0L)
            }

            // Pass the value to the web app once adjusting has finished or when there is no layers panel
            if (isFinished || activity.layersFragment == null) {
                for (element in elements) {
                    activity.editorWebView?.updateElement(element.id, "{'spacing': {'line': $webValue } }")

                    if (element == elements.last()) {
                        // Show the line height of the last element in the drawer
                        if (item.element != element)
                            // Falls back to 0 when the last element has no text settings.
                            item.element.textSettings?.lineHeight = element.textSettings?.lineHeight ?: 0f
                    }
                }
            }
        }
    }
}
