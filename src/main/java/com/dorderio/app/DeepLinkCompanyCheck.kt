/*
 * Predicate over an optional Company: when it is null it starts a redirect with the deep link's
 * string, URI and scheme and returns true, otherwise false.
 */
package com.dorderio.app

import android.net.Uri
import com.dorderio.app.model.Company

internal class DeepLinkCompanyCheck(
    private val activity: RedirectActivity,
    private val uri: Uri
) : (Company?) -> Boolean {
    override fun invoke(company: Company?) =
        if (company == null) {
            activity.redirect(uri.toString(), uri, uri.scheme)
            true
        } else
            false
}
