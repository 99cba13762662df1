package com.dorderio.app.utilities

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.fragments.StringIsEmpty
import com.dorderio.app.fragments.Team
import com.dorderio.app.fragments.inviteUsers
import com.dorderio.app.model.Cache
import com.dorderio.app.model.TeamMember
import com.dorderio.core.util.setVisibilityWithTint
import com.dorderio.presentations.R
import kotlinx.coroutines.launch

/**
 * The team screen's invite button: the addresses typed in [emails] (separated by commas,
 * semicolons or white space) are invited to the user's own workspace ([Team.ownId]). Addresses of
 * members already listed there are left out; an invalid address is shown as the field's error and
 * nothing is sent.
 */
fun Team.inviteUsers(emails: String) {
    val holder = (0 until recyclerView.childCount)
        .mapNotNull { recyclerView.getChildViewHolder(recyclerView.getChildAt(it)) as? Team.AddAndSearchUsersViewHolder }
        .firstOrNull() ?: return

    val addresses = emails.split(',', ';', ' ', '\n', '\t').map { it.trim() }.filterNot(StringIsEmpty).distinct()

    when {
        addresses.isEmpty() -> holder.tilEmails.error = getString(R.string.must_not_be_empty)
        addresses.any { !isEmail(it) } -> holder.tilEmails.error = getString(R.string.please_enter_a_valid_email_address)
        else -> {
            val workspaceId = ownId?.takeIf { it != 0L } ?: return
            val members = (Cache.industryMembers[workspaceId] as? List<*>)?.filterIsInstance<TeamMember>().orEmpty()
            val emailsWithoutMembers = addresses.filter { address -> members.none { it.email.equals(address, true) } }

            // Everyone typed is a member already: nothing to send.
            if (emailsWithoutMembers.isEmpty()) {
                holder.etEmails.setText(null)
                return
            }

            holder.tilEmails.error = null
            setVisibilityWithTint(View.VISIBLE, holder.progressMain)
            lifecycleScope.launch { inviteUsers(holder, workspaceId, emailsWithoutMembers) }
        }
    }
}
