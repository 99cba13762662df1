/*
 * Lists the signed-in user's Facebook albums so one can be picked as an image source, with a
 * search field that narrows the list by name. refreshFromNetwork fetches the albums through a
 * Graph request and fills the albums cache, adding a tagged-photos entry when permitted. It then
 * calls refreshItems, whose items reach setItems, where the search query filters them. Picking an
 * album, the automatic pick of a lone album and sign-in prompts are all sent as posted Event
 * objects, and a cmdLoadFacebookAlbums event triggers a reload. The list, the search field and
 * each bound row are registered with imagePicker.
 */
package com.dorderio.app.fragments.create

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.model.FacebookAlbum
import com.dorderio.app.utilities.currentAccessToken
import com.dorderio.app.utilities.addGraphDataItems
import com.dorderio.app.utilities.handleGraphError
import com.dorderio.app.utilities.test.imagePicker
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.recycler.RecyclerSpacingDecoration
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.addAfterTextListener
import com.dorderio.core.util.clearFocusOnImeAction
import com.dorderio.core.util.logException
import com.dorderio.core.util.main
import com.dorderio.core.util.placeholderAndError
import com.dorderio.core.util.trimmedText
import com.dorderio.core.view.SuggestionAdapter
import com.dorderio.core.view.TextInputEditText
import com.dorderio.presentations.R
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import kotlinx.android.synthetic.main.fragment_facebook_album_picker.*
import kotlinx.coroutines.CancellationException

class FacebookAlbumPicker : RecyclerScreenFragment<FacebookAlbum>() {
    override val screen = Screen.FACEBOOK_ALBUM_PICKER

    /**
     * True only when an access token exists and isLoaded is set; if either is missing the result
     * is false.
     */
    val isFacebookSignedIn: Boolean
        get() = currentAccessToken() != null && isLoaded

    /**
     * Cache returned by getCache; refreshFromNetwork clears and refills it inside the Graph
     * callback.
     */
    private val albums = arrayListOf<FacebookAlbum>()

    override fun getLayoutRes() = R.layout.fragment_facebook_album_picker

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        super.onScreenCreated(savedInstanceState)

        // Hands the list and search field to imagePicker's slots; because the cast is to the
        // nullable type, a missing search view is passed on as null instead of failing here.
        imagePicker.facebookSourceList.set(recyclerView)
        imagePicker.textField.searchFacebook.set(etSearch as TextInputEditText?)

        recyclerView.addItemDecoration(RecyclerSpacingDecoration(this, bottom = dpToPx(1).toInt()))

