/*
 * Builds the confirmation dialog for ungrouping elements. Confirming tells the editor web view to
 * explode the group and clear the selection. It then posts the element-action event for the first
 * element, reloads that element's layer, and requests the layer list a second later. The cancel
 * button's handler is empty.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementAction
import com.dorderio.app.model.Event
import com.dorderio.core.base.runAfterDelay
import com.dorderio.presentations.R
import org.jetbrains.anko.AlertBuilder

internal class UngroupConfirmAlert(
    private val activity: DesignEditorActivity,
    private val item: ElementAction,
    private val elements: List<EditorElement>,
    private val callerId: Int
) : Function1<AlertBuilder<*>, Unit> {
    override fun invoke(alertCompat: AlertBuilder<*>) {
        alertCompat.positiveButton(R.string.action_ungroup) {
            // Explode is sent before deselect_all. Both calls are skipped when editorWebView is
            // null.
            activity.editorWebView?.callBridge("editor", "explode")
            activity.editorWebView?.callBridge("editor", "deselect_all")

            val type = item.type
            // elements must not be empty, because first() throws on an empty list here and again
            // below.
            Event(
                "cmdElementActionSelected",
                id = callerId,
                payload = type,
                secondaryPayload = elements.first()
            ).postDelayed(0)

            activity.reloadLayer(elements.first().id)

            // Waits 1000 ms after the steps above before posting the layers request.
            runAfterDelay(1_000) {
                Event("cmdRequestLayers", start = true).postDelayed(0)
            }
        }

        alertCompat.negativeButton(android.R.string.cancel) {
        }
    }
}
