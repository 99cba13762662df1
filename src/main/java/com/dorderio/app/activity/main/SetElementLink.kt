/*
 * Checks a link and, if it passes, sets it on the selection and requests a layer refresh. It
 * returns null on success, or a string resource id for the error message otherwise.
 */
package com.dorderio.app.activity.main

import android.util.Patterns
import com.dorderio.presentations.R
import kotlin.jvm.internal.Lambda
import org.json.JSONObject
import com.dorderio.app.model.Event

internal class SetElementLink(private val editor: DesignEditorActivity) : Lambda<Int?>(1), Function1<String, Int?> {
    override fun invoke(link: String) =
            if (link.isEmpty() || Patterns.WEB_URL.matcher(link).matches()) {
                editor.editorWebView?.updateSelection(JSONObject().put("link", JSONObject().put("href", if (link.isNotEmpty()) link else JSONObject.NULL)).toString())
                Event("cmdRequestLayers").postDelayed(0L)
                null
            } else {
                R.string.please_enter_a_valid_url
            }
}
