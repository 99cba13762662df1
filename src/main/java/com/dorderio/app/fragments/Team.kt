/*
 * Shows the members of the active workspace or company, plus invite, search and upgrade rows, as a
 * paged or single-shot list. Members are fetched through loadWorkspaceUsers on a background
 * dispatcher, handed to setItems on the main thread, and otherwise read from Cache.industryMembers
 * through collaborators and visibleItems. getItemType picks the row type, and getLayoutId and
 * createViewHolder map that type to a layout and a holder. Per-user actions arrive as events in
 * onEventMainThread and end in reinvite, share intent, clipboard copy or revocation. searchText
 * and project are shared by the loaders, the cache key and the row holders.
 */
package com.dorderio.app.fragments

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.ServerConfig
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.model.TeamMember
import com.dorderio.app.model.state
import com.dorderio.app.network.ApiRequest
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.fragments.loadWorkspaceUsers as fetchWorkspaceUsers
import com.dorderio.app.network.isConnectionError
import com.dorderio.app.utilities.AppInfo
import com.dorderio.app.utilities.activeCompany
import com.dorderio.app.utilities.canCreateBusiness
import com.dorderio.app.utilities.getActiveCompanyIdLong
import com.dorderio.app.utilities.getProject
import com.dorderio.app.utilities.hasCompanySubscriptionDate
import com.dorderio.app.utilities.hasFullAccess
import com.dorderio.app.utilities.hasPlusOrCompanyAccess
import com.dorderio.app.utilities.hasUnlimitedInvites
import com.dorderio.core.base.hide
import com.dorderio.app.utilities.inviteUsers
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.isPdf
import com.dorderio.app.utilities.isProPlusActive
import com.dorderio.app.utilities.isShutterstockEnabled
import com.dorderio.app.utilities.isSubscriptionExpired
import com.dorderio.app.utilities.isVideo
import com.dorderio.app.utilities.memberWorkspaceIds
import com.dorderio.app.fragments.resendInvitation as reinviteUser
import com.dorderio.app.fragments.shareProject
import com.dorderio.app.utilities.sharedWorkspaceId
import com.dorderio.app.utilities.showCreateBusiness
import com.dorderio.app.utilities.showError
import com.dorderio.app.utilities.showUpgrade
import com.dorderio.app.utilities.getShutterstockCount as shutterstockImageMillions
import com.dorderio.app.widget.UserAction
import com.dorderio.core.base.formatString
import com.dorderio.core.base.pluralString
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.string
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.CircleTransformation
import com.dorderio.core.util.alertCompatCustom
import com.dorderio.core.util.copyToClipboardWithSuccessMessage
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.launchCatching
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.onImeAction
import com.dorderio.core.util.onTextChange
import com.dorderio.core.util.reset
import com.dorderio.core.util.showAndTrack
import com.dorderio.core.util.showFragmentToastRes
import com.dorderio.presentations.R
import com.google.android.material.textfield.TextInputLayout
import com.dorderio.core.util.withArgs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.max

class Team : ItemListFragment<TeamMember>() {

    var request: ApiRequest? = null
    var project: Project? = null
    override val screen: Screen = Screen.TEAM
    /**
     * Written only by the debounced search field. It feeds the cache key, filtering, the upgrade
     * check and what refreshFromNetwork keeps.
     */
    var searchText = ""

    /**
     * Two columns only when the device is a tablet and in landscape; every other case uses one.
     */
    override val columnCount: Int
        get() = if (isLandscape && isTablet) 2 else 1

    /**
     * A refresh reloads from offset 0 through refreshFromNetwork. Otherwise the next page of 20 is
     * requested for the active company, starting after the rows already loaded: with 40 rows in
     * state, the offset is 40.
     */
    override fun fetchItems(refresh: Boolean) {
        if (refresh)
            refreshFromNetwork()
        else
            lifecycleScope.launchOnMain {
                val companyIds = listOf(getActiveCompanyIdLong())
                val offset = state.itemCount
                val (status, users) = loadWorkspaceUsers(companyIds, 20, offset)
                if (isConnectionError(status))
                    showFragmentToastRes(R.string.please_check_your_internet_connection_and_try_again)
                else if (users == null)
                    showError()
                else
                    setItems(users)

                // Runs after every outcome, including errors, so the list leaves its loading
                // state.
                notifyDataChanged()
            }
    }

