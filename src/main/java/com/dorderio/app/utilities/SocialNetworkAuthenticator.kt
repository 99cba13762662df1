/*
 * Supplies default account-linking steps for social authenticators. startAuth runs only when
 * online and dispatches on the App. Instagram adds a placeholder target. Facebook obtains page
 * permissions, queries the user's pages through the Graph API and turns postable pages into
 * targets. Any other app except Twitter falls through to authenticate. Found targets go through
 * mergeSocialTargets, which upserts them into the saved list in preferences, hides progress and
 * then reports the added and replaced targets to onTargetsUpdated.
 */
package com.dorderio.app.utilities

import android.os.Bundle
import android.view.View
import com.dorderio.app.model.Event
import com.dorderio.app.model.SocialTarget
import com.dorderio.core.base.Prefs
import com.dorderio.core.base.getString
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.getLifecycleScope
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.logDebug
import com.dorderio.core.util.optStringNull
import com.dorderio.core.util.showDialog
import com.dorderio.core.util.showToastRes
import com.dorderio.presentations.R
import com.facebook.CallbackManager
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.google.gson.reflect.TypeToken

interface SocialNetworkAuthenticator : Authenticator {
    /**
     * When this is null, the Facebook branch of startAuth returns without asking for permissions.
     */
    val callbackManager: CallbackManager?

    override fun onEventMainThread(event: Event)

    /**
     * Called after targets have been added to or replaced in the saved social targets.
     *
     * @param added The targets that were newly added to the saved social targets.
     * @param replaced The targets that replaced entries of the saved social targets.
     */
    fun onTargetsUpdated(added: ArrayList<SocialTarget>, replaced: ArrayList<SocialTarget>)

    /**
     * Upserts by app plus socialId while keeping the saved order and appending new keys. For
     * example, saved [FB/1, FB/2] merged with [FB/2', FB/3] stores [FB/1, FB/2', FB/3], with added
     * [FB/3] and replaced [FB/2']. If a key repeats within targets, the first copy is added and
     * later copies replace it and are also listed in replaced.
     */
    fun mergeSocialTargets(targets: List<SocialTarget>) {
        val oldTargets = socialTargets().toMutableList()
        val added = arrayListOf<SocialTarget>()
        val replaced = arrayListOf<SocialTarget>()

        targets.forEach { target ->
            val i = oldTargets.indexOfFirst { it.app == target.app && it.socialId == target.socialId }
            if (i < 0) {
                oldTargets.add(target)
                added.add(target)
            } else {
                oldTargets[i] = target
                replaced.add(target)
            }
        }

        // The whole merged list is written back before progress is hidden and before
        // onTargetsUpdated runs, so the callback runs only after the save.
        Prefs.putObject(userPreferences, "prefsKeySocialTargets", oldTargets, object : TypeToken<List<SocialTarget>>() {})
        setProgressVisibility(View.GONE)

        onTargetsUpdated(added, replaced)
    }

