/*
 * Puts the API version and hash from a response into a preference title.
 */
package com.dorderio.app.activity.main

import androidx.preference.Preference
import com.dorderio.app.network.ApiResponse
import org.json.JSONObject

private fun setApiVersionTitle(response: ApiResponse<JSONObject>, preference: Preference?, versionAndEnvironment: String) {
    // With no JSON body, the title shows "failed" and the response code instead.
    preference?.title = versionAndEnvironment + "\nAPI version: ${
        response.json?.getString("version") ?: "failed"
    } (${
        response.json?.getString("hash") ?: response.code
    })"
}
