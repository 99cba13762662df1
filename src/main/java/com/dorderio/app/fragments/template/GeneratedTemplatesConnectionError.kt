/*
 * Builds a two-line error message about the brand kit not being reachable and shows it in the
 * fragment's error colour.
 */
package com.dorderio.app.fragments.template

import com.dorderio.core.base.getFragmentColor
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.isOnline
import com.dorderio.presentations.R

suspend fun GeneratedTemplates.showConnectionError() {
    showMessage(buildString {
        append(getTextResource(R.string.could_not_access_your_brand_kit)).append('\n')

        // The second line depends on connectivity: when online it suggests trying again soon, and
        // when offline it asks the user to check the connection.
        append(getTextResource(
            if (isOnline(activity))
                R.string.please_try_again_soon
            else
                R.string.please_check_your_connection
        ))
    }, color = getFragmentColor(R.color.error))
}
