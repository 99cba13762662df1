package com.dorderio.app.activity.main

import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.cancelAllToasts
import com.dorderio.core.util.showToastMessage
import com.dorderio.presentations.R
import org.json.JSONArray
import org.json.JSONObject

/**
 * Handler of the editor's 403 answer to a call: signs in again silently with the stored credentials and repeats
 * the call ([DesignEditorActivity.callEditorBridge] with [args], [method], [module]); a failed sign-in is told.
 */
internal class SafeEditorCallAction(
    private val activity: DesignEditorActivity,
    private val module: String,
    private val method: String?,
    private val args: String?
) : (JSONObject?, JSONArray?, String?) -> Unit {
    override fun invoke(p1: JSONObject?, p2: JSONArray?, p3: String?) {
        activity.silentSignInWithStoredCredentials("EDITOR $module: $method") { success, _ ->
            if (success)
                activity.callEditorBridge(args, method, module)
            else
                activity.cancelAllToasts {
                    activity.showToastMessage(getTextResource(R.string.terrible_failure) + "\n" + getTextResource(R.string.please_try_again_soon))
                }
        }
    }
}
