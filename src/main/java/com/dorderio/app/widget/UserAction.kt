package com.dorderio.app.widget

import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.dorderio.app.model.TeamMember
import com.dorderio.core.fragment.RecyclerItem
import com.dorderio.presentations.R

/**
 * What can be done with a team member from USER_OPTIONS; Team carries the action out. Each action
 * is offered where its [condition] (the UserAction* filters) holds for the member: the invitation
 * link can always be copied; resending, mailing and removing need another member with an email.
 */
enum class UserAction(
    @StringRes override val titleId: Int,
    @DrawableRes override val iconId: Int,
    val condition: (TeamMember) -> Boolean
) : RecyclerItem {
    REINVITE(R.string.resend_invitation, R.drawable.ic_refresh_24dp, UserActionReinviteFilter),
    CONTACT(R.string.send_invitation_link, R.drawable.ic_send_24dp, UserActionContactFilter),
    COPY_LINK(R.string.copy, R.drawable.ic_content_copy_24dp, UserActionAlwaysTrue),
    DELETE(R.string.remove_user, R.drawable.ic_delete_24dp, UserActionDeleteFilter);

    override val title: String? get() = null

    override val icon: Drawable? get() = null

    override val contentDescription: String? get() = name

    fun isAvailable(member: TeamMember) = condition(member)
}