    fun App.startAuth(forceNew: Boolean, follow: Boolean) { getActivity().runIfOnline {
        when (this@startAuth) {
            // Instagram is posted to through reminders
            App.INSTAGRAM -> getActivity()?.getLifecycleScope()?.launchOnMain {
                val currentActivity = getActivity() ?: return@launchOnMain
                if (this@startAuth.isAvailable(currentActivity))
                    mergeSocialTargets(listOf(SocialTarget(this@startAuth, "", "", accessToken = "")))
                else
                    getActivity()?.openAppInStore(App.INSTAGRAM.packageName)
            }
            App.FACEBOOK -> {
                // Both page permissions are required. A null token or any permission not granted
                // leads to a toast and an explanatory dialog, and nothing is merged.
                val readPermissions = setOf("pages_show_list", "pages_manage_posts")
                getActivity()?.performWithFbReadPermissions(callbackManager ?: return@runIfOnline, readPermissions) { accessToken, permissions ->
                    if (accessToken == null || !containsAllPermissions(readPermissions, permissions)) {
                        getActivity()?.showToastRes(R.string.please_accept_all_the_requested_permissions_to_continue)

                        getActivity()?.alertCompat(
                            getString(R.string.s1_does_not_allow_other_apps_to_post_directly_to_your_profile_etc_s1, App.FACEBOOK.displayName),
                            getTextResource(R.string.sorry)
                        ) {
                            positiveButton(android.R.string.ok) { }
                            setProgressVisibility(View.GONE)
                        }.showDialog()

                        return@performWithFbReadPermissions
                    }

                    // Progress stays visible across the asynchronous Graph request. Every outcome
                    // below hides it, either directly, while building the dialog, or through
                    // mergeSocialTargets.
                    setProgressVisibility(View.VISIBLE)

                    // Every page target receives the user token's expiry as epoch milliseconds.
                    val expires = accessToken.expires.time

                    object : GraphRequest.Callback {
                        override fun onCompleted(response: GraphResponse) {
                            logDebug("Facebook scheduler page access: ${response.rawResponse}")

                            // A true result skips parsing and only hides progress.
                            if (!handleGraphError(getActivity(), response)) {
                                val targets = arrayListOf<SocialTarget?>()

                                // Each page maps to either a target or null, so targets holds one
                                // slot per returned page.
                                response.jsonObject?.optJSONArray("data")?.mapTo(targets) { page ->
                                    val pageId = page.getString("id")

                                    // Each page carries its id, name, access_token, tasks and picture.data.url;
                                    // only pages with the CREATE_CONTENT task can be posted to
                                    page.optJSONArray("tasks")?.let { jsonArray ->
                                        mutableListOf<String>().apply {
                                            for (i in 0 until jsonArray.length())
                                                add(jsonArray.getString(i))
                                        }
                                    }?.takeIf { it.isNotEmpty() && "CREATE_CONTENT" in it }?.let {
                                        // The name falls back to the page id. The picture URL is
                                        // null when any level of picture.data.url is absent.
                                        val name = page.optString("name", pageId)
                                        val picture = page.optJSONObject("picture")?.optJSONObject("data")?.let { data ->
                                            optStringNull("url", null, data)
                                        }
                                        // Unlike the name, a missing access_token makes getString
                                        // throw a JSONException.
                                        val token = page.getString("access_token")

                                        SocialTarget(App.FACEBOOK, pageId, name, picture, token, expires = expires, isPageToken = true)
                                    }
                                }

                                // For example, three pages where only the second has
                                // CREATE_CONTENT give [null, target, null], and the single target
                                // is merged. When every slot is null, the same dialog as for
                                // refused permissions is shown.
                                if (targets.any { it != null })
                                    mergeSocialTargets(targets.filterNotNull())
                                else {
                                    getActivity()?.alertCompat(
                                        getString(R.string.s1_does_not_allow_other_apps_to_post_directly_to_your_profile_etc_s1, App.FACEBOOK.displayName),
                                        getTextResource(R.string.sorry)
                                    ) {
                                        positiveButton(android.R.string.ok) { }
                                        setProgressVisibility(View.GONE)
                                    }.showDialog()
                                }
                            } else
                                setProgressVisibility(View.GONE)
                        }
                    }.let { callback ->
                        GraphRequest.newGraphPathRequest(accessToken, "me/accounts", callback).apply {
                            parameters = Bundle().apply {
                                // Asks for up to 5000 pages in a single call, with only the fields
                                // the callback reads.
                                putInt("limit", 5000)
                                putString("fields", "access_token,tasks,name,picture.type(normal)")
                            }
                            executeAsync()
                        }
                    }
                }
            }
            App.TWITTER -> {
                // Nothing to set up for Twitter here
            }
            else -> authenticate(this@startAuth, forceNew)
        }
    } }

}
