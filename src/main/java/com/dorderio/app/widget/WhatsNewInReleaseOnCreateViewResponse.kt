/*
 * A response callback that returns true for every ApiResponse, whatever its content.
 */
package com.dorderio.app.widget

import com.dorderio.app.network.ApiResponse

object WhatsNewInReleaseOnCreateViewResponse : (ApiResponse<*>) -> Boolean {
    override fun invoke(it: ApiResponse<*>) = true
}