    /**
     * Returns false for anyone without plus or company access. Otherwise it returns true when the
     * superclass says so, a search is active, the project has no permissions, or the cached data
     * the rows depend on is missing.
     */
    override fun isUpgradeRequired(): Boolean {
        if (!hasPlusOrCompanyAccess)
            return false

        if (super.isUpgradeRequired() || searchText.isNotEmpty())
            return true

        val project = project
        if (project != null && project.permissions == null)
            return true

        // The company flow needs the active company's members cached, either nextMemberNumber or a
        // subscription date, and maxTeamMembers. If any of these is missing, the result is true.
        return if (isInCompanyFlow) {
            !Cache.industryMembers.containsKey(getActiveCompanyIdLong()) ||
                    (Cache.nextMemberNumber == null && !hasCompanySubscriptionDate) ||
                    Cache.maxTeamMembers == null
        } else {
            // Outside the company flow, the result is true with no shared workspace, with shared
            // workspace 0 under an expired subscription, or when any excluded id has no cached
            // member list.
            if (sharedWorkspaceId == null)
                true
            else if (sharedWorkspaceId == 0L && isSubscriptionExpired)
                true
            else excludedUserIds.any { !Cache.industryMembers.containsKey(it) }
        }
    }

    override fun isFiltered(): Boolean {
        // Both conditions must hold, so an empty search never reports a filtered list.
        return searchText.isNotEmpty() && super.isFiltered()
    }

    /**
     * Only the company flow pages. The other flow loads up to maxMembers + 1 in one request.
     */
    override val isPaginated: Boolean
        get() = isInCompanyFlow

    override val sectionCount: Int
        get() = 2

    override val visibleItems: List<TeamMember>
        get() = (if (searchText.isEmpty()) collaborators else null) ?: emptyList()

    override fun getItemType(i: Int): Int {
        return when {
            // Index 1 is the action row: add and search with access, upgrade without. The -3 type
            // has no branch of its own in getLayoutId or createViewHolder, so it takes their
            // default branches.
            i == 1 && hasPlusOrCompanyAccess -> 10 // add and search row
            i == 1 -> 11 // upgrade row
            !isInCompanyFlow && sharedWorkspaceId.let { it == null || it == 0L } && isProPlusActive && !isSubscriptionExpired -> -3
            else -> -2
        }
    }

    override fun getLayoutId(viewType: Int): Int {
        return when (viewType) {
            -2 -> {
                if (isInCompanyFlow)
                    R.layout.item_team_header_company
                else
                    R.layout.item_team_header
            }
            -1 -> {
                super.getLayoutId(viewType)
                R.layout.progress_pagination
            }
            10 -> R.layout.item_team_add_and_search
            11 -> R.layout.item_team_upgrade
            else -> R.layout.item_user
        }
    }

