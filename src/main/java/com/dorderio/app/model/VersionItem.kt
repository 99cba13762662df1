package com.dorderio.app.model

import android.text.format.DateUtils
import com.google.gson.annotations.SerializedName

/**
 * One saved version of a design page, as the page's versions list on the server gives it. [name]
 * is the version's file name in the project's bucket folder; [id] is what applying the version
 * sends back to the editor.
 */
class VersionItem {

    @SerializedName("id")
    var id: Int = 0

    @SerializedName("name")
    var name: String = ""

    /** When the version was saved, in ms (as the project's own times) */
    @SerializedName("created_at")
    var createdAt: Long = 0L

    /** How long ago the version was saved, e.g. "5 minutes ago" */
    val ageText: String
        get() = DateUtils.getRelativeTimeSpanString(createdAt, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString()
}
