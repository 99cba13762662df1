package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementAction
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event

/**
 * Slider handler: value is a Number on a 0 to 100 scale and finish a Boolean; other types throw a
 * cast exception.
 */
class OpacityChangeHandler(private val elements: List<EditorElement>, val activity: DesignEditorActivity, val item: ElementAction, val reloadCell: () -> Unit) : (Any?, Any?)->Unit {
    override fun invoke(value: Any?, finish: Any?) {
        (value as Number).toFloat().let {
            // Converts percent to a fraction, e.g. 40 becomes 0.4.
            val webValue = it / 100
            val isFinished = finish as Boolean

            for (element in elements) {
                // Instantly update the element
                element.opacity = webValue
                Event("cmdOpacityChanged", flag = isFinished, payload = element).postDelayed(0L)
            }

            // Pass the value to the web app once adjusting has finished or when there is no layers panel
            if (isFinished || activity.layersFragment == null) {
                for (element in elements) {
                    if (element.type == ElementType.background)
                        activity.editorWebView?.updateElement("background", "{'image_opacity': $webValue}")
                    else
                        activity.editorWebView?.updateElement(element.id, "{'opacity': $webValue}")

                    // Equality, not identity, so an earlier element equal to the last one also
                    // triggers this block.
                    if (element == elements.last()) {
                        // Show a single value in the drawer corresponding to the lowest opacity
                        if (item.element != element)
                            // Example: opacities 0.3, 0.8 and 0.5 show as 0.3.
                            item.element.opacity = elements.minOf { it.opacity }
                        reloadCell()
                    }
                }
            }
        }
    }
}
