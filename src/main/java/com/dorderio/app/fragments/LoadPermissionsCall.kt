/*
 * Forwards to the team's permission loader, passing on its error-status holder.
 */
package com.dorderio.app.fragments

import kotlin.jvm.internal.Ref

private suspend fun LoadPermissionsCall(team: Team, lastErrorStatus: Ref.ObjectRef<Int?>) =
    team.loadPermissions(lastErrorStatus)
