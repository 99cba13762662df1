package com.dorderio.app.utilities

import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.model.SocialTarget
import com.dorderio.core.activity.ContainerActivity
import org.json.JSONObject

/**
 * A screen that signs the user in to an outside network (Instagram, Facebook, ...) to reach their
 * photos or pages.
 */
interface Authenticator {

    /** The activity the screen runs in (a fragment's own getActivity()). */
    fun getActivity(): FragmentActivity?

    fun setProgressVisibility(visibility: Int)

    /**
     * Starts signing in to [app] on its web page: the OAuth2 screen, which hands the authorisation
     * to the server and posts "cmdOAuth2Authorized". With [forceNew] an existing authorisation is
     * not reused: the network's log-out page comes first, so that another account can be chosen.
     */
    fun authenticate(app: App, forceNew: Boolean) {
        val activity = getActivity() ?: return
        activity.startActivity(
            Screen.OAUTH2.intent
                .setClass(activity, ContainerActivity::class.java)
                .putExtra("text", app.title)
                .putExtra("item", bundleOf("text" to app.name, "argLogOutFlow" to forceNew))
        )
    }

    /** Signs in again to the account of [target] (see authenticate with a list). */
    fun authenticate(target: SocialTarget) = authenticate(listOf(target))

    /**
     * Signs in again to the accounts of [targets]: a sign-in covers one network, so the first
     * target's network is started; a scheduler screen goes through its own sign-in of each network
     * (SocialNetworkAuthenticator.startAuth).
     */
    fun authenticate(targets: List<SocialTarget>) {
        val app = targets.firstOrNull()?.app ?: return
        if (this is SocialNetworkAuthenticator)
            authenticate(app, forceNew = false, follow = false)
        else
            authenticate(app, false)
    }

    /**
     * Signs in to Instagram for the user's own photos (the photo picker's log-in button). With
     * [singleTarget] the answer is the one account signed in to ([onAuthenticated]); otherwise it
     * comes as a list ([onItemsReady]). The choice is kept until "cmdOAuth2Authorized" arrives.
     */
    fun signIn(singleTarget: Boolean) {
        userPreferences.edit().putBoolean("prefsKeyOAuth2SingleTarget", singleTarget).apply()
        authenticate(App.INSTAGRAM, false)
    }

    /** The account [media] was signed in to (a sign-in started with signIn(singleTarget = true)). */
    fun onAuthenticated(media: SocialTarget) = onItemsReady(listOf(media))

    /** The accounts [media] a sign-in gave; nothing by default. */
    fun onItemsReady(media: List<SocialTarget>) {}

    /**
     * "cmdOAuth2Authorized" (posted by the OAuth2 screen with the authorisation code as text and the
     * network as payload) hands the signed-in account on. An Instagram authorisation is stored as
     * the picker's Instagram sign-in ("prefsKeyInstagramUser", read as InstagramAuth.Token).
     */
    fun onEventMainThread(event: Event) {
        if (event.command != "cmdOAuth2Authorized") return
        val app = event.payload as? App ?: return
        val code = event.text ?: return

        if (app == App.INSTAGRAM)
            userPreferences.edit().putString("prefsKeyInstagramUser", JSONObject().put("access_token", code).toString()).apply()

        val target = SocialTarget(app, "", "", accessToken = code)
        if (userPreferences.getBoolean("prefsKeyOAuth2SingleTarget", true))
            onAuthenticated(target)
        else
            onItemsReady(listOf(target))
    }
}

/**
 * Signs in to [app] the way the scheduler's network list does (startAuth); [follow] is passed on
 * to it.
 */
fun SocialNetworkAuthenticator.authenticate(app: App, forceNew: Boolean, follow: Boolean) = app.startAuth(forceNew, follow)
