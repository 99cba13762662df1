package com.dorderio.app.model

import android.content.Context
import androidx.core.content.edit
import androidx.fragment.app.FragmentActivity
import com.dorderio.core.util.AsyncContext
import com.dorderio.app.utilities.prefs
import com.dorderio.core.util.fromJsonOrNull

/** A part with no file of its own yet: it stands in for media still to come. */
val VideoPart.isPlaceholder: Boolean get() = path == null

/** The part plays without sound. */
val VideoPart.isMuted: Boolean get() = volume == 0f

private fun stickerElementsKey(projectId: String) = "prefsKeyStickerElementsForId_$projectId"

/** The editor elements of the video project [projectId] as JSON, an empty array when it has none (as canUseOriginalVideo reads it). */
fun StickerElements.getJson(projectId: String): String? = prefs.getString(stickerElementsKey(projectId), "[]")

/** The editor elements of the video project [projectId], empty when it has none. */
fun StickerElements.get(projectId: String): ArrayList<EditorElement>? = getJson(projectId)?.fromJsonOrNull<ArrayList<EditorElement>>()

/** Keeps [json] as the editor elements of the video project [projectId]; null removes them. */
fun StickerElements.set(projectId: String, json: String?) {
    prefs.edit {
        if (json == null) remove(stickerElementsKey(projectId)) else putString(stickerElementsKey(projectId), json)
    }
}

/**
 * Makes a video or image part from [uri] (see [VideoProject.createVideoOrImage]); [loading] gets
 * the call of a download or conversion that may take long.
 */
fun VideoProject.Companion.pickVideoOrImage(
    activity: FragmentActivity,
    uri: String,
    image: Boolean,
    fromGif: Boolean,
    loading: (List<Any?>?) -> Unit,
    callback: suspend (AsyncContext<Context>, VideoPart?, Throwable?) -> Unit
) = VideoProject().createVideoOrImage(activity, uri, image, fromGif, { call -> loading(listOf(call)) }) { part, error ->
    callback(this, part, error)
}

/** Makes an audio part from [uri] (see [VideoProject.createAudio]). */
fun VideoProject.Companion.pickAudio(
    activity: FragmentActivity,
    uri: String,
    loading: (List<Any?>?) -> Unit,
    callback: suspend (AsyncContext<FragmentActivity>, VideoPart?, Throwable?) -> Unit
) = VideoProject().createAudio(activity, uri, { call -> loading(listOf(call)) }) { part, error ->
    callback(this, part, error)
}
