/*
 * Returns a lambda that writes the HTTP status and body of a Success user-details response into a
 * JSONObject, along with an array of workspaces; the cast to Success runs only when the lambda is
 * invoked.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.Company
import com.dorderio.app.network.model.UserDetailsResponse
import org.json.JSONArray
import org.json.JSONObject

internal fun AddWorkspacesToJson(
    response: UserDetailsResponse,
    allWorkspaces: List<Company>
) = { json: JSONObject ->
    json.put("http_status", (response as UserDetailsResponse.Success).result.status)
        .put("http_result", response.result.body?.toString())
        .put("existing_workspaces", JSONArray().also {
            // Each company becomes one object appended to the array, so an empty list gives an
            // empty array.
            for (company in allWorkspaces) {
                JSONObject()
                    .put("id", company.companyId)
                    .put("domain", company.domain)
                    .put("subscription_plan", company.plan)
                    .let { json -> it.put(json) }
            }
        })
    Unit
}
