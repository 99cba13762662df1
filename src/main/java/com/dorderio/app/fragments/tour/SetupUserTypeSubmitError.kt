/*
 * Error callback that ignores the response, hides the progress and always returns true.
 */
package com.dorderio.app.fragments.tour

import android.view.View
import com.dorderio.app.network.ApiResponse

class SetupUserTypeSubmitError(val outer: SetupUserTypeDialog) : (ApiResponse<*>) -> Boolean {
    override fun invoke(it: ApiResponse<*>) =
            true.also {
                outer.setProgressVisibility(View.GONE)
            }
}
