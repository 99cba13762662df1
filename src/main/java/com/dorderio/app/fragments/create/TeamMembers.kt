/*
 * Shows a horizontal list of a project's team members, built from a team JSON object that arrives
 * through a "cmdTeamLoaded" event. onCreate reads the project and the member group key from the
 * arguments and restores team JSON saved earlier, so the list can be rebuilt before a new event
 * arrives. Each event replaces that JSON and reloads the list, which leaves out the current user
 * and entries without an id. Tapping a member opens a dialog that opens their profile or, after a
 * confirmation, posts a removal request and drops the row when the server reports success.
 */
package com.dorderio.app.fragments.create

import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.currentUserId
import com.dorderio.app.utilities.openUserProfile
import com.dorderio.app.utilities.showErrorToast
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.alertCompatCustom
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.getJson
import com.dorderio.core.util.showHint
import com.dorderio.core.util.showAlertDialog
import com.dorderio.core.util.showTextHint
import com.dorderio.core.util.toast
import com.dorderio.core.util.withPlaceholder
import com.dorderio.presentations.R
import com.google.gson.reflect.TypeToken
import com.dorderio.app.utilities.RoundedTransformation
import com.dorderio.app.model.TeamMember
import com.dorderio.core.util.itemArgument
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.app.Screen as NavigableItem
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.localizedFormat
import com.dorderio.core.base.localizedString
import okhttp3.FormBody
import org.json.JSONObject
import com.dorderio.core.util.setSpacing

open class TeamMembers : RecyclerScreenFragment<TeamMember>() {
    override val screen: NavigableItem = Screen.TEAM_MEMBERS

    private lateinit var project: Project
    private lateinit var type: String
    private lateinit var projectType: String
    private var teamData: JSONObject? = null

    override fun loadItems(): List<TeamMember> {
        val myUserId = currentUserId()

        // The array stored under the group key is turned back into a string and parsed with the
        // list token. A null teamData, a missing key or a null parse result gives an empty list.
        return teamData?.optJSONArray(type)?.toString()?.fromJson<List<TeamMember>>(MemberListTypeToken())?.filter { !it.id.isNullOrEmpty() && it.id != myUserId } ?: emptyList()
    }

    fun onEmptyLoad() = Unit

    /**
     * View type -3 gets the add-member holder, and every other type gets the regular member
     * holder.
     */
    override fun createViewHolder(viewType: Int, view: View): RecyclerViewHolder<TeamMember> = when (viewType) {
        -3 -> AddMemberViewHolder(view)
        else -> ViewHolder(view)
    }

    override fun onItemClick(position: Int, view: View) {
        val item = items[position]
        val name = item.name.orEmpty()

        // The dialog title is the member's name. The icon is a new BitmapDrawable over the tapped
        // row's avatar bitmap, used only when the avatar currently holds a BitmapDrawable.
        alertCompatCustom(name) {
            val iv = view.findViewById<View>(R.id.ivAvatar) as? ImageView
            (iv?.drawable as? BitmapDrawable)?.let {
                icon = BitmapDrawable(resources, it.bitmap)
            }

            positiveButton(R.string.go_to_profile) {
                // Members whose provider matches "FACEBOOK", ignoring case, only get a toast.
                // Anyone else with a non-null id opens a profile, provided the fragment is still
                // attached to an activity.
                when {
                    item.provider.equals("FACEBOOK", true) -> toast(R.string.this_facebook_user_does_not_have_a_dorderio_profile_yet)
                    item.id != null -> activity?.let { a -> openUserProfile(a, item.id!!) }
                }
            }
            neutralPressed(R.string.remove_user) {
                alertCompat(localizedFormat(R.string.this_will_remove_s_from_this_project_are_you_sure_q, name), localizedString(R.string.are_you_sure_q)) {
                    positiveButton(R.string.remove_user) {
                        showProgress(R.string.processing)

                        // Joins the member id with the role derived in onCreate. For example,
                        // member "42" in the "creators" group gives "42:admins".
                        val value = "${item.id}:$projectType"

                        val projectId = project.remoteId

                        val params = FormBody.Builder().add("id", value).add("inkive_id", projectId).build()

                        FirestarterK<JSONObject>(activity?.lifecycleScope, "friends/unsetinked/", params) {
                            // On success the progress dialog closes, the row is removed locally
                            // and a toast confirms it. On any other reply the error toast appears
                            // only when dismissProgressDialog() returns true.
                            if (it.result?.optBoolean("success") == true) {
                                dismissProgressDialog()
                                remove(item)
                                toast(R.string.finished)
                            } else {
                                if (dismissProgressDialog())
                                    showErrorToast()
                            }
                        }
                    }

                    negativeButton(android.R.string.cancel) { }
                }.showAlertDialog()
            }
            negativeButton(android.R.string.cancel) { }
        }.showAlertDialog()
    }

