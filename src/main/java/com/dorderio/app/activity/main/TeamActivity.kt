/*
 * Hosts the team screen and uses a layout with a skip control while in the company flow. On a
 * fresh creation, a project id passed in the intent goes to the team fragment as its argument;
 * otherwise the default team screen is shown. The first visit is recorded by sending the
 * seen-pages set. Later project update events for the same project rewrite the intent's project
 * extra.
 */
package com.dorderio.app.activity.main

import android.os.Bundle

import com.dorderio.app.Screen
import com.dorderio.app.activity.SkippableContainerActivity
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.project
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.core.base.setWindowInsetPaddingSimple
import com.dorderio.core.base.sharedPreferences
import com.dorderio.core.base.stringSet
import com.dorderio.presentations.R

import org.json.JSONArray
import org.json.JSONObject

import com.dorderio.core.util.withArgs

class TeamActivity : SkippableContainerActivity() {
    override val layoutRes get() = if (isInCompanyFlow) R.layout.activity_container_with_skip else R.layout.activity_container_toolbar

    override fun onCreateFromBundle(savedInstanceState: Bundle?) {
        super.onCreateFromBundle(savedInstanceState)

        appBarLayout?.setWindowInsetPaddingSimple(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This is skipped when state is restored, so screen setup and the seen-page update run
        // only on a fresh creation.
        if (savedInstanceState == null) {
            if (intent.hasExtra("argProject")) {
                val f = Screen.TEAM.create()
                val project = intent.getStringExtra("argProject")
                f.withArgs("argProject" to project)
                showFragment(f)
            } else
                showScreen(Screen.TEAM)

            with(sharedPreferences(null)) {
                val pageKey = "manage_users"
                val seen = stringSet("seen_pages").toMutableSet()

                // add returns false if "manage_users" is already in the set, so user details are
                // updated only on the first visit. The update sends the whole set, including the
                // new key.
                if (seen.add(pageKey)) {
                    updateUserDetails(emptyArray(), joParams = JSONObject().put("seen_pages", JSONArray().apply { seen.forEach { put(it) } }))
                }
            }
        }

        setTitle(R.string.team_up)
    }

    override fun onEventMainThread(event: Event) {
        if (event.command == "cmdUpdateProject") {
            val project = intent.project

            // Only an update for the intent's own project replaces the extra with that project's
            // cache key.
            if (event.project == project)
                event.project?.let { intent?.putExtra("argProject", it.getCacheKey()) }
        }
    }
}
