package com.dorderio.app.fragments

import android.view.View
import androidx.lifecycle.lifecycleScope

import com.dorderio.app.model.Cache
import com.dorderio.app.network.NetworkErrors
import com.dorderio.app.network.model.UserDetailsResponse
import com.dorderio.app.utilities.showSuggestContactDialog
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.setVisibilityWithTint
import com.dorderio.core.util.showFragmentToastRes
import com.dorderio.presentations.R

import kotlinx.coroutines.launch

internal suspend fun Team.inviteUsers(
    holder: Team.AddAndSearchUsersViewHolder,
    workspaceId: Long,
    emailsWithoutMembers: List<String>
) {
    // Refresh is forced so permissions come from current user details.
    val response = userRepository.fetchUserDetails(refresh = true)

    if (response is UserDetailsResponse.Success) {
        val permissions = Cache.getMemberPermissions()

        // Without cached member permissions no invite is sent and the user is offered contact
        // instead.
        if (permissions != null) {
            // Invites run on the default dispatcher, outside the main thread.
            lifecycleScope.launch(defaultDispatcher) {
                inviteEmails(workspaceId, permissions, this@inviteUsers, emailsWithoutMembers, holder)
            }
        } else {
            setVisibilityWithTint(View.GONE, holder.progress)

            activity?.showSuggestContactDialog(onSuggest = {
                SuccessFeedbackAction(this, response).invoke()
            })
        }
    } else {
        // Null when the response is not a Fail or carries no error result.
        val status = (response as? UserDetailsResponse.Fail)?.errorResult?.status

        // Connection errors get a toast rather than the feedback dialog.
        if (status != null && NetworkErrors.isConnectionError(status))
            showFragmentToastRes(R.string.please_check_your_connection)
        else {
            activity?.showSuggestContactDialog(onSuggest = {
                FailureFeedbackAction(this, status, response).invoke()
            })
        }

        // Progress is hidden on both failure branches.
        setVisibilityWithTint(View.GONE, holder.progress)
    }
}
