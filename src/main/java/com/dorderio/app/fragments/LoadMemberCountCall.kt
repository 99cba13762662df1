/*
 * Forwards to the team's member-count loader, passing on its error-status holder.
 */
package com.dorderio.app.fragments

import kotlin.jvm.internal.Ref

private suspend fun LoadMemberCountCall(team: Team, lastErrorStatus: Ref.ObjectRef<Int?>) =
    team.loadMemberCountAndLimit(lastErrorStatus)
