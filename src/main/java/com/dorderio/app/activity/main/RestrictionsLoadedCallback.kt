/*
 * Stores the loaded restrictions object on the activity, logs it, and refreshes print button
 * visibility. It then launches element restriction loading in the activity's lifecycle scope.
 */
package com.dorderio.app.activity.main

import androidx.lifecycle.lifecycleScope
import com.dorderio.core.util.Logger2
import kotlinx.coroutines.launch
import org.json.JSONObject

class RestrictionsLoadedCallback(
    private val activity: DesignEditorActivity
) : (JSONObject) -> Unit {

    override fun invoke(json: JSONObject) {
        activity.apply {
            restrictions = json

            Logger2.log("restrictions: $restrictions")

            updatePrintButtonVisibility()

            lifecycleScope.launch {
                loadElementRestrictions()
            }
        }
    }
}
