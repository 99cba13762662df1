/*
 * Base for pickers that list media stored on the device: a subclass supplies queryItems and the
 * empty and permission messages, and this class runs the query, caches its result and filters it
 * by a search string. fetchItems calls queryItems on the IO dispatcher and keeps the list in
 * deviceMedia. A non-null result is shown through refreshFromCache, fed by getCache and
 * getCachedMedia. A null result leads to onRefresh, which requests storage access under code 5002
 * and fetches again once it is granted, while a denial sets permissionDenied. The search string
 * comes from saved state or per-screen preferences and changes on cmdNewSearchString events.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.fragments.create.MediaPicker
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.app.utilities.getUserPreferences
import com.dorderio.core.base.getStringValue
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.putStringValue
import com.dorderio.core.util.AsyncContext
import com.dorderio.core.util.anyDenied
import com.dorderio.core.util.ensurePermissions
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.isDenied
import com.dorderio.core.util.launchOnDispatcher
import com.dorderio.core.util.uiThread
import com.dorderio.core.view.SuggestionAdapter
import com.dorderio.presentations.R

abstract class DeviceMediaPicker : MediaPicker() {

    abstract val emptyMessageRes: Int

    abstract val permissionMessageRes: Int

    abstract val storagePermission: String

    /**
     * A search with no hits shows no_results even while storage access is denied, since that check
     * comes first.
     */
    override val emptyTextRes get() =
        if (searchString.isNotEmpty())
            R.string.no_results
        else if (isDenied(storagePermission))
            /**
             * Zero while storage access is denied, so the permission text from emptyMessage is shown
             * instead.
             */
            0
        else
            emptyMessageRes

    override val emptyMessage get() =
        if (isDenied(storagePermission))
            /**
             * The permission message is formatted with the app's full name.
             */
            com.dorderio.core.base.getString(permissionMessageRes, getTextResource(R.string.app_name_full))
        else
            super.emptyMessage

    /**
     * Last query result; null until a query returns a list, and while null getCachedMedia falls
     * back to the parent's cache.
     */
    private var deviceMedia: List<Media>? = null
    /**
     * Set by a denied permission request; this class never clears it and does not save it with the
     * instance state.
     */
    private var permissionDenied = false

    abstract fun queryItems(activity: FragmentActivity): List<Media>?

    override fun fetchItems(refresh: Boolean) {
        launchOnDispatcher(lifecycleScope, ioDispatcher) {
            val ref: AsyncContext<DeviceMediaPicker> = this
            val picker = ref.weakRef.get()
            if (picker != null)
                // The activity is read through the weak reference; if it is gone, deviceMedia
                // becomes null.
                picker.deviceMedia = ref.weakRef.get()?.activity?.let { queryItems(it) }

            // A null result (no access to the device's media yet) leaves the list untouched and
            // asks for that access (onRefresh), which fetches again once it is granted.
            if (ref.weakRef.get()?.deviceMedia != null)
                ref.uiThread { refreshFromCache(); onRefreshFinished() }
            else
                ref.uiThread { onRefresh() }
        }
    }

    override fun getCachedMedia(): List<Media> = deviceMedia?.let { items ->
        if (searchString.isNotEmpty())
            // The filter runs on every call, so a changed search needs only refreshFromCache, not
            // a new query.
            items.filter { SuggestionAdapter.matches(it.fileUrl.orEmpty(), searchString, false) }
        else
            items
    } ?: super.getCachedMedia()

    /** The list shows the device's media (refreshFromCache after a query or a new search). */
    override fun getCache(): List<Media>? = getCachedMedia()

    /**
     * The whole list comes from one query, so there are no further pages to load.
     */
    override fun isPaginationAllowed() = false

    override fun onRefresh() {
        if (permissionDenied)
            onRefreshFinished()
        else if (ensurePermissions(storagePermission, requestCode = 5002))
            fetchItems(false)
    }

    // Region - Search

    internal var searchString = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state wins over the stored last search; the preference key is per screen, so
        // screen must already be set here.
        searchString = savedInstanceState?.getString("text") ?: getUserPreferences().getStringValue("prefsKeyLastSearchFor_" + screen!!.name)
    }

    override fun onEventMainThread(event: Event) {
        super.onEventMainThread(event)
        if (event.command == "cmdNewSearchString" && event.value != 0) {
            if (userVisible) {
                // The search is applied when the text changed, or while a refresh is running even
                // if the text is the same.
                if (swipeRefreshLayout?.isRefreshing == true || searchString != event.text) {
                    searchString = event.text!!
                    getUserPreferences().putStringValue("prefsKeyLastSearchFor_" + screen!!.name, searchString)

                    // With media already loaded, a new search only re-filters the cached list;
                    // otherwise the device is queried again.
                    if (deviceMedia != null) {
                        refreshFromCache()
                    } else {
                        refresh()
                    }
                }
            }
        }
    }

    override fun onUserVisibilityChanged(visible: Boolean) {
        super.onUserVisibilityChanged(visible)

        if (visible)
            // Re-announces this screen's stored search string each time the picker becomes
            // visible.
            Event("cmdNewSearchString", searchString, payload = screen).postDelayed(0)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("text", searchString)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            5002 -> when {
                grantResults.anyDenied -> {
                    permissionDenied = true
                    onRefreshFinished()
                }
                // An empty result array, as from an interrupted request, changes nothing.
                grantResults.isNotEmpty() -> {
                    fetchItems(false)
                }
            }
        }
    }
}
