/*
 * Wraps a request modification so the Picasso request it shapes reads only from the local cache
 * and shows its image without a fade.
 */
package com.dorderio.app.fragments.template

import com.dorderio.app.model.TemplateListEntry
import com.dorderio.core.base.recycler.Recycler
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.RequestCreator

class TemplateCacheModification(private val modification: (Recycler<TemplateListEntry>, RequestCreator) -> Unit) : (Recycler<TemplateListEntry>, RequestCreator) -> Unit {
    override fun invoke(recycler: Recycler<TemplateListEntry>, rc: RequestCreator) {
        // The wrapped modification runs first, so the cache-only policy and no-fade are applied
        // after its own settings.
        modification(recycler, rc)

        // Only use the cached image and show it without fading
        rc.networkPolicy(NetworkPolicy.OFFLINE).noFade()
    }
}
