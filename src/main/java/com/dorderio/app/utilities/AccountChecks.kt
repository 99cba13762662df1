package com.dorderio.app.utilities

/*
 * Account checks under the names the create and sign-in screens use, read from the stored account
 * state through Usage.kt. None grants anything.
 */

/** Working in an enterprise workspace: the active company has an account manager. */
val isEnterpriseUser: Boolean
    get() = getActiveCompany()?.hasAccountManager == true

/**
 * The upgrade screen on a cold start: shown again only once the configured interval since it was
 * last seen has passed (see [shouldShowUpgradeScreen]).
 */
fun shouldShowUpgradeOnColdStart(): Boolean = shouldShowUpgradeScreen

/**
 * The user's stored details array (entries {"type": ..., "content": ...}, as updateUserDetails
 * writes them) as the contents by type, in their order; a type may hold several contents.
 */
fun org.json.JSONArray.toDetailsMap(): Map<String, Collection<String>> {
    val map = LinkedHashMap<String, MutableList<String>>()
    for (i in 0 until length()) {
        val entry = optJSONObject(i) ?: continue
        val type = entry.optString("type")
        if (type.isNotEmpty())
            map.getOrPut(type) { ArrayList() } += entry.optString("content")
    }
    return map
}

/**
 * Sends [details] as [updateUserDetails] does; [onSuccess] runs after a successful answer, a
 * failed one goes to [onError] (its result tells whether the failure was handled).
 */
fun android.content.Context.updateUserDetails(
    vararg details: Pair<String, String>,
    joParams: org.json.JSONObject = org.json.JSONObject(),
    onError: (com.dorderio.app.network.ApiResponse<*>) -> Boolean = { false },
    onSuccess: () -> Unit
) = updateUserDetails(arrayOf(*details), joParams = joParams, onSuccess = { response ->
    if (response.success) {
        onSuccess()
        true
    } else
        onError(response)
})
