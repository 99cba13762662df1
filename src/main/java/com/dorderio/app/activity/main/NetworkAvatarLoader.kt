/*
 * Configures a Picasso request for a social target's avatar. The image is fitted to its view and
 * center-cropped, then passed through a transformation keyed by the target's string form. A
 * circular placeholder shows while loading and on error.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.SocialTarget
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.KeyedTransformation
import com.dorderio.core.util.placeholderAndError
import com.dorderio.presentations.R
import com.squareup.picasso.RequestCreator

class NetworkAvatarLoader(private val item: SocialTarget) : (Recycler<*>, RequestCreator) -> Unit {

    override fun invoke(recycler: Recycler<*>, requestCreator: RequestCreator) {
        requestCreator.also {
            it.fit()
            it.centerCrop()
            it.transform(KeyedTransformation("network_$item"))
        }.placeholderAndError(R.drawable.avatar_placeholder_circle)
    }
}
