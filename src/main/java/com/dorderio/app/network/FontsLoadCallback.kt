/*
 * Serves as a (Boolean) -> Unit callback that holds the service, intent and request id either
 * branch needs. A true argument logs a warning and passes the intent to retryOnServer. A false
 * argument calls notifyFailure with the request id and a localized message.
 */
package com.dorderio.app.network

import android.content.Intent
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.Logger2
import com.dorderio.presentations.R

class FontsLoadCallback(
    private val service: DownloadProjectService,
    private val intent: Intent,
    private val requestId: String
) : (Boolean) -> Unit {
    override fun invoke(failed: Boolean) {
        if (failed) {
            Logger2.warn("Unable to load Google fonts")
            service.retryOnServer(intent)
        } else {
            service.notifyFailure(
                intent, requestId,
                R.string.could_not_access_google_fonts.getTextResource()
            )
        }
    }
}
