package com.dorderio.app.fragments.editor

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.app.activity.MlsResultListTypeToken
import com.dorderio.app.fragments.create.MediaPicker
import com.dorderio.app.model.Media
import com.dorderio.app.model.getRecyclerState
import com.dorderio.app.utilities.test.imagePicker
import com.dorderio.core.base.getFragmentSurfaceColor
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.presentations.R

/**
 * The images of the current MLS result, handed in as the "argMlsImages" JSON list; each shows its
 * thumbnail and picks its full size image.
 */
class MlsPhotoPicker : MediaPicker() {

    override val screen = Screen.MLS_PHOTO_PICKER

    override fun fetchItems(refresh: Boolean) {
        val images = arguments?.getString("argMlsImages")?.fromJsonOrNull(MlsResultListTypeToken()).orEmpty()

        val list = ArrayList<Media>()
        images.filter { !it.thumbnail.isNullOrBlank() || !it.full.isNullOrBlank() }.forEach { image ->
            val media = Media(Media.typeOnlineUrl).apply {
                // An image without a thumbnail shows its full size image instead, and the other way
                // round.
                thumbUrl = image.thumbnail?.takeIf { it.isNotBlank() } ?: image.full
                url = image.full?.takeIf { it.isNotBlank() } ?: image.thumbnail
                mediaId = url
            }

            if (media !in list)
                list += media
        }

        // The whole list comes with the arguments, so there is never a further page.
        getRecyclerState().hasMore = false
        addAllItems(list)

        onRefreshFinished()
    }

    override val emptyTextRes: Int
        get() = R.string.no_results

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        super.onScreenCreated(savedInstanceState)
        imagePicker.imageList.gallery.set(recyclerView)
        view?.setBackgroundColor(getFragmentSurfaceColor())
    }
}
