/*
 * Passes the array argument of an editor callback to onEditorElementsChanged with the flag true,
 * and ignores the object and string arguments.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Lambda

import org.json.JSONArray
import org.json.JSONObject

internal class DesignEditorActivitySetUpEditorEventListeners28(private val activity: DesignEditorActivity) : Lambda<Unit>(3), Function3<JSONObject?, JSONArray?, String?, Unit> {
    override fun invoke(args: JSONObject?, conds: JSONArray?, where: String?) {
        // A null array means onEditorElementsChanged is never called.
        conds?.let { DesignEditorActivity.onEditorElementsChanged(activity, it, true) }
    }
}
