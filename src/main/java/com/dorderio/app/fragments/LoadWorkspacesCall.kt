/*
 * Passes every argument unchanged to the team's workspace loader, whose Ref holders carry an error
 * status and a search result back to the caller.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.TeamMember
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

private suspend fun LoadWorkspacesCall(
    sharedWorkspacesLoaded: Boolean,
    team: Team,
    lastErrorStatus: Ref.ObjectRef<Int?>,
    searchResult: Ref.ObjectRef<List<TeamMember>?>,
    scope: CoroutineScope,
) = team.loadWorkspaces(sharedWorkspacesLoaded, lastErrorStatus, searchResult, scope)
