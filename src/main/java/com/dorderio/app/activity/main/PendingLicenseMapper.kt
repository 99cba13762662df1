/*
 * Maps a JSON element to an (id, externalId) pair, or to null when either field is absent, so
 * callers that skip nulls keep only complete pairs.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.optStringNull
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

internal object PendingLicenseMapper : Lambda<Pair<String, String>?>(1), (JSONObject) -> Pair<String, String>? {
    override fun invoke(jsonObject: JSONObject): Pair<String, String>? {
        val licenseId = optStringNull("id", null, jsonObject)
        val externalId = optStringNull("externalId", null, jsonObject)

        return if (licenseId != null && externalId != null)
            licenseId to externalId
        else
            null
    }
}
