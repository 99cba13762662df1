/*
 * Applies the result of moving a project from one cached list to another. On HTTP 200 it removes
 * the project from the old key's list, inserts it into the new key's list by updatedAt, re-caches
 * that list, updates the screen according to which key is shown and posts a project-update event.
 * Any other code shows a network error. The spinner is hidden in each branch except the one that
 * reloads the new list from cache.
 */
package com.dorderio.app.fragments

import android.view.View
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.model.ProjectItem
import com.dorderio.app.model.cacheProjects
import com.dorderio.app.model.removeProjectFromList
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.showNetworkError
import com.dorderio.core.util.showFragmentToastRes
import com.dorderio.presentations.R

internal fun UserProjects.handleDropResponse(
    response: ApiResponse<*>,
    dataKeyOld: String,
    item: ProjectItem,
    dataKeyNew: String
) = when {
    response.code == 200 -> {
        // The item must be a Project, because the cast throws a ClassCastException for any other
        // ProjectItem.
        Cache.projectLists[dataKeyOld]?.removeProjectFromList(dataKeyOld, item as Project)
        (Cache.projectLists[dataKeyNew] as MutableList<ProjectItem>?)?.let { list ->
            // Insert into the updated at position
            (list.indexOfFirst { (it as Project).updatedAt > (item as Project).updatedAt }.takeIf { it > -1 }?.let {
                list.add(it, item)
            } ?: list.add(item)).also {
                cacheProjects(dataKeyNew, list as MutableList<Project>)
            }
        }

        showFragmentToastRes(R.string.finished)
        // If the old key is on screen, the row is dropped directly. If the new key is on screen,
        // the list is rebuilt from the cache that was just updated. Otherwise only the spinner is
        // hidden.
        if (dataKeyOld == currentDataKey) {
            remove(item)
            setMainProgressVisibility(View.GONE)
        }
        else if (dataKeyNew == currentDataKey) {
            refreshItemsFromCache()
            onItemsReloaded()
        }
        else {
            setMainProgressVisibility(View.GONE)
        }
        Event("cmdUpdateProjects", hashCode()).postDelayed(0L)
    }
    else -> {
        showNetworkError()
        setMainProgressVisibility(View.GONE)
    }
}
