/*
 * A function object forwarding each license failure's reason, error and optional JSON to the
 * activity's handler.
 */
package com.dorderio.app.activity.main

import org.json.JSONObject

@Suppress("USELESS_CAST")
object LicenseFailedHandler : Function4<StickerViewEditorActivity, String, Throwable, JSONObject?, Unit> by ({ activity, reason, e, json ->
    activity.onLicenseFailed(reason, e, json)
}
    as (StickerViewEditorActivity, String, Throwable, JSONObject?) -> Unit)
