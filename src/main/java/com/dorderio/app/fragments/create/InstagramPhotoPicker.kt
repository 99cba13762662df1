/*
 * Lists the signed-in user's recent Instagram media for picking and pages through it by the API's
 * next URL. fetchItems reads the stored token from preferences, requests either the first page or
 * the saved next URL, and turns the data array into Media. Items already selected are left out,
 * and the result either replaces the list or is appended to it. Without a token, or when the API
 * rejects it, the login button is shown, which also changes the empty-state text. Signing in goes
 * through Authenticator to onAuthenticated and onItemsReady, which fetch again from the first
 * page.
 */
package com.dorderio.app.fragments.create

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.app.model.SocialTarget
import com.dorderio.app.model.recyclerViewState
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.Authenticator
import com.dorderio.app.fragments.create.InstagramAuth
import com.dorderio.app.utilities.mapJsonArrayTo as addAllFromJson
import com.dorderio.app.utilities.getUserPreferences
import com.dorderio.app.utilities.showInvalidResponse
import com.dorderio.app.utilities.showSignInError
import com.dorderio.app.utilities.test.imagePicker
import com.dorderio.core.base.getString
import com.dorderio.core.util.debug
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.util.isFragmentActive
import com.dorderio.core.util.logException
import com.dorderio.core.util.optStringNull
import com.dorderio.core.util.warn
import com.dorderio.core.view.Button
import com.dorderio.presentations.R
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException
import org.json.JSONObject

class InstagramPhotoPicker : MediaPicker(), Authenticator {

  override val screen = Screen.INSTAGRAM_PHOTO_PICKER

  override fun getLayoutRes() = R.layout.fragment_instagram_photo_picker

  override fun fetchItems(refresh: Boolean) {
    // Returns without onRefreshFinished when the fragment is inactive.
    if (!isFragmentActive) return

    val instagramUser = try {
      val authTokenJson = getUserPreferences().getString("prefsKeyInstagramUser", null)

      // A missing or "{}" value means signed out, and a token that fails to parse is logged and
      // treated the same way. CancellationException is rethrown so coroutine cancellation still
      // goes through.
      if (authTokenJson == null || authTokenJson == "{}")
        null
      else
        authTokenJson.fromJsonOrNull(object : TypeToken<InstagramAuth.Token>() {}, "")
    } catch (e: Throwable) {
      if (e is CancellationException) throw e
      logException(6, e)

      null
    }

    // A refresh starts over from the first page; otherwise the saved next URL is used, which is a
    // full URL and so needs no apiBase.
    val urlPaging = if (refresh) null else recyclerViewState.nextUrl

    if (instagramUser?.accessToken != null) {
      FirestarterK<JSONObject>(
        lifecycleScope,
        urlPaging ?: "users/self/media/recent/?count=30&access_token=${instagramUser.accessToken}",
        apiBase = if (urlPaging == null) "https://api.instagram.com/v1/" else "",
        external = true,
        get = true
      ) { response ->
        val data = response.body?.optJSONArray("data")
        // The callback may arrive after the fragment is gone. In that case only onRefreshFinished
        // runs.
        if (isFragmentActive) {
          val errorType = response.body?.optJSONObject("meta")?.optString("error_type")
          // An expired-token error is checked before the status code, and both clear the list and
          // show the login button. A response without data is reported invalid, and an empty data
          // array ends paging.
          when {
            errorType == "OAuthAccessTokenException" -> {
              debug("Instagram token expired: ${response.body}")
              addAllItems(emptyList())
              view?.findViewById<Button>(ViewIds.bLogin)?.visibility = View.VISIBLE
            }
            response.code >= 300 -> {
              warn("Instagram photos error: ${response.body}")
              addAllItems(emptyList())
              view?.findViewById<Button>(ViewIds.bLogin)?.visibility = View.VISIBLE
              activity.showSignInError()
            }
            data == null -> showInvalidResponse()
            data.length() > 0 -> {
              val media = ArrayList<Media>()
              addAllFromJson(data, media, Media.Companion::photoFromInstagramMedia)
              // Drops media equal to items already in the selection.
              media.removeAll { selection.contains(it) }
              if (refresh) {
                addAllItems(media)
              } else
                addItems(media)

              // Paging continues only while the response carries a next_url.
              recyclerViewState.nextUrl = response.body?.optJSONObject("pagination")?.optStringNull("next_url", null)
              recyclerViewState.hasMore = recyclerViewState.nextUrl != null
            }
            else -> {
              recyclerViewState.nextUrl = null
              recyclerViewState.hasMore = false
            }
          }
        }

        // Always runs at the end of the callback, even when the fragment is no longer active.
        onRefreshFinished()
      }
    } else {
      onRefreshFinished()
      view?.findViewById<Button>(ViewIds.bLogin)?.visibility = View.VISIBLE
    }
  }

  override fun onEventMainThread(event: Event) {
    // Both supertypes define the handler, so each is called explicitly, MediaPicker first.
    super<MediaPicker>.onEventMainThread(event)
    super<Authenticator>.onEventMainThread(event)
  }

  /**
   * Non-empty only while the login button is visible.
   */
  val emptyStateMessage
    get() =
      if (view?.findViewById<Button>(ViewIds.bLogin)?.visibility == View.VISIBLE)
        getString(R.string.sign_in_to_s_to_use_your_photos, App.INSTAGRAM.displayName())
      else
        ""

  /**
   * 0 while the login button is visible, the base value otherwise.
   */
  override val emptyTextRes: Int
    get() =
      if (view?.findViewById<Button>(ViewIds.bLogin)?.visibility == View.VISIBLE)
        0
      else
        super.emptyTextRes

  override fun onScreenCreated(savedInstanceState: Bundle?) {
    super.onScreenCreated(savedInstanceState)

    // Registers the list and the login button with the imagePicker test handles.
    imagePicker.imageList.instagram.set(recyclerView)
    imagePicker.button.signInToInstagram.set(requireView().findViewById<Button>(ViewIds.bLogin))

    requireView().findViewById<Button>(ViewIds.bLogin).setOnClickListener {
      signIn(singleTarget = true)
    }
  }

  override fun onAuthenticated(media: SocialTarget) {
    onItemsReady(listOf(media))
  }

  /**
   * The media argument is not used; any authenticated target hides the login button and reloads
   * from the first page.
   */
  override fun onItemsReady(media: List<SocialTarget>) {
    view?.findViewById<Button>(ViewIds.bLogin)?.visibility = View.GONE
    setMainProgressVisibility(View.GONE)
    setRefreshing(true)
    fetchItems(true)
  }
}
