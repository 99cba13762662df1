/*
 * Lists the photos of one Facebook album for the media picker after the user grants the
 * public_profile and user_photos read permissions. While no album is chosen, a child album picker
 * fills the container. When it sends cmdLoadFacebookAlbum, the container hides and photos are
 * fetched page by page through the Graph API, with the next-page request cached in the recycler
 * state. Each photo JSON becomes a Media whose platformPhotoSizes holds a map of named sizes
 * picked from the Graph "images" array. Back presses return from the photo list to the album
 * picker, and the chosen album survives recreation through the saved state bundle.
 */
package com.dorderio.app.fragments.create

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentContainerView
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.model.FacebookAlbum
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.model.getRecyclerState
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.addGraphDataItems
import com.dorderio.app.utilities.containsAllPermissions
import com.dorderio.app.utilities.currentAccessToken
import com.dorderio.app.utilities.forwardActivityResult
import com.dorderio.app.utilities.handleGraphError
import com.dorderio.app.utilities.performWithFbReadPermissions
import com.dorderio.app.utilities.test.imagePicker
import com.dorderio.app.utilities.unregisterFbCallback
import com.dorderio.core.base.formatTextResource
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.getExtra
import com.dorderio.core.util.logError
import com.dorderio.core.util.logException
import com.dorderio.core.util.showFragmentToastRes
import com.dorderio.core.util.toJson
import com.dorderio.core.view.Button
import com.dorderio.presentations.R
import com.facebook.CallbackManager
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.google.gson.reflect.TypeToken
import org.json.JSONObject
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CancellationException

class FacebookPhotoPicker : MediaPicker() {
    /**
     * Concrete type token so getExtra can turn the saved album JSON back into a FacebookAlbum in
     * onScreenCreated.
     */
    class FacebookAlbumTypeToken : TypeToken<FacebookAlbum>()

    override val screen = Screen.FACEBOOK_PHOTO_PICKER

    /**
     * Receives login results: onActivityResult forwards activity results to it, and onDestroy
     * unregisters its callback.
     */
    val callbackManager = CallbackManager.Factory.create()

    /**
     * Null means the fragment about to be used is the album picker.
     */
    var selectedAlbum: FacebookAlbum? = null

    /** Signed in to Facebook with the permissions this picker asks for (see authenticate). */
    private val isAuthorized: Boolean
        get() = currentAccessToken()?.let { containsAllPermissions(setOf("public_profile", "user_photos"), it.permissions.filterNotNull()) } == true

    /**
     * Resets to the signed-out view by forgetting the album, showing the login button, hiding the
     * album picker and emptying the list. It also runs when a Graph error carries a recovery
     * message.
     */
    fun showLogin() {
        selectedAlbum = null
        view?.findViewById<Button>(R.id.bLogin)?.visibility = View.VISIBLE
        view?.findViewById<FragmentContainerView>(R.id.albumPickerContainer)?.visibility = View.GONE
        clearItems()
    }

    override fun getLayoutRes() = R.layout.fragment_facebook_photo_picker
    /**
     * Pagination is allowed only once an album is chosen, since without an id fetchItems just
     * hides progress.
     */
    override val canPaginate: Boolean
        get() = selectedAlbum != null && super.canPaginate

