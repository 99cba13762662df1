/*
 * Predicate that keeps JSON objects whose "user" field equals the given user id.
 */
package com.dorderio.app.model

import org.json.JSONObject

internal class CollaborationPermissionIdFilter(private val currentUserId: Long) : (JSONObject) -> Boolean {
    override fun invoke(it: JSONObject) =
        it.optLong("user") == currentUserId
}
