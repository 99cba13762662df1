/*
 * Finishes the team's activity, if any, then cancels the given scope.
 */
package com.dorderio.app.fragments

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

private suspend fun WorkspaceFailureHandler(team: Team, scope: CoroutineScope) {
    team.activity?.finish()
    scope.cancel()
}