    /**
     * With reload true this starts from the first page. Otherwise it reuses the cached next-page
     * request. Without an album id or without both permissions, no request is made.
     */
    override fun fetchItems(reload: Boolean) {
        val id = selectedAlbum?.id
        if (id != null && isAuthorized) {
            try {
                val fbAppId = getTextResource(R.string.facebook_oauth_app_id)
                val currentAppId = FacebookSdk.getApplicationId()
                val currentClientToken = FacebookSdk.getClientToken()

                // Use the Facebook OAuth app for this request and restore the previous one afterwards
                if (currentAppId != fbAppId) {
                    FacebookSdk.setApplicationId(fbAppId)
                    FacebookSdk.setClientToken(getTextResource(R.string.facebook_oauth_client_token))
                }

                try {
                    ((if (!reload) getRecyclerState(this).cachedRequest as? GraphRequest else null) ?: GraphRequest.newGraphPathRequest(
                        currentAccessToken(), "$id/photos", null
                    )).apply {
                        // Setting the callback here replaces any callback a reused request
                        // carried. handleGraphError returning true means the response was an error
                        // and the else branch runs.
                        callback = GraphRequest.Callback { response ->
                            if (!handleGraphError(activity, response)) {
                                val newItems = ArrayList<Media>()
                                // The lambda builds one Media from each photo JSON passed in by
                                // addGraphDataItems, which collects them into newItems.
                                response.addGraphDataItems(newItems) { json ->
                                    json.getJSONArray("images").let { images ->
                                        val sizes = JSONObject()
                                        // "big" is always the first entry of images.
                                        sizes.put("big", JSONObject().apply {
                                            val item = images.getJSONObject(0)
                                            put("url", item.getString("source"))
                                            put("width", item.getString("width"))
                                            put("height", item.getString("height"))
                                        })
                                        // "tab" prefers the third entry, then the second, then the
                                        // first. For example, with only two images it takes
                                        // images[1].
                                        sizes.put("tab", (images.optJSONObject(2) ?: images.optJSONObject(1) ?: images.getJSONObject(0)).let { item ->
                                            JSONObject().apply {
                                                put("url", item.getString("source"))
                                                put("width", item.getString("width"))
                                                put("height", item.getString("height"))
                                            }
                                        })
                                        // optInt parses the width and height strings stored above.
                                        // If both are at most 1250, "web" is images[0]. Otherwise
                                        // it is images[1], so 2048x1536 uses the second entry.
                                        if (sizes.getJSONObject("big").optInt("width") <= 1250 && sizes.getJSONObject("big").optInt("height") <= 1250) {
                                            sizes.put("web", JSONObject().apply {
                                                val item = images.getJSONObject(0)
                                                put("url", item.getString("source"))
                                                put("width", item.getString("width"))
                                                put("height", item.getString("height"))
                                            })
                                        } else {
                                            sizes.put("web", JSONObject().apply {
                                                val item = images.getJSONObject(1)
                                                put("url", item.getString("source"))
                                                put("width", item.getString("width"))
                                                put("height", item.getString("height"))
                                            })
                                        }
                                        // A tab under 400 in both dimensions is replaced by a copy
                                        // of "web". For example, a 320x240 tab takes the web image
                                        // instead.
                                        if (sizes.getJSONObject("tab").optInt("width") < 400 && sizes.getJSONObject("tab").optInt("height") < 400)
                                            sizes.put("tab", JSONObject().apply {
                                                put("url", sizes.getJSONObject("web").getString("url"))
                                                put("width", sizes.getJSONObject("web").getString("width"))
                                                put("height", sizes.getJSONObject("web").getString("height"))
                                            })
                                        // "mobile" exists only when there is a fourth image.
                                        images.optJSONObject(3)?.let { item ->
                                            sizes.put("mobile", JSONObject().apply {
                                                put("url", item.getString("source"))
                                                put("width", item.getString("width"))
                                                put("height", item.getString("height"))
                                            })
                                        }
                                        (images.getJSONObject(images.length() - 1)).let { item ->
                                            sizes.put("small", JSONObject().apply {
                                                put("url", item.getString("source"))
                                                put("width", item.getString("width"))
                                                put("height", item.getString("height"))
                                            })
                                        }

                                        // The pattern's Z expects an offset such as +0000. A
                                        // ParseException is logged, and a failed or null parse
                                        // falls back to the current time.
                                        val dateCreated = json.getString("created_time").let { dateString ->
                                            try {
                                                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(dateString)?.time
                                            } catch (e: ParseException) {
                                                logError(e)
                                                null
                                            } ?: System.currentTimeMillis()
                                        }

                                        // The list shows the tab url, while size records the big
                                        // image's dimensions.
                                        Media(Media.typeFacebook).apply {
                                            thumbUrl = sizes.getJSONObject("small").getString("url")
                                            url = sizes.getJSONObject("tab").getString("url")
                                            size = Size(sizes.getJSONObject("big").getInt("width"), sizes.getJSONObject("big").getInt("height"))
                                            mediaId = json.getString("id")
                                            description = if (json.has("name")) json.getString("name") else null
                                            epochDate = dateCreated
                                            platformPhotoSizes = sizes.toString()
                                            progress = 1f
                                        }
                                    }
                                }
                                // Skip photos that are already listed
                                newItems.removeAll { items.contains(it) }

                                with (getRecyclerState(this@FacebookPhotoPicker)) {
                                    // A null next-page request means this was the last page, so
                                    // setHasMore turns false and canPaginate stops further
                                    // fetches.
                                    cachedRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT)
                                    setHasMore(cachedRequest != null)
                                }

                                // A reload hands the page to addAllItems, and a next page goes to
                                // addItems.
                                if (reload) addAllItems(newItems) else addItems(newItems)

                                hideProgress()
                                checkForNewPage(true)
                            } else {
                                hideProgress()
                                // Only errors offering a recovery message, such as an expired
                                // login, send the user back to the login button. Other errors just
                                // stop the spinner.
                                if (response.error?.errorRecoveryMessage != null)
                                    showLogin()
                            }
                        }

                        // Limits the response to the three fields the callback reads. "name" may
                        // be absent, which is why has("name") is checked.
                        parameters.putString("fields", "images,created_time,name")
                    }.executeAsync()
                } finally {
                    // This runs as soon as executeAsync returns and puts back the app id and
                    // client token that were swapped in above.
                    if (currentAppId != fbAppId) {
                        FacebookSdk.setApplicationId(currentAppId)
                        FacebookSdk.setClientToken(currentClientToken)
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                logException(6, e)
            }
        } else {
            hideProgress()
        }
    }

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        super.onScreenCreated(savedInstanceState)

        // Registers the list and login button with the imagePicker test hooks.
        imagePicker.imageList.facebook.set(recyclerView)
        imagePicker.button.signInToFacebook.set(view?.findViewById<Button>(R.id.bLogin))

        // On recreation the saved album is restored, and the album picker stays hidden if one was
        // chosen. On first creation the album picker is added as a child screen.
        if (savedInstanceState != null) {
            selectedAlbum = savedInstanceState.getExtra("item", FacebookAlbumTypeToken())
            if (selectedAlbum != null)
                view?.findViewById<FragmentContainerView>(R.id.albumPickerContainer)?.visibility = View.GONE
        } else {
            replaceChildScreen(Screen.FACEBOOK_ALBUM_PICKER.create(), R.id.albumPickerContainer, null, false, true)
        }

        view?.findViewById<Button>(R.id.bLogin)?.setOnClickListener { authenticate(false) }
        // The label reuses a long Google sign-in string with "Google" replaced by the Facebook
        // display name.
        view?.findViewById<Button>(R.id.bLogin)?.text = getTextResource(com.stripe.android.R.string.common_signin_button_text_long).replace("Google", App.FACEBOOK.displayName())

        // Only on first creation: an existing token triggers a silent permission check, and
        // otherwise the login button is shown.
        if (savedInstanceState == null) {
            if (currentAccessToken() != null) {
                authenticate(true)
            } else {
                showLogin()
            }
        }
    }