    fun loadAvatar(view: View, position: Int) {
        items[position].name?.let { showTextHint(view, it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without an "argProject" argument, an empty Project is used, so later reads of remoteId
        // come from that default.
        project = arguments?.getJson("argProject", ProjectTypeToken()) ?: Project()
        // The group key is required; a missing item argument fails fast here instead of later in
        // loadItems.
        type = itemArgument() ?: throw IllegalStateException("Must provide argument: item")
        // The group "creators" maps to the role "admins", and every other group maps to "tagged".
        projectType = if (type == "creators") {
            "admins"
        } else {
            "tagged"
        }
        // Reads back the JSON that onSaveInstanceState stored under "item".
        teamData = savedInstanceState?.getString("item")?.let { JSONObject(it) }
    }

    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdTeamLoaded" -> {
                // The cast expects a JSONObject; any other payload throws ClassCastException.
                teamData = event.data as JSONObject
                reloadItems()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        teamData?.toString()?.run {
            outState.putString("item", this)
        }
    }
    
    /**
     * The cast assumes the base setup created a LinearLayoutManager, which is then switched to
     * horizontal scrolling.
     */
    override fun setupLayoutManager() {
        super.setupLayoutManager()

        (layoutManager as LinearLayoutManager).orientation = RecyclerView.HORIZONTAL
    }

    override fun setupRecycler(savedInstanceState: Bundle?) {
        super.setupRecycler(savedInstanceState)

        // Fetches data only when the base class flags a reload, then applies 8dp spacing between
        // items.
        if (shouldReload)
            refresh()

        setSpacing(recyclerView, dpToPx(8))
    }

    override fun getLayoutRes() = R.layout.fragment_static_list

    val columnCount = 0

    override val isPaginated = false

    // View type -3 is the "add member" entry
    override fun getItemLayout(position: Int) = when (position) {
        -3 -> R.layout.item_team_member_add
        else -> R.layout.item_team_member
    }

    open inner class ViewHolder(iv: View) : BaseItemHolder(iv, true) {
        val avatar = iv.findViewById<ImageView>(R.id.ivAvatar)

        override fun bind(position: Int, item: TeamMember) {
            val url = when {
                // An empty photo, or the literal string "null", counts as no photo. Facebook
                // members then get a Graph API picture URL for their id, and everyone else gets no
                // URL.
                item.photo.isNullOrEmpty() || item.photo == "null" -> when {
                    item.provider.equals("FACEBOOK", true) -> "https://graph.facebook.com/${item.id}/picture?height=300&type=normal&width=300"
                    else ->  null
                }
                else -> item.photo
            }

            loadImage(url, avatar, null, {
                it.withPlaceholder(R.drawable.ic_person_gray_24dp)
                // A gray person placeholder shows until the image loads. The image is then fitted,
                // center-cropped and rounded using 20dp converted to pixels.
                it.fit().centerCrop().transform(RoundedTransformation(dpToPx(20)))
            })
        }
    }

    inner class AddMemberViewHolder(iv: View) : ItemHolder(iv) {
        init {
            // A long press shows the "add new" hint, and the listener returns whatever showHint
            // returns.
            iv.setOnLongClickListener {
                showHint(it, R.string.add_new)
            }
        }
    }

    companion object {
        const val INDEX_DEFAULT = 0
    }

    class ProjectTypeToken : TypeToken<Project>()
    class MemberListTypeToken : TypeToken<List<TeamMember>>()
}
