package com.dorderio.app.model

import androidx.annotation.Keep
import com.google.gson.TypeAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.bind.TypeAdapters
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import org.json.JSONObject

/**
 * A message about a running automation (designs being made from templates for a workspace, a
 * format or a campaign), as the server pushes it or the pending-designs socket sends it (Gson).
 * [status] is "customization_progress" while it runs; [done] of [total] tells how far it got.
 */
@Keep
class AutomationMessage {
    @SerializedName("id")
    var id: String? = null

    @SerializedName("status")
    var status: String = ""

    @SerializedName("type")
    var type: String? = null

    @SerializedName("description")
    var description: String = ""

    /** Percent done. */
    @SerializedName("progress")
    var progress: Int = 0

    @SerializedName("step")
    var step: Int? = null

    @SerializedName("done")
    var done: Int? = null

    @SerializedName("total")
    var total: Int? = null

    @SerializedName("company_id")
    var companyId: Long? = null

    @SerializedName("user_id")
    var userId: String? = null

    @SerializedName("campaign_id")
    var campaignId: Long? = null

    @SerializedName("format_id")
    var formatId: Long? = null

    /** The workspace a workspace automation fills (set for those only). */
    @SerializedName("workspace_id")
    var workspaceId: Long? = null

    /** The collection a collection automation fills (set for those only). */
    @SerializedName("collection_id")
    var collectionId: Long? = null

    @SerializedName("template_id")
    var templateId: Long? = null

    @SerializedName("project_id")
    var projectId: String? = null

    @SerializedName("folder_id")
    var folderId: Long? = null

    @SerializedName("parent_folder_id")
    var parentFolderId: Long? = null

    @SerializedName("notification_id")
    var notificationId: Int? = null

    /** What started the automation (e.g. "designs_from_campaign_automation"), null when not told */
    @SerializedName("source")
    var source: String? = null

    @SerializedName("data")
    @JsonAdapter(JsonObjectAdapter::class, nullSafe = false)
    var data: JSONObject = JSONObject()

    @SerializedName("result")
    var result: Any? = null

    /** The error the automation stopped with (its "error" entry); null while it goes well */
    @SerializedName("error")
    private var error: String? = null

    fun getError(): String? = error

    override fun toString() = "AutomationMessage($status, $done/$total, company $companyId)"
}

/** Reads a JSON object into a [JSONObject]; anything else (null included) gives an empty one. */
@Keep
private class JsonObjectAdapter : TypeAdapter<JSONObject>() {
    override fun write(out: JsonWriter, value: JSONObject?) {
        if (value == null) out.nullValue() else out.jsonValue(value.toString())
    }

    override fun read(reader: JsonReader): JSONObject {
        val element = TypeAdapters.JSON_ELEMENT.read(reader)
        return if (element != null && element.isJsonObject) JSONObject(element.toString()) else JSONObject()
    }
}