    /**
     * Requests the read permissions through callbackManager. On success the login button hides,
     * and either the chosen album's photos are refreshed or the album picker is told to load
     * albums. On refusal the login view returns, with a toast only for a user-initiated attempt.
     */
    private fun authenticate(fromOnCreate: Boolean) {
        val permissions = setOf("public_profile", "user_photos")
        performWithFbReadPermissions(callbackManager, permissions) { _, permissionsGranted ->
            if (containsAllPermissions(permissions, permissionsGranted)) {
                view?.findViewById<Button>(R.id.bLogin)?.visibility = View.GONE
                // The album picker is shown only when no album is chosen yet.
                view?.findViewById<FragmentContainerView>(R.id.albumPickerContainer)?.visibility = if (selectedAlbum == null) View.VISIBLE else View.GONE

                if (selectedAlbum != null)
                    refreshFromNetwork()
                else // Ask the album picker to load the albums
                    Event("cmdLoadFacebookAlbums").send(0L)
            } else {
                showLogin()
                if (!fromOnCreate)
                    showFragmentToastRes(R.string.please_accept_all_the_requested_permissions_to_continue)
            }
        }
    }

    /**
     * Back navigation is blocked while the album picker is visible.
     */
    override fun canNavigateBack(): Boolean =
        super.canNavigateBack() && view?.findViewById<FragmentContainerView>(R.id.albumPickerContainer)?.isVisible != true

