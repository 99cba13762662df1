package com.dorderio.app.fragments

import android.view.View
import com.dorderio.app.model.BrandKitField
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.languageCode
import com.dorderio.app.utilities.offerSupport
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.setVisibilityWithTint
import com.dorderio.core.util.toast
import com.dorderio.presentations.R
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun Team.inviteUsers(
    sharedWorkspaceId: Long,
    memberPermissions: JSONObject,
    emails: Collection<String>,
    holder: Team.AddAndSearchUsersViewHolder
) {
    val lang = languageCode
    val path = "brand/companies/%s/memberships".format(sharedWorkspaceId)
    // Deep copy via string round-trip so switching values off never alters the caller's
    // memberPermissions.
    val permissionsCopy = JSONObject(memberPermissions.toString())

    // Invitees start with every granted permission switched off
    for (key in permissionsCopy.keys()) {
        if (permissionsCopy.optBoolean(key))
            permissionsCopy.put(key, false)
    }

    val requests = emails.map { email ->
        Triple(path, MethodType.POST, JSONObject().put("is_admin", false).put("permissions", permissionsCopy).put(
            "details", JSONArray().apply {
                put(JSONObject().put("type", BrandKitField.EMAIL.key).put("content", email))

                // The language detail is only sent when a language code is known.
                if (lang != null) put(JSONObject().put("type", "language_code").put("content", lang))
            }
        ))
    }

    val (apiResponses, wholeResult) = repository.submitAll(requests)

    withContext(mainDispatcher) {
        // Success needs a 207 multi-status overall and every invite either created (201) or
        // already present (409); any other status falls through to the error branches.
        if (wholeResult.code == 207 && apiResponses.all { it.code == 201 || it.code == 409 }) {
            holder.emailsInput.setText(null)
            refresh()
            onItemsChanged()

            setVisibilityWithTint(View.GONE, holder.progress)
            // Progress is hidden above because this early return skips the shared hide at the end.
            return@withContext
        } else if (wholeResult.isConnectionError) {
            toast(R.string.please_check_your_connection)
        } else {
            activity?.offerSupport {
                inviteFailureDetails(apiResponses, wholeResult)
            }
        }

        setVisibilityWithTint(View.GONE, holder.progress)
    }
}
