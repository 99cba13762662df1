package com.dorderio.app.fragments.create

import android.app.Activity
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Media
import com.dorderio.app.utilities.Task
import com.dorderio.app.utilities.YouTubeLinkListener
import com.dorderio.core.util.editTextDialog
import com.dorderio.presentations.R

/**
 * Asks for a YouTube video link; a valid one is handed to [andDo] as a YouTube video media (an
 * invalid one keeps the dialog open with an error). Since [andDo] takes the media, no selection
 * event is posted, so the brand kit context given to the link check is not used.
 */
fun Activity.showYouTubePicker(andDo: (Media) -> Unit) {
    val task = object : Task<Media> {
        override fun invoke(value: Media) = andDo(value)
    }
    editTextDialog(
        R.string.link_to_youtube_video,
        R.string.link_to_youtube_video,
        onSubmit = YouTubeLinkListener(task, BrandKitContext.USER_ASSETS)
    )
}
