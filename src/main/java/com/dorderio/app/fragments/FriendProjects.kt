/*
 * Shows another user's project list under a profile header (name, about text, country, picture)
 * and a follow button whose label and click action depend on followState. On resume, any cached
 * profile JSON for the user goes through loadProfile, which fills the views and derives the follow
 * state from the "follow" field. Clicking the button calls the follow or unfollow endpoint through
 * FirestarterK. On success it sets followState and passes the result of cacheFollowState back into
 * loadProfile. setupContent publishes the viewed user id in Dorderio.userId, and onStop clears it.
 */
package com.dorderio.app.fragments

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.updateFollowStatus as cacheFollowState
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.countryCodeToEnglishName
import com.dorderio.app.utilities.currentUserId
import com.dorderio.app.utilities.isBrandedApp
import com.dorderio.app.utilities.showGenericErrorToast as toastUserDetails
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.CircleTransformation
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.fromResource
import com.dorderio.core.util.fromUrl
import com.dorderio.core.util.intArgument
import com.dorderio.core.util.into
import com.dorderio.core.util.isAlive
import com.dorderio.core.util.log
import com.dorderio.core.util.showDialog
import com.dorderio.core.util.stringArgument
import com.dorderio.core.util.toast
import com.dorderio.presentations.R
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.fragment_list_and_profile.*
import kotlinx.coroutines.launch
import okhttp3.FormBody
import org.json.JSONException
import org.json.JSONObject

class FriendProjects : UserProjects(), UserProfile {

    /**
     * Empty means not read yet. The userId getter fills it on first access from the string
     * argument and throws if that argument is missing, because of the !! operator.
     */
    private var friendUserId = ""

    override val userId: String
        get() {
            if (friendUserId.isEmpty())
                friendUserId = stringArgument()!!
            return friendUserId
        }

    override val screen = Screen.FRIEND_PROJECTS

    override val profileScreen: Screen
        get() = screen

    override val fragment: ScreenFragment
        get() = this

    override val projects: UserProjects
        get() = this

    // region Profile screen
    var followState = -1

    /**
     * Holds the "profile" object from the last loadProfile call. It stays null until then, and
     * populateProfileInfo returns early while it is null.
     */
    private var profileDetails: JSONObject? = null

    val profilePictureView get() = ivProfilePicture

    val profileNameView get() = tvProfileName

    val profileDescriptionView get() = tvProfileDescription

