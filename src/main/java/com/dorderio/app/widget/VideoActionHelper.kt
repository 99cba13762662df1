package com.dorderio.app.widget

import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.VideoProject

/**
 * What a video save does with its result (VideoProject.saveInBackground): the brand kit the
 * assembled file goes to before the save ends ([actionBeforeSave], null for none) and the file type
 * it is assembled as ([requestVideoEncoding]). GUESS: the save's only uses of it.
 */
class VideoActionHelper(private val contextToAddResult: BrandKitContext?) {

    fun actionBeforeSave(): BrandKitContext? = contextToAddResult

    fun requestVideoEncoding(project: VideoProject): String = project.getAssembledFileExtension()
}
