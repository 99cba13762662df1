/*
 * Handles the theme submission response by hiding the fragment's main progress indicator, whatever
 * the response holds, and returns true.
 */
package com.dorderio.app.fragments.tour

import android.view.View
import com.dorderio.app.network.ApiResponse

class SetupAppThemeSubmitResponse(val fragment: SetupAppTheme) : (ApiResponse<*>) -> Boolean {
    override fun invoke(response: ApiResponse<*>): Boolean {
        fragment.mainProgressVisibility(View.GONE)
        return true
    }
}
