package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementAction
import com.dorderio.app.model.Event

/**
 * Slider handler for paragraph spacing; the raw value is sent without scaling.
 */
class TextSpacingChange(private val elements: List<EditorElement>, val activity: DesignEditorActivity, val item: ElementAction) : (Any?, Any?)->Unit {
    override fun invoke(value: Any?, finish: Any?) {
        (value as Number).toFloat().let {
            val webValue = it
            val isFinished = finish as Boolean

            for (element in elements) {
                // Instantly update the element
                element.textSettings?.paragraphSpacing = webValue
                Event("cmdEditorElementUpdated", flag = isFinished, payload = element).postDelayed(0L)
            }

            // Pass the value to the web app once adjusting has finished or when there is no layers panel
            if (isFinished || activity.layersFragment == null) {
                for (element in elements) {
                    activity.editorWebView?.updateElement(element.id, "{'spacing': {'paragraph': $webValue } }")

                    if (element == elements.last()) {
                        // Show the spacing of the last element in the drawer
                        if (item.element != element)
                            // Falls back to 0 when the last element has no text settings.
                            item.element.textSettings?.paragraphSpacing = element.textSettings?.paragraphSpacing ?: 0f
                    }
                }
            }
        }
    }
}
