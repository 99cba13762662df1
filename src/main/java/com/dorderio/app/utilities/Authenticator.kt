package com.dorderio.app.utilities

import androidx.fragment.app.FragmentActivity
import com.dorderio.app.model.Event

/**
 * A screen that signs the user in to an outside network (Instagram, Facebook, ...) to reach their
 * photos or pages.
 */
interface Authenticator {

    /** The activity the screen runs in (a fragment's own getActivity()). */
    fun getActivity(): FragmentActivity?

    fun setProgressVisibility(visibility: Int)

    /** Starts signing in to [app]; with [forceNew] an existing authorisation is not reused. */
    fun authenticate(app: App, forceNew: Boolean)

    fun onEventMainThread(event: Event)
}
