/*
 * Predicate matching JSON objects whose subscription_plan equals "workspace".
 */
package com.dorderio.app.utilities

import com.dorderio.core.util.optStringNull
import org.json.JSONObject

internal object WorkspaceFilter : (JSONObject) -> Boolean {
    override fun invoke(it: JSONObject) = optStringNull("subscription_plan", null, it) == "workspace"
}
