package com.dorderio.app.model

import com.dorderio.app.fragments.PermissionMatchFilter
import com.dorderio.app.utilities.getUserIdInCompany
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

/**
 * A membership of a person in a workspace (company), read from the memberships list. A member
 * whose invitation is still open carries its [link] and is not yet active.
 */
class TeamMember(
    /** Membership id; in a project's team list, the user's id (for Facebook members their Facebook id) */
    @SerializedName("id")
    val id: String?,
    /** The workspace the membership belongs to */
    @SerializedName("company_id")
    val companyId: Long?,
    @SerializedName("user_id")
    val userId: Long?,
    @SerializedName("email")
    val email: String?,
    @SerializedName("nickname")
    val name: String?,
    @SerializedName("profile_picture")
    val avatarUrl: String?,
    @SerializedName("status")
    val status: Int,
    /** Invitation link, present while the invitation has not been accepted */
    @SerializedName("invite_link")
    val link: String?,
    /** The membership as the server sent it, used to resend the invitation */
    @Transient
    val json: JSONObject?
) {

    /** Picture of a member of a project's team list */
    @SerializedName("photo")
    val photo: String? = null

    /** Sign-in provider of a member of a project's team list, e.g. FACEBOOK */
    @SerializedName("provider")
    val provider: String? = null

    val isActive: Boolean
        get() = link.isNullOrEmpty()

    val isCurrentUser: Boolean
        get() = userId != null && userId == getUserIdInCompany()

    /** Members of other workspaces that were given access to this one */
    val hasWorkspaceAccess: Boolean
        get() = json?.optBoolean("has_workspace_access") == true

    /** The share of [project] with this member, if the project is shared with them */
    fun sharedPermission(project: Project?): Permission? =
        project?.getPermissions()?.firstOrNull(PermissionMatchFilter(this))

    fun isMatchingItem(other: TeamMember): Boolean = other.id == id

    fun isItemInPermissions(permission: Permission): Boolean = email != null && permission.email == email

    fun isItemInProjectPermissions(permission: ProjectPermission): Boolean = isItemInPermissions(permission)

    /** Only a person with an email can hold project shares that need removing */
    fun shouldRemoveFromProjects(): Boolean = email != null
}