    override fun refreshFromNetwork() {
        // Without plus or company access no request is made. The list is only redrawn.
        if (!hasPlusOrCompanyAccess) {
            notifyDataChanged()
            return
        }

        var errorStatus: Int? = null
        var searchResults: List<TeamMember>? = null
        // Captures the search the request was made for, so a response for an older search can be
        // recognised later.
        val requestedSearch = searchText

        // Keeps the error status on failure, or the results while searching
        suspend fun loadWorkspaceUsers(companyIds: List<Long>) {
            val search = searchText
            // With maxTeamMembers 6, maxMembers is 5 and the limit becomes 6 outside the company
            // flow.
            val limit = if (isInCompanyFlow) 20 else maxMembers + 1
            // The qualified call reaches the three-argument member function, not this local one.
            val (status, users) = this@Team.loadWorkspaceUsers(companyIds, limit, 0)
            if (users == null)
                errorStatus = status
            else if (search.isNotEmpty())
                // When no search is active, searchResults stays null, and the main-thread block
                // falls back to visibleItems.
                searchResults = users
        }

        lifecycleScope.launchCatching(defaultDispatcher, {
            // The company flow queries the active company. Otherwise the ids come from
            // excludedUserIds.
            loadWorkspaceUsers(if (isInCompanyFlow) listOf(getActiveCompanyIdLong()) else excludedUserIds)

            withContext(Dispatchers.Main) {
                // If the search text changed while loading, this result is dropped. The newer
                // debounced search starts its own refresh.
                if (searchText != requestedSearch) return@withContext
                val status = errorStatus
                val results = searchResults
                when {
                    status != null && isConnectionError(status) ->
                        showFragmentToastRes(R.string.please_check_your_internet_connection_and_try_again)
                    status != null -> showError()
                    else -> setItems(results ?: visibleItems)
                }
                notifyDataChanged()
            }
        })
    }

    /**
     * Returns the status together with the users. The callers treat a null user list as failure
     * and read the status to tell connection errors from others.
     */
    private suspend fun loadWorkspaceUsers(companyIds: List<Long>, limit: Int, offset: Int): Pair<Int, List<TeamMember>?> =
        withContext(defaultDispatcher) { fetchWorkspaceUsers(companyIds, limit, offset) }

    override fun getCacheKey(): String {
        // With super key "team", company flow, ownId 42 and search "ann", the key is
        // "team_42_ann". Outside the company flow with no search, it is just "team".
        return (if (isInCompanyFlow) "${super.getCacheKey()}_${ownId}"
                else
                    super.getCacheKey()) +
                if (searchText.isNotEmpty()) "_$searchText" else ""
    }

