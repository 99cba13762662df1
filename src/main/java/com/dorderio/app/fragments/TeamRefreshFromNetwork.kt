/*
 * Refreshes the team screen from the network: refreshFromNetworkBody decides which loaders are
 * needed, hands them to asyncAll, then calls finishRefresh on the main dispatcher. loadWorkspaces
 * chooses between loading the active company's users, loading the excluded users, creating a
 * company, or updating roles. The loaders share two holders: lastErrorStatus receives the code of
 * a failing call, and searchResult is passed through to the user loading and to finishRefresh.
 * Each UI step switches to mainDispatcher first.
 */
package com.dorderio.app.fragments

import com.dorderio.app.ServerConfig
import com.dorderio.app.model.Cache
import com.dorderio.app.model.TeamMember
import com.dorderio.app.network.model.ApiCallResult
import com.dorderio.app.network.model.UserDetailsResponse
import com.dorderio.app.utilities.activeCompany
import com.dorderio.app.utilities.activeCompanyIdLong
import com.dorderio.app.utilities.activeCompanyIdString
import com.dorderio.app.utilities.hasCompanySubscriptionDate
import com.dorderio.app.utilities.hasPlusOrCompanyAccess
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.isSubscriptionExpired
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.base.putJson
import com.dorderio.core.util.asyncAll
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.util.mainDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.jvm.internal.Ref

suspend fun Team.loadWorkspaces(showAll: Boolean, lastErrorStatus: Ref.ObjectRef<Int?>, searchResult: Ref.ObjectRef<List<TeamMember>?>, scope: CoroutineScope) {
    // With showAll, only the active company's users are loaded and fetchCompanies is skipped.
    if (showAll)
        loadWorkspaceUsers(lastErrorStatus, searchResult, listOf(activeCompanyIdLong))
    else when (val result = repository.fetchCompanies(true)) {
        is ApiCallResult.Success -> {
            val companies = result.value
            val excludedItems = excludedUserIds

            // A null ownId counts as not excluded. Example: with exclusions [5, 7] and ownId 5
            // this is true, so users 5 and 7 load even when the subscription has expired.
            val ownIdInExclusions = ownId?.let { it in excludedItems } ?: false
            if (excludedItems.isNotEmpty() && (ownIdInExclusions || !isSubscriptionExpired)) {
                loadWorkspaceUsers(lastErrorStatus, searchResult, excludedItems)
            } else {
                // Reached when the exclusion list is empty, or when ownId is outside it and the
                // subscription has expired.
                if (isSubscriptionExpired) {
                    when (val result2 = repository.createCompany(JSONObject(), activeCompanyIdString)) {
                        is ApiCallResult.Success -> {
                            val workspace = result2.value
                            // The new workspace id is stored before the user load, and
                            // excludedUserIds is read again rather than reusing excludedItems.
                            putJson(userPrefs, "prefsKeySharedWorkspaceId", workspace.id)
                            loadWorkspaceUsers(lastErrorStatus, searchResult, excludedUserIds)
                        }
                        is ApiCallResult.Failure ->
                            lastErrorStatus.element = result2.code
                    }
                } else {
                    // Reached only when the subscription has not expired and the exclusion list is
                    // empty.
                    val response = repository.updateUserRoles(WorkspaceRolesResponse)
                    if (response !is UserDetailsResponse.Success)
                        // Generic error code when the failure carries no HTTP response
                        lastErrorStatus.element = (response as? UserDetailsResponse.Fail)?.errorResult?.code ?: 999
                    else if (!hasPlusOrCompanyAccess)
                        withContext(mainDispatcher) {
                            setUpWorkspaceUsers(scope)
                        }
                    else
                        withContext(mainDispatcher) {
                            setUpWorkspaceUsers(scope, response, companies)
                        }
                }
            }
        }
        is ApiCallResult.Failure ->
            lastErrorStatus.element = result.code
    }
}

/**
 * Called from refreshFromNetworkBody only when project is set and its permissions are null; %2$d
 * takes the numeric project id.
 */
suspend fun Team.loadPermissions(lastErrorStatus: Ref.ObjectRef<Int?>) {
    val response = repository.request(
        "brand/companies/%1\$s/designs/%2\$d/permissions".format(activeCompanyIdString, project!!.projectId),
        baseUrl = ServerConfig.API_URL
    )
    // A null data field and a parse failure both leave list null, so the response code is
    // recorded.
    val list = response.data?.toString()?.fromJsonOrNull(PermissionListParser(), "")
    if (list != null) {
        project?.permissions = list

        // The UI refresh runs only while a project is still set.
        if (project != null)
            withContext(mainDispatcher) {
                loadPermissionsUi()
            }
    } else
        lastErrorStatus.element = response.code
}

suspend fun Team.loadMemberCountAndLimit(lastErrorStatus: Ref.ObjectRef<Int?>) {
    // Only a failure is recorded here; the data from a successful call is not used.
    val result = repository.fetchMemberCountAndLimit()
    if (result is ApiCallResult.Failure) {
        lastErrorStatus.element = result.code
    }
}

suspend fun Team.refreshFromNetworkBody(lastErrorStatus: Ref.ObjectRef<Int?>, searchResult: Ref.ObjectRef<List<TeamMember>?>, scope: CoroutineScope) {
    val showAll = isInCompanyFlow
    // Loading permissions is skipped when there is no project or when its permissions are already
    // loaded.
    val hasPermissions = project == null || project?.permissions != null
    val hasMemberCountAndLimit = when {
        !isInCompanyFlow -> true
        activeCompany?.hasAccountManager == true -> true
        // Example: in company flow, with no account manager, no subscription date and an empty
        // searchText, this is false, so the member count and limit load is scheduled.
        !hasCompanySubscriptionDate ->
            searchText.isNotEmpty() && Cache.nextMemberNumber != null && Cache.getMaxTeamMembers() != null
        else -> true
    }

    asyncAll(
        {
            loadWorkspaces(showAll, lastErrorStatus, searchResult, scope)
        },
        if (!hasPermissions) {
            {
                loadPermissions(lastErrorStatus)
            }
        } else null,
        if (!hasMemberCountAndLimit) {
            {
                loadMemberCountAndLimit(lastErrorStatus)
            }
        } else null
    )

    // Runs after asyncAll returns; if several loaders failed, lastErrorStatus holds whichever code
    // was written last.
    withContext(mainDispatcher) {
        finishRefresh(lastErrorStatus, this@refreshFromNetworkBody, searchResult)
    }
}
