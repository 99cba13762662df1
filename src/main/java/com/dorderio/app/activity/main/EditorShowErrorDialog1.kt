/*
 * Shows the editor's error message with the reason, the throwable passed through Logger2.message
 * (or null when there is none), and any JSON data.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.Logger2
import org.json.JSONObject

class EditorShowErrorDialog1(
    private val activity: EditorActivity,
    private val reason: String,
    private val t: Throwable?,
    private val joData: JSONObject?
) : () -> Unit {
    override fun invoke() {
        activity.showErrorMessage(reason, t?.let { Logger2.message(it) }, joData)
    }
}
