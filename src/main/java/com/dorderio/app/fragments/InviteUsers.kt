/*
 * Invites email addresses to a shared workspace from the team screen. The first overload reloads
 * the user's details. Only if that succeeds and cached member permissions exist does it launch the
 * second overload on the default dispatcher. Otherwise it hides the progress indicator and shows
 * either a connection toast or a contact dialog whose feedback carries the load result. The second
 * overload builds one POST membership request per email with permissions switched off and submits
 * them as a batch. Back on the main dispatcher, it either clears the emails field and refreshes
 * the list, or reports the failure.
 */
package com.dorderio.app.fragments

import android.view.View
import androidx.lifecycle.lifecycleScope

import com.dorderio.app.Dorderio
import com.dorderio.app.model.BrandKitField
import com.dorderio.app.model.Cache
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.NetworkErrors
import com.dorderio.app.network.model.UserDetailsResponse
import com.dorderio.app.utilities.languageCode
import com.dorderio.app.utilities.offerSupport
import com.dorderio.app.utilities.showSuggestContactDialog
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.setVisibilityWithTint
import com.dorderio.core.util.showFragmentToastRes
import com.dorderio.core.util.toast
import com.dorderio.presentations.R

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun Team.inviteUsers(
    holder: Team.AddAndSearchUsersViewHolder,
    workspaceId: Long,
    emailsWithoutMembers: List<String>
) {
    val response = Dorderio.userRepository.fetchUserDetails(refresh = true)

    if (response is UserDetailsResponse.Success) {
        // Invitees get a copy of these cached permissions; without them no request body can be
        // built, so the user is steered to contact support instead.
        val permissions = Cache.getMemberPermissions()

        if (permissions != null) {
            // The batch runs off the main thread; the second overload switches back to the main
            // dispatcher before it touches any views.
            lifecycleScope.launch(defaultDispatcher) {
                this@inviteUsers.inviteUsers(workspaceId, permissions, emailsWithoutMembers, holder)
            }
        } else {
            // On this path the progress indicator must be hidden here, because the second
            // overload, which hides it otherwise, never runs.
            setVisibilityWithTint(View.GONE, holder.progressMain)

            activity?.showSuggestContactDialog(onContactClick = {
                SuccessFeedbackAction(this, response).invoke()
            })
        }
    } else {
        // Only a Fail carries a status; any other non-Success response leaves it null and falls
        // through to the contact dialog.
        val status = (response as? UserDetailsResponse.Fail)?.errorResult?.status

        if (status != null && NetworkErrors.isConnectionError(status))
            showFragmentToastRes(R.string.please_check_your_connection)
        else {
            activity?.showSuggestContactDialog(onContactClick = {
                FailureFeedbackAction(this, status, response).invoke()
            })
        }

        setVisibilityWithTint(View.GONE, holder.progressMain)
    }
}

internal suspend fun Team.inviteUsers(
    sharedWorkspaceId: Long,
    memberPermissions: JSONObject,
    emails: Collection<String>,
    holder: Team.AddAndSearchUsersViewHolder
) {
    val lang = languageCode
    val path = "brand/companies/%s/memberships".format(sharedWorkspaceId)
    // Re-parsing the string makes a new object, so switching values off below leaves the cached
    // permissions untouched.
    val permissionsCopy = JSONObject(memberPermissions.toString())

    // Invitees start with every granted permission switched off
    for (key in permissionsCopy.keys()) {
        // optBoolean gives false for missing or non-boolean values, so only true entries are
        // rewritten: {"a":true,"b":"x"} becomes {"a":false,"b":"x"}.
        if (permissionsCopy.optBoolean(key))
            permissionsCopy.put(key, false)
    }

    // Each email yields one (path, POST, body) triple, and every body refers to the same
    // permissions object.
    val requests = emails.map { email ->
        Triple(path, MethodType.POST, JSONObject().put("is_admin", false).put("permissions", permissionsCopy).put(
            "details", JSONArray().apply {
                put(JSONObject().put("type", BrandKitField.EMAIL.key).put("content", email))

                // The language entry is added only when a language code is known.
                if (lang != null) put(JSONObject().put("type", "language_code").put("content", lang))
            }
        ))
    }

    val (apiResponses, wholeResult) = repository.submitAll(requests)

    withContext(mainDispatcher) {
        // Success needs a 207 multi-status batch whose items each ended in 201 or 409. For
        // example, [201, 409] passes, while [201, 400] goes on to the connection check and then
        // the support offer.
        if (wholeResult.code == 207 && apiResponses.all { it.code == 201 || it.code == 409 }) {
            // The field is cleared only on full success, so after a failure the typed addresses
            // remain for another attempt.
            holder.etEmails.setText(null)
            refresh()
            onItemsChanged()

            setVisibilityWithTint(View.GONE, holder.progressMain)
            // The early return skips the final hide, which only the two failure branches still
            // need.
            return@withContext
        } else if (wholeResult.isConnectionError) {
            toast(R.string.please_check_your_connection)
        } else {
            activity?.offerSupport(InvitationResultAction(this@inviteUsers, apiResponses, wholeResult))
        }

        setVisibilityWithTint(View.GONE, holder.progressMain)
    }
}
