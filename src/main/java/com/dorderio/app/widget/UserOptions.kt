/*
 * Looks the member up once, in onCreate, in Cache.industryMembers under the company id. The list
 * is then built from the UserAction values whose filter accepts that member. When no member
 * matches, both the list and the title come out empty.
 */
package com.dorderio.app.widget

import android.os.Bundle
import android.view.View
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.TeamMember
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.fragment.OptionsDialogFragment
import com.dorderio.core.util.nameLowercase

/**
 * The options of a team member ("argCompanyId", "argUserId"). A tap posts cmdExecuteAction with the
 * action as payload and the member's user id as delay, which Team handles.
 */
class UserOptions : OptionsDialogFragment<UserAction>() {

    override val screenName = "User Options"

    private var userId = 0L

    private var member: TeamMember? = null

    override fun createItems(): List<UserAction> {
        val member = member ?: return emptyList()
        return UserAction.values().filter { it.isAvailable(member) }
    }

    /**
     * Falls back to the email only when the name is null; a blank name is still shown as the
     * title.
     */
    override fun getDialogTitle(): CharSequence? = member?.name ?: member?.email

    override fun onItemClick(position: Int, v: View) {
        val action = items[position]

        Analytics.logEventWithData("User option clicked", mapOf("option" to action.nameLowercase))

        Event("cmdExecuteAction", payload = action, delay = userId).postDelayed(0L)
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing arguments bundle or a missing key both give 0L.
        val companyId = arguments?.getLong("argCompanyId") ?: 0L
        userId = arguments?.getLong("argUserId") ?: 0L
        // The cached entry is checked item by item, so entries that are not TeamMember are
        // skipped; with no entry or no matching userId, member stays null.
        member = (Cache.industryMembers[companyId] as List<*>?)?.filterIsInstance<TeamMember>()?.firstOrNull { it.userId == userId }
    }
}