        etSearch.clearFocusOnImeAction()
        // Every text change re-runs refreshItems, so setItems filters again with the new query.
        etSearch.addAfterTextListener { _, _, _, _ ->
            refreshItems()
        }
    }

    val isSearchable = true
    override fun getCache() = albums
    override fun getItemLayoutId(position: Int) = R.layout.item_facebook_album

    override fun refreshFromNetwork() {
        try {
            // The request runs with the OAuth app's credentials, the previous ones are restored afterwards
            val id = getTextResource(R.string.facebook_oauth_app_id)
            // Saved before any change so reset can put both values back.
            val oldId = FacebookSdk.getApplicationId()
            val oldToken = FacebookSdk.getClientToken()

            // The credentials are swapped only when the ids differ; when they are equal nothing
            // changes, and reset does nothing either.
            if (oldId != id) {
                FacebookSdk.setApplicationId(id)
                FacebookSdk.setClientToken(getTextResource(R.string.facebook_oauth_client_token))
            }

            fun reset() {
                if (oldId != id) {
                    FacebookSdk.setApplicationId(oldId)
                    FacebookSdk.setClientToken(oldToken)
                }
            }

            // The finally calls reset as soon as the request has been built and started, or if
            // either step throws, so the swap is also undone on failure.
            try {
                GraphRequest.newGraphPathRequest(
                    currentAccessToken(),
                    "me/albums"
                ) {
                    // On a handled error the cached albums are left as they were; a sign-in prompt
                    // is posted only when the error carries a recovery message.
                    if (handleGraphError(activity, it)) {
                        if (it.error?.errorRecoveryMessage != null)
                            Event("cmdShowFacebookSignIn").postDelayed(0L)
                    } else {
                        albums.clear()

                        // The tagged photos entry is only offered once every required permission is granted
                        val token = currentAccessToken()
                        if (token != null) {
                            val requiredPermissions = listOf("user_photos").filter { it != "public_profile" }
                            // Every permission in the list must be on the token; the list here
                            // holds only user_photos, so the entry appears exactly when that
                            // permission was granted.
                            if (requiredPermissions.all { token.permissions.contains(it) }) {
                                albums += FacebookAlbum("me", getTextResource(R.string.drawer_tagged_in), "2131231703")
                            }
                        }

                        // Each returned album is mapped from its JSON; an album without
                        // cover_photo maps to null instead of to an album.
                        it.addGraphDataItems(albums) {
                            if (it.has("cover_photo"))
                                FacebookAlbum(it.getString("id"), it.getString("name"), it.getJSONObject("cover_photo").getString("picture"))
                            else
                                null
                        }

                        // A single entry is chosen without any user action: for example, a user
                        // who has only the tagged entry and no album with a cover gets that entry
                        // loaded directly.
                        if (albums.size == 1)
                            Event("cmdLoadFacebookAlbum", albums.first()).postDelayed(0L)
                    }

                    // Runs in both branches, so the list is also redrawn after an error.
                    refreshItems()
                    notifyDataSetChanged()
                }.apply {
                    parameters = Bundle().apply {
                        // Asks for up to 5000 albums in one response.
                        putInt("limit", 5000)
                    }

                    // Requests only the name and cover picture, the fields the mapper reads.
                    parameters.putString("fields", "name,cover_photo{picture}")

                    executeAsync()
                }
            } finally {
                reset()
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it keeps propagating; any other failure is only logged.
            throw e
        } catch (e: Throwable) {
            logException(6, e)
        }
    }

    override fun onItemClick(position: Int, v: View) {
        // Reads from items, the filtered list, so the position matches the row on screen.
        Event("cmdLoadFacebookAlbum", items[position]).postDelayed(0L)
    }

    override fun setItems(items: Collection<FacebookAlbum>?) {
        main(lifecycleScope) {
            (etSearch as TextInputEditText?)?.run {
                // The field shows only when more than one unfiltered item is passed in: two albums
                // show it, while one album or null hides it. The change runs through main on the
                // lifecycle scope.
                visibility = if (items != null && items.size > 1) View.VISIBLE else View.GONE
            }
        }

        // A null or empty trimmed query passes items through unfiltered; otherwise only the names
        // that SuggestionAdapter.matches accepts are kept.
        val q = (etSearch as TextInputEditText?)?.trimmedText

        super.setItems(
            if (q.isNullOrEmpty())
                items
            else
                items?.filter { SuggestionAdapter.matches(it.name, q) }
        )
    }

    fun onEventMainThread(event: Event) {
        // Only cmdLoadFacebookAlbums is acted on; any other command is ignored.
        when (event.command) {
            "cmdLoadFacebookAlbums" ->
                reloadItems()
        }
    }

    override fun createViewHolder(viewType: Int, v: View): RecyclerViewHolder<FacebookAlbum> = AlbumViewHolder(v)

    override val isTrackable = false

    inner class AlbumViewHolder(v: View) : BaseItemHolder(v) {
        private val titleView = v.findViewById<TextView>(R.id.tvTitle)
        private val imageView = v.findViewById<ImageView>(R.id.ivImage)

        override fun bind(position: Int, item: FacebookAlbum) {
            val s = item.name
            titleView.text = s

            // The "me" entry is the tagged-photos row. It loads null with a person icon as
            // placeholder and error, and it is registered under facebookTagged instead of
            // facebookAlbum.
            if (item.id == "me") {
                imagePicker.button.facebookTagged.set(itemView)
                loadImage(null, imageView, modification = { it.placeholderAndError(R.drawable.ic_person_gray_24dp) })
            } else {
                imagePicker.button.facebookAlbum.set(itemView, s)
                loadImage(item.picture, imageView, modification = {})
            }
        }
    }
}
