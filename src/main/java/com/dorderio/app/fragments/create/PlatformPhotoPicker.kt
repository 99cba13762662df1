/*
 * Loads previously uploaded platform photos page by page into the inherited MediaPicker list.
 * fetchItems requests the photo endpoint, resuming from the page key kept in the recycler state
 * unless refresh is set. Each JSON record becomes a library Media with a JSON map of its size
 * variants, and the page then replaces or extends the list. onScreenCreated registers the recycler
 * view with the image picker's previouslyUploaded holder and sets the surface colour.
 */
package com.dorderio.app.fragments.create

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.model.getRecyclerState
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.test.imagePicker
import com.dorderio.core.base.getFragmentSurfaceColor
import com.dorderio.core.util.isAlive
import com.dorderio.presentations.R
import java.net.URLEncoder
import org.json.JSONObject

class PlatformPhotoPicker : MediaPicker() {

    override val screen = Screen.PLATFORM_PHOTO_PICKER

    override fun fetchItems(refresh: Boolean) {
        // Continue after the last loaded page unless refreshing
        val urlParams = if (refresh || getRecyclerState().pageKey == null)
            "load/photos/inkive"
        else
            "load/photos/inkive?exclusive_start_key=${
                URLEncoder.encode(getRecyclerState().pageKey, "utf-8")
            }"

        FirestarterK<JSONObject>(lifecycleScope, urlParams) { r ->
            if (!isAlive()) return@FirestarterK

            val json = r.json

            if (json != null && json.has("data")) {
                // A missing key marks the last page: pageKey becomes null and hasMore false, so
                // the next non-refresh fetch starts from the first page again.
                val lek = json.optJSONObject("last_evaluated_key")
                getRecyclerState().pageKey = lek?.toString()
                getRecyclerState().hasMore = lek != null

                // Filled one at a time below so the lazy filter checks each new Media against
                // those already kept, dropping duplicates within the page by Media equality.
                val list = ArrayList<Media>()
                json.getJSONArray("data").let {
                    ArrayList<JSONObject>().apply { repeat(it.length()) { i -> add(it.getJSONObject(i)) } }
                }.filter {
                    // Records without a thumbnail are dropped before any getString call, while the
                    // remaining getString and getInt lookups throw JSONException if a field is
                    // absent.
                    it.optString("thumb_photo").isNotBlank()
                }.map {
                    Media(Media.typeLibrary).apply {
                        thumbUrl = it.getString("thumb_photo")
                        url = it.getString("tab_photo")
                        mediaId = it.getString("id")
                        epochDate = it.optLong("create_date")
                        // optInt yields 0 for a missing dimension, so the size can be 0 by 0.
                        size = Size(it.optInt("original_photo_width"), it.optInt("original_photo_height"))
                        progress = 1f

                        // Five named variants, each with url, width and height, stored as one JSON
                        // string.
                        platformPhotoSizes = JSONObject().apply {
                            put("small", JSONObject().apply {
                                put("url", it.getString("thumb_photo"))
                                put("width", it.getInt("thumb_photo_width"))
                                put("height", it.getInt("thumb_photo_height"))
                            })
                            put("mobile", JSONObject().apply {
                                put("url", it.getString("mobile_photo"))
                                put("width", it.getInt("mobile_photo_width"))
                                put("height", it.getInt("mobile_photo_height"))
                            })
                            put("tab", JSONObject().apply {
                                put("url", it.getString("tab_photo"))
                                put("width", it.getInt("tab_photo_width"))
                                put("height", it.getInt("tab_photo_height"))
                            })
                            put("web", JSONObject().apply {
                                put("url", it.getString("largeweb_photo"))
                                put("width", it.getInt("largeweb_photo_width"))
                                put("height", it.getInt("largeweb_photo_height"))
                            })
                            put("big", JSONObject().apply {
                                put("url", it.getString("original_photo"))
                                put("width", it.getInt("original_photo_width"))
                                put("height", it.getInt("original_photo_height"))
                            })
                        }.toString()
                    }
                }.asSequence().filterNot { media ->
                    media in list
                }.forEach {
                    list += it
                }

                // A refresh replaces the shown items, and any other fetch appends the page.
                if (refresh)
                    addAllItems(list)
                else
                    addItems(list)
            }

            // Also runs when the response has no data field, so the refresh ends on empty or
            // failed responses too.
            onRefreshFinished()
        }
    }

    override val emptyTextRes: Int
        get() = R.string.once_you_upload_some_images_they_will_appear_here_for_later_reuse

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        super.onScreenCreated(savedInstanceState)
        imagePicker.imageList.previouslyUploaded.set(recyclerView)
        view?.setBackgroundColor(getFragmentSurfaceColor())
    }
}