    override fun onItemOptionsClick(i: Int, v: View) {
        // For an active user on a project, flipping the checkbox triggers its listener in
        // ViewHolder, which calls shareProject. A disabled checkbox is left alone.
        val item = items[i]

        // Toggle sharing of the project with an active user
        if (project != null && item.isActive) {
            val cbActivate = v.findViewById<View>(R.id.cbShared) as? CompoundButton
            if (cbActivate != null && cbActivate.isEnabled)
                cbActivate.isChecked = !cbActivate.isChecked
        } else if (item.companyId == ownId && hasFullAccess) {
            toolbarActivity?.let { activity ->
                val fragment = DialogScreen.USER_OPTIONS.create()
                fragment.withArgs(
                    "argCompanyId" to item.companyId,
                    "argUserId" to item.userId
                )
                activity.showDialogFragment(fragment, false)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null project means there is no project context: the share checkbox is hidden, and
        // collaborators come from the active company.
        project = arguments?.getProject()
    }

    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdNotifyProUnlocked" -> {
                if (hasPlusOrCompanyAccess)
                    reload()
            }
            "cmdEditorCloseAndGo" -> activity?.finish()
            "cmdExecuteAction" -> {
                val action = event.payload as? UserAction
                // The target user's id travels in the event's delay field. Each action looks the
                // user up among the loaded items by that id.
                val id = event.delay

                when (action) {
                    UserAction.REINVITE -> {
                        val item = items.firstOrNull { it.userId == id }
                        if (item != null)
                            lifecycleScope.launchOnMain { reinviteUser(item) }
                    }
                    UserAction.CONTACT -> {
                        // If the user is not among the loaded items, the `?: return` leaves the
                        // whole handler.
                        val item = items.firstOrNull { it.userId == id } ?: return
                        val intent = Intent(Intent.ACTION_SEND)
                        intent.type = "text/plain"
                        val subject = string(R.string.your_invitation_to_join_dorderio)
                        val company = activeCompany
                        // The literal is replaced case-insensitively. The replacement is the
                        // active company's name, else an editor name by app mode, else the literal
                        // itself.
                        intent.putExtra(
                            Intent.EXTRA_SUBJECT,
                            subject.replace(
                                "Makerly",
                                if (company != null) company.name
                                else if (isPdf) string(R.string.app_pdf_editor)
                                else if (isVideo) string(R.string.app_video_editor)
                                else "Makerly",
                                true
                            )
                        )
                        intent.putExtra(Intent.EXTRA_TEXT, item.link)
                        // EXTRA_EMAIL expects an array of addresses, so the single email is
                        // wrapped. Without an email, the recipient is left to the user.
                        item.email?.let { email ->
                            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
                        }
                        startActivity(intent)
                    }
                    UserAction.COPY_LINK -> {
                        val item = items.firstOrNull { it.userId == id }
                        item?.link?.let { link ->
                            activity?.copyToClipboardWithSuccessMessage(link, R.string.link_copied_to_clipboard)
                        }
                    }
                    UserAction.DELETE -> {
                        val item = items.firstOrNull { it.userId == id } ?: return
                        // Pending invitations are revoked at once, with no prompt. Removing an
                        // active user requires a confirmation, and only once the list has loaded.
                        if (!item.isActive)
                            revokeInvitation(item)
                        else if (isLoaded) {
                            val title = string(R.string.are_you_sure_q)

                            // The company flow shows no message. Otherwise the text names the
                            // user, falling back to the user id when there is no name.
                            val message = if (isInCompanyFlow) null else
                                formatString(
                                    R.string.s_will_lose_access_to_all_pro_plus_benefits_and_all_your_shared_designs,
                                    item.name ?: item.userId.toString()
                                )

                            val dialog = activity?.alertCompatCustom(title, null, message) {
                                // TeamRevokeConfirm is built with this fragment and the chosen
                                // member.
                                positiveButton(R.string.remove_user, TeamRevokeConfirm(this@Team, item))
                                negativeButton(android.R.string.cancel) {}
                            }

                            dialog.showAndTrack()
                        }
                    }
                    else -> {}
                }
            }
            "cmdUpdateProject" -> {
                // Updates only when the event's project equals the current one, then takes the
                // event's instance.
                if (event.project == project) {
                    project = event.project

                    // Keep the arguments in sync with the updated project
                    arguments?.putString("argProject", project?.getCacheKey() ?: return)
                }
            }
        }
    }

    val collaborators: List<TeamMember>?
        get() {
            val id = ownId
            // With a project outside the company flow, every cached member list is flattened and
            // filtered to members whose companyId equals ownId. Otherwise the cached list for
            // ownId is used, and the result is null when ownId is null.
            return if (!isInCompanyFlow && project != null)
                Cache.industryMembers.values.iterator().asSequence().flatten().filter { it.companyId == id }.toList()
            else if (id != null)
                Cache.industryMembers[id]
            else
                null
        }

    override fun createViewHolder(i: Int, v: View): RecyclerViewHolder<TeamMember> {
        return when (i) {
            -2 -> InviteHeaderViewHolder(v)
            -1 -> super.createViewHolder(i, v)
            10 -> AddAndSearchUsersViewHolder(v)
            11 -> UpgradeViewHolder(v)
            else -> ViewHolder(v)
        }
    }

    val excludedUserIds: List<Long>
        get() = (if (project != null) memberWorkspaceIds else emptyList()) +
                (sharedWorkspaceId.takeIf { it != null && it != 0L }?.let { listOf(it) } ?: emptyList())

    /**
     * May be null when company id 1 is active and there is no shared workspace.
     */
    val ownId: Long?
        get() {
            val companyId = getActiveCompanyIdLong()
            // Company id 1 falls back to the shared workspace
            return if (companyId == 1L) sharedWorkspaceId else companyId
        }

    fun revokeInvitation(item: TeamMember) {
        // Only acts once the list has loaded. For company 12 and user 5, it sends DELETE to
        // brand/companies/12/memberships/5.
        if (isLoaded) {
            FirestarterK<Any>(
                url = "brand/companies/%1\$s/memberships/%2\$s".format(item.companyId, item.userId),
                server = ServerConfig.apiUrl(),
                method = MethodType.DELETE,
                completion = { response ->
                    if (response.success) {
                        // Removed locally first, so the row disappears even before reload
                        // finishes.
                        items.remove(item)
                        reload()
                    } else
                        showError()
                }
            )
        }
    }

    inner class ViewHolder(v: View) : ItemViewHolder(v) {
        val cbShared: CompoundButton = v.findViewById(R.id.cbShared)
        val bMore: View = v.findViewById(R.id.bMore)
        val ivAvatar: ImageView = v.findViewById(R.id.ivAvatar)
        val tvEmail: TextView = v.findViewById(R.id.tvEmail)
        val tvName: TextView = v.findViewById(R.id.tvName)
        val tvStatus: TextView = v.findViewById(R.id.tvStatus)
        /**
         * Set during bind so that setting the checkbox programmatically does not trigger
         * shareProject.
         */
        private var isBinding = false

        init {
            val project = project
            if (project == null)
                cbShared.visibility = View.GONE
            else
                cbShared.setOnCheckedChangeListener { _, isChecked ->
                    if (!isBinding)
                        // getOrNull skips positions that no longer match an item, such as a holder
                        // being recycled.
                        items.getOrNull(adapterPosition)?.let { shareProject(project, it, isChecked) }
                }

            if (hasFullAccess)
                // The whole itemView is passed so onItemOptionsClick can find the share checkbox
                // in it.
                bMore.setOnPositionClickListener { position -> onItemOptionsClick(position, itemView) }
            else
                bMore.visibility = View.GONE
        }

        override fun bind(position: Int, item: TeamMember) {
            val active = item.isActive
            cbShared.isEnabled = active
            tvEmail.isEnabled = active
            isBinding = true
            // Checked when the member already has a permission on the current project.
            cbShared.isChecked = item.sharedPermission(project) != null
            isBinding = false
            loadImage(item.avatarUrl, ivAvatar, modification = { it.transform(CircleTransformation(item.avatarUrl.orEmpty())) })
            tvEmail.text = item.email
            tvName.text = item.name
            tvName.visibility = if (active) View.VISIBLE else View.GONE
            tvStatus.visibility = if (!active) View.VISIBLE else View.GONE
            if (hasFullAccess)
                // Even for full-access users, the more button shows only for members of their own
                // company.
                bMore.visibility = if (item.companyId == ownId) View.VISIBLE else View.GONE
        }
    }

    inner class InviteHeaderViewHolder(v: View) : StaticViewHolder(v) {
        val tvInvite: TextView? = v.findViewById<View>(R.id.tvInvite) as? TextView

        init {
            val tvShutterstock = v.findViewById<View>(R.id.tvShutterstock) as? TextView
            if (isShutterstockEnabled) {
                // Never shows fewer than 1 million.
                val millions = max(1, shutterstockImageMillions(false))
                tvShutterstock?.text = formatString(
                    R.string.share_access_to_d_million_shutterstock_images_and_vectors,
                    millions
                )
            } else
                (tvShutterstock?.parent as? View)?.hide()
        }

        override fun bind(position: Int) {
            // Bound on every bind, because maxMembers follows the cached team limit.
            tvInvite?.text = pluralString(R.plurals.p_invite_up_to_d_users, maxMembers)
        }
    }

    inner class AddAndSearchUsersViewHolder(v: View) : StaticViewHolder(v) {
        var searchJob: Job? = null
        val tilEmails: TextInputLayout = v.findViewById(R.id.tilEmails)
        val tilSearch: TextInputLayout = v.findViewById(R.id.tilSearch)
        val etEmails: TextView = v.findViewById(R.id.etEmails)
        val etSearch: TextView = v.findViewById(R.id.etSearch)
        val bInvite: View = v.findViewById(R.id.bInvite)
        val tvCollaborate: TextView = v.findViewById(R.id.tvCollaborate)
        val tvDescription: TextView = v.findViewById(R.id.tvDescription)
        val progressMain: View = v.findViewById(R.id.progressMain)

        init {
            if (isInCompanyFlow) {
                val tvTitle: View = v.findViewById(R.id.tvTitle)
                tvTitle.visibility = View.VISIBLE
            }

            project?.let {
                tvCollaborate.text = formatString(R.string.choose_who_you_want_to_collaborate_with_on_s, it.title)
            }

            if (isInCompanyFlow) {
                tilEmails.isExpandedHintEnabled = false
                tilEmails.setHint(R.string.type_your_teammates_emails_here)
            }

            etEmails.onTextChange { tilEmails.error = null }
            etEmails.onImeAction(InviteClickAction(this))
            etSearch.onTextChange { text ->
                searchJob?.cancel()
                searchJob = lifecycleScope.launch {
                    // Debounce, as searchDebounced: an edit within 500 ms cancels this reload
                    delay(500)
                    searchText = text.toString()
                    refreshFromNetwork()
                }
            }
            etSearch.onImeAction(HideSearchKeyboardAction(this))
            // Sends the raw text of the email field. Parsing and validation happen in inviteUsers.
            bInvite.setOnClickListener { inviteUsers(etEmails.text.toString()) }
        }

        override fun bind(position: Int) {
            val companyId = ownId
            val maxMembers = maxMembers
            // Invites stay enabled without plus access. With access, they need a real company id,
            // cached members, a known team limit in the company flow, and free room or unlimited
            // invites. For example, with maxTeamMembers 6 and nextMemberNumber 6, 5 < 5 fails, so
            // invites are disabled unless invites are unlimited.
            val inviteDisabled = if (hasPlusOrCompanyAccess) {
                !(companyId != null && companyId != 0L &&
                        Cache.industryMembers.containsKey(companyId) &&
                        (!isInCompanyFlow || Cache.maxTeamMembers != null) &&
                        (memberCount(companyId) < maxMembers || hasUnlimitedInvites))
            } else
                false

            // Outside a project, projectCollaborators is null, which hides the collaborate text.
            val projectCollaborators = if (project != null) collaborators else null

            etEmails.reset()
            val company = activeCompany
            if (company != null && !hasUnlimitedInvites)
                etEmails.hint = pluralString(R.plurals.p_invite_up_to_d_users, maxMembers)

            tvDescription.visibility = if (!inviteDisabled && isInCompanyFlow) View.VISIBLE else View.GONE
            tilEmails.visibility = if (!inviteDisabled) View.VISIBLE else View.GONE
            bInvite.visibility = if (!inviteDisabled) View.VISIBLE else View.GONE
            tvCollaborate.visibility = if (!projectCollaborators.isNullOrEmpty()) View.VISIBLE else View.GONE

            // Falls back from project collaborators to the cached members of ownId (or of id 0),
            // then to 0.
            val size = projectCollaborators?.size ?: Cache.industryMembers[companyId ?: 0L]?.size ?: 0
            // The search field appears only when the team is larger than the app's team size
            // limit.
            tilSearch.visibility = if (size <= AppInfo.teamSizeLimit()) View.GONE else View.VISIBLE
        }
    }

    inner class UpgradeViewHolder(v: View) : StaticViewHolder(v) {
        init {
            val bUpgrade: View = v.findViewById(R.id.bUpgrade)
            bUpgrade.setOnClickListener { showUpgrade("Team") }
            val bCreateBusiness: View = v.findViewById(R.id.bCreateBusiness)
            // The create-business button is hidden when creating a business is not allowed.
            if (canCreateBusiness)
                bCreateBusiness.setOnClickListener { showCreateBusiness() }
            else
                bCreateBusiness.visibility = View.GONE
        }
    }

    companion object {
        val maxMembers: Int
            get() = Cache.maxTeamMembers?.minus(1) ?: AppInfo.teamSizeLimit()

        fun memberCount(companyId: Long): Int =
            Cache.nextMemberNumber?.minus(1) ?: Cache.industryMembers[companyId]?.size ?: 0
    }
}