    override val countryView get() = tvProfileCountry

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is the starting follow state from the int argument. Each loadProfile call replaces
        // it.
        followState = intArgument()
    }

    override fun onResume() {
        // With no cached profile, only the button label is set, based on the argument state.
        val cachedProfile = Cache.userProfiles[userId]
        if (cachedProfile != null) {
            loadProfile(cachedProfile)
        } else {
            updateProfileActionText()
        }
        super.onResume()
        // Repopulates only when isCreator is false and the shown user is the signed-in user.
        if (isCreator || userId != currentUserId) return
        populateProfileInfo()
    }

    override fun onStop() {
        super.onStop()
        log("stopping - erasing profile info")
        // Undoes the assignment made in setupContent.
        Dorderio.userId = ""
    }

    @Throws(JSONException::class)
    override fun onEventMainThread(event: Event) {
        super.onEventMainThread(event)
        // Uses the same guard as onResume, so only a "cmdNotifyProfileChanged" event on the
        // signed-in user's own profile refreshes the header.
        if (isCreator || userId != currentUserId) return
        if (event.key == "cmdNotifyProfileChanged")
            populateProfileInfo()
    }

    fun loadProfile(json: JSONObject?) {
        json ?: return
        // getJSONObject throws if "profile" is missing, so in that case neither the views nor
        // followState change.
        profileDetails = json.getJSONObject("profile")
        populateProfileInfo()
        // Example: "follow":"1" gives STATE_FOLLOWED (3), and "0" gives STATE_REQUESTED (2). A
        // missing key or any other value gives STATE_NONE (1).
        followState = when {
            json.has("follow") && json.getString("follow") == "1" -> STATE_FOLLOWED
            json.has("follow") && json.getString("follow") == "0" -> STATE_REQUESTED
            else -> FriendProjects.STATE_NONE
        }
        updateProfileActionText()
    }

    fun populateProfileInfo() {
        val details = profileDetails ?: return
        // optString returns an empty string for missing keys, so a missing field blanks its view.
        val name = details.optString("username")
        val description = details.optString("about")
        val countryId = details.optString("country_id")
        val profilePicture = details.optString("profile_picture")

        profileNameView?.text = name
        profileDescriptionView?.text = description

        if (!isBrandedApp) {
            // The raw country code shows first. The lookup callback then overwrites it with the
            // country name.
            countryView?.text = countryId

            activity?.let { activity ->
                countryCodeToEnglishName(activity, countryId) {
                    countryView?.text = it

                    // Caches the country name only once and only for the signed-in user; the value
                    // read is what the country view shows after the name lookup has completed.
                    if (Cache.profileCountryName == null && userId == currentUserId)
                        activity.lifecycleScope.launch {
                            Cache.profileCountryName = countryView?.text?.toString()
                        }
                }
            }
        }

        with(
            if (profilePicture.trim().isEmpty()) {
                fromResource(R.drawable.avatar_placeholder_circle)
            } else {
                fromUrl(profilePicture, Picasso.Priority.HIGH)
            }.placeholder(R.drawable.avatar_placeholder).transform(CircleTransformation(userId))
        ) {
            profilePictureView?.let { iv ->
                into(iv, iv, iv) {}
            }
        }
    }
    // endregion

    // region Layout
    override fun layoutRes() = R.layout.fragment_list_and_profile

    override fun listOffset(): Int = super<UserProjects>.listOffset()

    override val showActionButton: Boolean
        get() = false
    // endregion

    override fun requestRefresh(force: Boolean) {
        // The force flag is ignored, so every request does a plain refresh.
        refresh()
    }

    fun setupProfileAction() {
        bProfileAction?.setOnClickListener {
            lifecycleScope.launch {
                // A state outside the three constants, such as the initial -1, makes the click do
                // nothing.
                when (followState) {
                    STATE_NONE -> followThisUser()
                    // A pending request is only revoked after the user confirms. Choosing "yes"
                    // calls the same unfollow endpoint used for an accepted follow.
                    STATE_REQUESTED -> alertCompat(
                        R.string.you_have_requested_to_follow_this_user_revoke_request_q,
                        R.string.revoke_follow_request_q
                    ) {
                        positiveButton(R.string.yes) { unfollowThisUser() }
                        negativeButton(R.string.no) {}
                    }.showDialog()
                    STATE_FOLLOWED -> unfollowThisUser()
                }
            }
        }
    }

    override fun setupContent(state: Bundle?) {
        super.setupContent(state)
        setupProfileAction()
        // Set after the content is built and cleared again in onStop.
        Dorderio.userId = userId
        log("setting main activity profile user id: $userId")
    }

    fun updateProfileActionText() {
        bProfileAction.setText(
            when (followState) {
                STATE_NONE -> R.string.follow
                STATE_REQUESTED -> R.string.requested
                STATE_FOLLOWED -> R.string.unfollow
                else -> R.string.follow
            }
        )
    }

    // region Followers
    private fun followThisUser() {
        setProgressVisibility(View.VISIBLE)

        // Form-encoded body carrying the viewed user's id.
        val body = FormBody.Builder().add("id", userId).build()

        FirestarterK<JSONObject>(endpoint = "friends/add", params = body) {
            // The spinner is hidden on every response, before the liveness check.
            setProgressVisibility(View.GONE)

            // Skips state, toast and view updates once the fragment is no longer alive.
            if (isAlive) {
                val result = it.result
                if (result != null && result.has("success") && result.getBoolean("success")) {
                    // A false "status" means the follow is pending approval. A true or missing
                    // "status" counts as an immediate follow.
                    if (result.has("status") && !result.getBoolean("status")) {
                        followState = STATE_REQUESTED
                        toast(R.string.follow_request_sent)
                    } else {
                        followState = STATE_FOLLOWED
                        toast(R.string.finished)
                    }
                    // If cacheFollowState returns null, loadProfile does nothing, and the button
                    // label keeps its old text even though followState changed.
                    loadProfile(cacheFollowState(followState, userId, false))
                } else if (result != null) {
                    // When "unable" is true, the server's own message is shown. Every other
                    // failure, including a null result, gets the generic error toast.
                    if (result.has("unable") && result.getBoolean("unable")) toast(result.getString("message"))
                    else toastUserDetails()
                } else toastUserDetails()
            }
        }
    }

    private fun unfollowThisUser() {
        setProgressVisibility(View.VISIBLE)

        val body = FormBody.Builder().add("id", userId).build()

        FirestarterK<JSONObject>(endpoint = "friends/remove/", params = body) {
            setProgressVisibility(View.GONE)

            if (isAlive) {
                val result = it.result
                // A response lacking "success" counts as a failure.
                if (result != null && result.optBoolean("success")) {
                    followState = STATE_NONE
                    toast(R.string.finished)
                    loadProfile(cacheFollowState(followState, userId, false))
                } else toastUserDetails()
            }
        }
    }
    // endregion

    companion object {
        /**
         * These numbers must match the int argument read in onCreate and the mapping in
         * loadProfile. The initial -1 matches none of them.
         */
        const val STATE_NONE = 1
        private const val STATE_FOLLOWED = 3
        private const val STATE_REQUESTED = 2
    }
}