    /**
     * Appends the album id to the base title, or nothing when no album is chosen.
     */
    override fun screenTitle() = super.screenTitle() + (selectedAlbum?.id ?: "")

    override val emptyTextRes: Int get() {
        // While the login button is visible, 0 suppresses the empty-list text.
        return if (view?.findViewById<Button>(R.id.bLogin)?.isVisible == true) 0 else super.emptyTextRes
    }

    /**
     * Gives the formatted sign-in prompt only while the login button is visible, and an empty
     * string otherwise.
     */
    fun getSignInMessage() =
        if (view?.findViewById<Button>(R.id.bLogin)?.isVisible == true) formatTextResource(R.string.sign_in_to_s_to_use_your_photos, App.FACEBOOK.displayName()) else ""

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarding lets the Facebook login result reach the callback given to
        // performWithFbReadPermissions.
        callbackManager.forwardActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        callbackManager.unregisterFbCallback()
        super.onDestroy()
    }

    override fun onEventMainThread(event: Event) {
        super.onEventMainThread(event)
        when (event.command) {
            "cmdShowFacebookSignIn" -> {
                showLogin()
            }
            "cmdPickerOnActivityResult" -> {
                // The event carries the request code in value, the result code in payload and the
                // Intent in secondaryPayload. A non-Int payload throws.
                onActivityResult(event.value, event.payload as Int, event.secondaryPayload as? Intent)
            }
            "cmdLoadFacebookAlbum" -> {
                // The payload must be a FacebookAlbum or the cast throws. The previous list is
                // left to refreshFromNetwork.
                selectedAlbum = event.payload as FacebookAlbum
                view?.findViewById<FragmentContainerView>(R.id.albumPickerContainer)?.visibility = View.GONE
                refreshFromNetwork()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored as JSON under "item", matching the getExtra call in onScreenCreated. When no
        // album is chosen, nothing is saved.
        selectedAlbum?.let { outState.putString("item", it.toJson()) }
    }

    /**
     * The base class handles back first. Then, if signed in and showing photos with neither the
     * login button nor the album picker visible, it returns to the album picker and clears the
     * album and items. Otherwise it returns false so navigation continues.
     */
    override fun handleBackPress(): Boolean {
        return if (super.handleBackPress()) {
            true
        } else if (isAuthorized && view?.findViewById<Button>(R.id.bLogin)?.isVisible != true && view?.findViewById<FragmentContainerView>(R.id.albumPickerContainer)?.isVisible != true) {
            view?.findViewById<FragmentContainerView>(R.id.albumPickerContainer)?.visibility = View.VISIBLE
            selectedAlbum = null
            clearItems()
            true
        } else {
            false
        }
    }
}
