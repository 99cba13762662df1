/*
 * Handles an editor error callback by reporting an exception built from the event name and JSON
 * text and hiding the page-order progress. It then reports the error under editor_error only when
 * closePrinting returns true.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Event
import com.dorderio.core.util.Logger2
import kotlin.jvm.internal.Lambda
import org.json.JSONArray
import org.json.JSONObject

internal class EditorErrorListener(private val activity: DesignEditorActivity) : Lambda<Unit>(5), ((String, String, JSONObject?, JSONArray?, String?) -> Unit) {
    override fun invoke(eventName: String, jsonString: String, p3: JSONObject?, p4: JSONArray?, p5: String?) {
        activity.apply {
            val exception = Exception("Editor $eventName: $jsonString")
            Logger2.reportException(exception)

            Event("cmdHidePageOrderProgress").postDelayed(0L)

            if (closePrinting())
                reportError("editor_error", exception, null)
        }
    }
}
