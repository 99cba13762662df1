/*
 * Success callback for the user-details update: it hides the dialog's progress indicator and
 * returns true whatever the response holds.
 */
package com.dorderio.app.fragments.tour

import android.view.View
import com.dorderio.app.network.ApiResponse

class ChangeEmailAddressCallback(private val validation: SetupEmailValidation) : (ApiResponse<*>) -> Boolean {

    override fun invoke(response: ApiResponse<*>) = true.also {
        validation.setProgressVisibility(View.GONE)
    }

}
