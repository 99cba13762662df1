/*
 * Routes a license result. An unlicensed result closes the license dialog. A licensed one with
 * hasPlusOrCompanyAccess is logged as an error and sent to onError or a contact dialog; without
 * that access it is logged as a warning and a no-subscription toast is shown. Every branch ends by
 * calling callback with null.
 */
package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.app.network.ApiResponse
import com.dorderio.core.util.AsyncContext
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.showToastRes
import com.dorderio.core.util.toLowerCaseUS
import com.dorderio.presentations.R
import org.json.JSONObject

internal fun handleLicenseResult(
    licensed: Boolean,
    activity: Activity,
    callback: (Activity, String?) -> Unit,
    licenseContentType: String?,
    response: ApiResponse<*>,
    joParams: JSONObject,
    onError: ((Activity, String, Exception, JSONObject) -> Unit)?,
    asyncContext: AsyncContext<*>
) {
    if (!licensed) {
        dismissLicenseDialog(activity)
        callback(activity, null)
    } else if (hasPlusOrCompanyAccess) {
        // Example: content type PDF with status 402 gives use_paid_pdf_402_despite_subscription,
        // and a null content type falls back to image.
        val reason = "use_paid_${licenseContentType?.toLowerCaseUS() ?: "image"}_${response.status}_despite_subscription"
        val e = Exception("payment/gateway/stripe/process failed while subscribed with " +
                "${response.status} - ${response.jo} ### params $joParams")
        Logger2.logError(e)
        // A supplied onError gets a fresh JSON object holding params and response, and the contact
        // dialog is shown only when onError is null.
        onError?.invoke(activity, reason, e, JSONObject().putRequestAndResponse(joParams, response))
            ?: activity.showContactErrorDialog(reason, e, onContactClick = LicenseFailureCallback(reason, e, asyncContext, joParams, response))
        callback(activity, null)
    } else {
        Logger2.logWarning(Exception("payment/gateway/stripe/process failed (because ROLE_PRO was revoked) " +
                "with ${response.status} - ${response.jo} ### params $joParams"))
        showToastRes(activity, R.string.you_have_no_active_subscriptions)
        callback(activity, null)
    }
}
