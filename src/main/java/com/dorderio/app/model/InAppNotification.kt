package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/**
 * An entry of the in-app notifications ("notifications", "followers_activity" and
 * "already_viewed" lists of app/notification/, read with Gson): who did what to whom on which
 * project, or the status of a PDF import/conversion. Actionable ones (e.g. a project invitation,
 * answered with [notificationId] and [authKey]) ask the user to respond.
 */
class InAppNotification {

    @SerializedName("notification_id")
    var notificationId: String? = null

    @SerializedName("type")
    var type: String? = null

    /** What happened; a PDF import's or conversion's notification tells it as its [status] */
    @SerializedName("action")
    var action: String? = null
        get() = field ?: status

    @SerializedName("actor_name")
    var actorName: String = ""
        get() = field ?: ""

    @SerializedName("target_name")
    var targetName: String = ""
        get() = field ?: ""

    @SerializedName("project_name")
    var projectName: String = ""
        get() = field ?: ""

    /** The project; a PDF import's notification names it as its [documentId] */
    @SerializedName("project_id")
    var projectId: String? = null
        get() = field ?: documentId

    @SerializedName("profile_url")
    var profileUrl: String? = null

    @SerializedName("link_url")
    var linkUrl: String? = null

    @SerializedName("picture_url")
    var pictureUrl: String? = null

    /** Result URL of a finished conversion: the address of its data, the notification's [url] */
    val conversionUrl: String? get() = url

    /** Id of the imported document a PDF status is about */
    @SerializedName("document_id")
    var documentId: String? = null

    @SerializedName("url")
    var url: String? = null

    /** "parsed", "failed", "SUCCESS" ... for PDF import and conversion notifications */
    @SerializedName("status")
    var status: String? = null

    @SerializedName("auth_key")
    var authKey: String? = null

    @SerializedName("is_actionable")
    var isActionable: Boolean = false

    @SerializedName("is_new")
    var isNew: Boolean = false

    val isAction: Boolean get() = isActionable

    val hasAuthKey: Boolean get() = notificationId != null && authKey != null

    /** The user has seen (opened) this notification. */
    fun markViewed() {
        isNew = false
    }

    /** The server took the notification as read. */
    fun markAsRead() {
        isNew = false
    }
}
