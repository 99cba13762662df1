/*
 * On each text change, cancels any pending search job and starts a new one in the team's lifecycle
 * scope. Only the latest text therefore reaches the debounced search.
 */
package com.dorderio.app.fragments

import androidx.lifecycle.lifecycleScope

import com.dorderio.core.util.launchOnMain

class SearchTextChangedListener(
    private val holder: Team.AddAndSearchUsersViewHolder,
    private val team: Team
) : (CharSequence, Int, Int, Int) -> Unit {
    override fun invoke(s: CharSequence, p2: Int, p3: Int, p4: Int) {
        holder.searchJob?.cancel()
        holder.searchJob = launchOnMain(team.lifecycleScope) {
            team.searchDebounced(s)
        }
    }
}
