/*
 * Callback taking a Picasso RequestCreator and handing it to modification, with the PageOrder
 * fragment as the Recycler. The fragment is held only weakly.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.Page
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.Logger2
import com.squareup.picasso.RequestCreator
import java.lang.ref.WeakReference

internal class PageOrderOnPageSelect(
    private val fragmentRef: WeakReference<PageOrder>,
    private val modification: Function2<Recycler<Page>, RequestCreator, Unit>
) : Function2<RequestCreator, Boolean, Unit> {
    override fun invoke(s: RequestCreator, fromMemory: Boolean) {
        // Skips the call when the fragment has been collected or Logger2.isAlive returns false;
        // fromMemory is not used.
        fragmentRef.get()?.let { f ->
            if (Logger2.isAlive(f))
                modification(f, s)
        }
    }
}
