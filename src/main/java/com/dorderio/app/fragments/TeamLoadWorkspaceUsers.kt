/*
 * Fetches one page of memberships for every workspace id in a single batched call and turns each
 * JSON entry into a TeamMember. It drops the current user and, during a shared-workspace search,
 * outsiders. Unsearched results go into Cache.industryMembers, and in the company flow the paging
 * state under the team's cache key is advanced.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.Cache
import com.dorderio.app.model.BrandKitField
import com.dorderio.app.model.TeamMember
import com.dorderio.app.model.getRecyclerStateForKey
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.getSharedWorkspaceId
import com.dorderio.app.utilities.getUserIdInCompany
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.mapObjectsTo
import com.dorderio.app.utilities.toDetailsMap as toFieldMap
import com.dorderio.core.util.optStringNull
import java.net.URLEncoder
import kotlin.Pair
import kotlin.Triple
import org.json.JSONArray

/**
 * Returns 200 with the merged members on success; otherwise returns the first failing part's
 * status, or the batch status if no part failed, with a null list.
 */
suspend fun Team.loadWorkspaceUsers(ids: List<Long>, limit: Int, first: Int): Pair<Int, List<TeamMember>?> {
    val key = getCacheKey()
    // Read once so the request query and the later cache decisions agree on the same search text.
    val currentSearch = searchText
    // Example: id 5, limit 20, first 0, no search, outside the company flow gives
    // "brand/companies/5/memberships?limit=20&first=0".
    val requests = ids.map {
        Triple(
            "brand/companies/$it/memberships" +
                    (if (isInCompanyFlow) "/team" else "") +
                    "?limit=$limit&first=$first" +
                    (if (currentSearch.isNotEmpty()) "&q=${URLEncoder.encode(currentSearch, "utf-8")}" else ""),
            MethodType.GET,
            null
        )
    }

    val (list, response) = repository.syncList(requests)
    val currentUserIdInCompany = getUserIdInCompany()
    val sharedWorkspaceId = getSharedWorkspaceId()

    // Success needs a multi-status 207 whose every part is 200 or 204.
    return if (response.status == 207 && list.all { it.status == 200 || it.status == 204 }) {
        ArrayList<TeamMember>().let { users ->
            list.forEach { workspaceResponse ->
                val workspaceId = ids[list.indexOf(workspaceResponse)]

                // A null result, as a 204 may give, adds nobody and is cached as an empty list.
                val resultForWorkspace = (workspaceResponse.result as JSONArray?)?.let {
                    arrayListOf<TeamMember>().apply {
                        it.mapObjectsTo(this) {
                            val user = it.optJSONObject("user")

                            // Email is the first email detail of the user, else of the membership;
                            // the picture comes from the user's details, else the user's
                            // profile_picture field.
                            TeamMember(
                                it.getString("id"),
                                workspaceId,
                                user?.getLong("id"),
                                ((user?.optJSONArray("details")?.toFieldMap()?.get(BrandKitField.EMAIL.key) ?: (it.optJSONArray("details")?.toFieldMap()?.get(BrandKitField.EMAIL.key))) as Collection<*>?)?.firstOrNull() as String?,
                                user?.optStringNull("nickname"),
                                ((user?.optJSONArray("details")?.toFieldMap()?.get("profile_picture")) as Collection<*>?)?.firstOrNull() as String? ?: user?.optStringNull("profile_picture"),
                                it.optInt("status"),
                                it.optStringNull("invite_link"),
                                it
                            )
                        }
                    }.apply {
                        // Drop the current user and, while searching a shared workspace, anyone outside of it
                        removeAll {
                            // Groups as "is current user OR (searching AND shared workspace set
                            // AND other company AND no access)".
                            it.userId == currentUserIdInCompany ||
                                    currentSearch.isNotEmpty() &&
                                    sharedWorkspaceId != null &&
                                    it.companyId != sharedWorkspaceId && !it.hasWorkspaceAccess
                        }
                    }
                }


                resultForWorkspace?.let { users.addAll(it) }

                if (isInCompanyFlow) {
                    // Counts raw entries before removals, so dropping the current user cannot make
                    // a full page look short.
                    val pageSize = (workspaceResponse.result as JSONArray?)?.length() ?: 0
                    val rs = getRecyclerStateForKey(key)

                    // A first page replaces the cache entry, resets loadedCount and stamps the key
                    // via markCacheUpdated.
                    if (first == 0) {
                        if (currentSearch.isEmpty())
                            Cache.industryMembers[workspaceId] = resultForWorkspace ?: arrayListOf()

                        markCacheUpdated(key, 2)
                        rs.loadedCount = pageSize
                    } else {
                        if (currentSearch.isEmpty())
                            // Later pages only append to an existing entry.
                            resultForWorkspace?.let { Cache.industryMembers[workspaceId]?.addAll(it) }

                        rs.loadedCount = rs.loadedCount + pageSize
                    }

                    // With limit 20, 20 raw entries keep hasMore true; 13 turn it off.
                    rs.hasMore = pageSize >= limit
                } else if (currentSearch.isEmpty())
                    Cache.industryMembers[workspaceId] = resultForWorkspace ?: arrayListOf()
            }

            200 to users
        }
    } else {
        (list.firstOrNull { it.status != 200 && it.status != 204 }?.status ?: response.status) to null
    }
}

/**
 * The list under [key] was just loaded from its first page: its paging state records the time of
 * the load and the page to ask for next ([nextPage]).
 */
private fun markCacheUpdated(key: String, nextPage: Int) {
    getRecyclerStateForKey(key).apply {
        page = nextPage
        time = System.currentTimeMillis()
    }
}
