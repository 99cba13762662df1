/*
 * Turns a reload's error status and search result into a toast, a contact dialog or new list
 * items.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.TeamMember
import com.dorderio.app.network.NetworkErrors
import com.dorderio.app.utilities.showSuggestContactDialog
import com.dorderio.core.util.showFragmentToastRes
import com.dorderio.presentations.R
import kotlin.jvm.internal.Ref

private suspend fun RefreshResultHandler(
    team: Team,
    lastErrorStatus: Ref.ObjectRef<Int?>,
    searchResult: Ref.ObjectRef<List<TeamMember>?>,
) {
    when {
        // A connection error is tested first, so it only shows the toast.
        lastErrorStatus.element?.let { NetworkErrors.isConnectionError(it) } == true ->
            team.showFragmentToastRes(R.string.please_check_your_connection)
        // Any other status opens a dialog keyed by that status. With no error, a null search
        // result keeps the visible items.
        lastErrorStatus.element != null ->
            team.activity?.showSuggestContactDialog("team_sharing_load_${lastErrorStatus.element}")
        else ->
            team.setItems(searchResult.element ?: team.visibleItems)
    }

    team.notifyDataChanged()
}
