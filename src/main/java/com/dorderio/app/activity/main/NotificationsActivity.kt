/*
 * Shows the user's in-app notifications as a refreshable list. A refresh loads them from the
 * "app/notification/" endpoint, splits them into items2 and viewedItems, and shows them through
 * allItems with viewedItems first. Each row builds a sentence from the notification's type and
 * action. It then makes the project, actor and target names tappable, and for "doc" items the
 * whole sentence, so a tap opens the viewer, a URL, the editor or another screen. Actionable items
 * get a second layout with Accept and Decline buttons that post to a follow-request or
 * project-approval endpoint. Leaving with back recomputes the badge and posts the notifications
 * update.
 */
package com.dorderio.app.activity.main

import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.core.util.ColorUtils2 as ColorHelper
import com.dorderio.app.Dorderio
import com.dorderio.app.DrawerItem
import com.dorderio.app.activity.SendPdfActivity
import com.dorderio.app.model.Event
import com.dorderio.app.model.InAppNotification
import com.dorderio.app.model.conversionDataJson
import com.dorderio.app.model.updateFollowStatus
import com.dorderio.app.model.updateProject
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.canEditPdf
import com.dorderio.app.utilities.loadConversionData as fetchConversionData
import com.dorderio.app.utilities.getConversionTitle
import com.dorderio.app.utilities.getPdfPathForProject
import com.dorderio.app.utilities.handleEvent
import com.dorderio.app.utilities.hasPdfTools
import com.dorderio.app.utilities.isOnline
import com.dorderio.app.utilities.markItemsViewed
import com.dorderio.app.utilities.openConversion
import com.dorderio.app.utilities.fetchProject as openInNativeViewer
import com.dorderio.core.util.openUrl
import com.dorderio.app.utilities.postNotificationsUpdate
import com.dorderio.app.utilities.showGenericError
import com.dorderio.app.utilities.showLoadError
import com.dorderio.app.utilities.urlToFileName
import com.dorderio.app.utilities.userPreferences
import com.dorderio.app.widget.ClickableMovementMethod
import com.dorderio.app.widget.LinkSpan
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.base.dpAsPx
import com.dorderio.core.base.formatStr
import com.dorderio.core.base.getAccentOrCustomColor
import com.dorderio.core.base.getString
import com.dorderio.core.base.recycler.DividerDecoration
import com.dorderio.core.base.recycler.SectionHeaderDecoration
import com.dorderio.core.base.str
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.logD
import com.dorderio.core.util.placeholderAndError
import com.dorderio.presentations.R
import kotlinx.coroutines.launch
import okhttp3.FormBody
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * Implements Sections so SectionHeaderDecoration can ask this screen where each section starts and
 * which title it has.
 */
class NotificationsActivity : RecyclerActivity<InAppNotification>(), SectionHeaderDecoration.Sections {
    /**
     * Entries from the "notifications" array whose type isKnownType rejects; this list drives the
     * badge count, markItemsViewed and handleBackPress, and its size is the section boundary.
     */
    var items2: List<InAppNotification> = listOf()
    /**
     * Entries from the "already_viewed" array whose type isKnownType rejects; they are shown ahead
     * of items2.
     */
    var viewedItems: List<InAppNotification> = listOf()
    /**
     * Rebuilt on each refresh from notifications plus followers activity with a known type; it is
     * subtracted from notifications to form items2.
     */
    var newItems: List<InAppNotification> = listOf()

    override fun isRefreshable() = true

    /**
     * Recomputed on every read, so an items2 entry at index k sits at position viewedItems.size +
     * k in the shown list.
     */
    override val allItems: List<InAppNotification> get() = viewedItems + items2

    override fun onCreateFromBundle(bundle: Bundle?) {
        super.onCreateFromBundle(bundle)

        recyclerView.addItemDecoration(DividerDecoration(this, pb = 16f.dpAsPx, wLine = 1.dpAsPx.toInt()))
        // The "new" and "recent" titles above the sections isNewSection marks.
        recyclerView.addItemDecoration(SectionHeaderDecoration(this, 0, 18f, 16f.dpAsPx))
    }

    /**
     * getSectionTitle uses the same items2.size test to choose "recent", so the two checks must
     * change together.
     */
    override fun isNewSection(viewType: Int) = viewType == 0 || viewType == items2.size

    /**
     * viewType 1 comes from getItemViewType for actionable items; it must match createViewHolder,
     * whose ActionViewHolder looks up the Accept and Decline buttons in this layout.
     */
    override fun getItemLayout(viewType: Int) = if (viewType == 1) R.layout.item_notification_action else R.layout.item_notification

    /**
     * Fetches the notification payload and rebuilds newItems, items2 and viewedItems before
     * handing allItems to the adapter.
     */
    override fun refreshFromNetwork() {
        FirestarterK<JSONObject>(
                lifecycleScope,
                "app/notification/"
        ) { response ->
            fun isKnownType(notification: InAppNotification): Boolean = when (notification.type) {
                "inkive", "USER", "page", "star", "user", "photo", "inkiveme", "comment" -> true
                else -> false
            }

            // A missing result leaves the previous lists and the shown rows unchanged.
            val json = response.result
            if (json != null) {
                with(json) {
                    // Each array is serialized again and parsed on its own; a missing array or one
                    // that fails to parse becomes an empty list, so the other arrays still load.
                    val followersActivity = optJSONArray("followers_activity")?.toString()?.fromJsonOrNull<List<InAppNotification>>() ?: listOf<InAppNotification>()
                    val notifications = optJSONArray("notifications")?.toString()?.fromJsonOrNull<List<InAppNotification>>() ?: listOf<InAppNotification>()
                    val alreadyViewed = optJSONArray("already_viewed")?.toString()?.fromJsonOrNull<List<InAppNotification>>() ?: listOf<InAppNotification>()

                    // The known types match the ones bind builds text for, except "doc".
                    newItems = ArrayList<InAppNotification>(notifications + followersActivity).filter {
                        isKnownType(it)
                    }

                    // Kotlin's list minus drops every element equal to one in newItems. For
                    // example, notifications typed "doc", "star", "doc" put the "star" item in
                    // newItems and leave both "doc" items in items2.
                    items2 = notifications - newItems
                    // Keeps only already-viewed entries with an unknown type, such as "doc".
                    viewedItems = alreadyViewed.filter {
                        !isKnownType(it)
                    }

                    // The badge starts at the full items2 count; handleBackPress later lowers it
                    // by the new, non-actionable items.
                    Dorderio.badgeCount = items2.size

                    logD("viewed ${alreadyViewed.size}, new ${notifications.size}, followers ${followersActivity.size}")

                    setItems(allItems)
                    // Only items2 is reported as viewed. This runs after setItems so the
                    // list is drawn first.
                    lifecycleScope.launch { markItemsViewed(items2, this@NotificationsActivity) }
                }
            }

            // Runs whether or not the response had a body, so the refresh indicator also stops
            // after a failed load.
            onRefreshFinished()
        }
    }

    /**
     * The section starting at items2.size gets "recent"; every other section start gets "new".
     */
    override fun getSectionTitle(section: Int) = str(if (section == items2.size) R.string.recent else R.string.new_text)

    companion object {}

    /**
     * Reads the adapter's current items, so the type follows whatever setItems last stored.
     */
    override fun getItemViewType(i: Int) = if (items[i].isActionable) 1 else 0

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        setTitle(R.string.notifications)
    }

    /**
     * Only "cmdEditorCloseAndGo" is handled here, by closing this screen; every other event goes
     * to the shared handleEvent.
     */
    override fun onEventMainThread(event: Event) {
        when {
            event.command == "cmdEditorCloseAndGo" -> finish()
            else -> handleEvent(event)
        }
    }

    override val emptyTextRes get() = R.string.you_have_no_notifications_yet

    /**
     * Actionable rows get ActionViewHolder, which extends ViewHolder, so both kinds share bind and
     * the link spans.
     */
    override fun createViewHolder(viewType: Int, v: View) = if (viewType == 1) ActionViewHolder(v) else ViewHolder(v)

    open inner class ViewHolder(v: View) : RecyclerItemViewHolder(v) {
        val text: TextView = v.findViewById(R.id.tvNotification)
        val picture: ImageView = v.findViewById(R.id.ivProfilePicture)
        // URL opened by the target-name span. Each bind resets it to linkUrl (or "") and replaces
        // it with profileUrl for "inkive", "USER" and "user" items when one exists.
        var link = ""

        init {
            // Without this movement method, taps on the LinkSpan ranges inside the TextView would
            // not reach their onClick.
            text.movementMethod = ClickableMovementMethod

            setOnPositionClickListener(picture) { pos ->
                items[pos].takeIf { it.linkUrl != null }?.let {
                    // The picture tap does nothing for items without linkUrl; otherwise it marks
                    // the item viewed before opening the URL.
                    val url = it.linkUrl!!
                    it.markViewed()
                    openUrl(url)
                }
            }
        }

        // Spans only the first occurrence of s; if s is not found, indexOf gives -1 and nothing is
        // added. For "Ann liked Ann's deck" with s "Ann", only characters 0 to 3 become a link.
        // The listener runs with the tapped view as its receiver.
        fun setSpanOnLink(string: SpannableString, s: String, listener: View.() -> Unit) {
            val start = string.toString().indexOf(s)
            val end = start + s.length
            if (start != -1) {
                val accent = itemView.context.getAccentOrCustomColor()
                // Same accent with alpha 64 for the pressed state
                val colorFaded = ColorHelper.withAlpha(accent, 64)

                string.setSpan(object : LinkSpan(accent, accent, colorFaded) {
                    override fun onClick(widget: View) {
                        listener(widget)
                    }
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        // Resets link, loads the picture with a person placeholder, and builds the sentence from
        // type and action. Any unknown type or action yields an empty sentence. Spans are added
        // before the text is set.
        override fun bind(position: Int, item: InAppNotification) {
            link = item.linkUrl ?: ""
            loadImage(item.pictureUrl, picture, modification = {
                it.placeholderAndError(R.drawable.ic_person_gray_24dp)
            })
            val activity = this@NotificationsActivity
            val comboString = when (item.type) {
                "inkive" -> {
                    link = item.profileUrl ?: link

                    when (item.action) {
                        "now-admins" -> formatStr(R.string.s1_is_now_a_co_dorderio_on_s2, item.actorName, item.projectName)
                        "remove-admin" -> formatStr(R.string.s1_removed_s2_from_project_s3, item.actorName, item.targetName, item.projectName)
                        "admins" -> formatStr(R.string.s1_made_s2_a_co_dorderio_on_s3, item.actorName, item.targetName, item.projectName)
                        "approval-admins" -> formatStr(R.string.s1_made_s2_a_co_dorderio_on_s3, item.actorName, item.targetName, item.projectName)
                        "tagged" -> formatStr(R.string.s1_tagged_s2_on_s3, item.actorName, item.targetName, item.projectName)
                        "inked" -> formatStr(R.string.s1_made_s2_a_contributor_on_s3, item.actorName, item.targetName, item.projectName)
                        else -> ""
                    }
                }
                "doc" -> {
                    // A null projectId is looked up as "". pdfName falls back to "PDF" only when
                    // no path is found; otherwise it is the stored name under
                    // "prefsKeyNameForUrl_" plus the path.
                    val pdfPath = getPdfPathForProject(item.projectId ?: "")
                    val pdfName = if (pdfPath != null) userPreferences.getString("prefsKeyNameForUrl_$pdfPath") else "PDF"

                    when (item.action) {
                        "parsed" -> formatStr(
                                if (canEditPdf)
                                    R.string.ready_to_edit_everything_in_s
                                else
                                    R.string.successfully_imported_s,
                                pdfName
                        )
                        "SUCCESS" -> item.conversionUrl?.urlToFileName().also { conversionDataUrl ->
                            if (isOnline && conversionDataUrl != null && conversionDataJson(conversionDataUrl) == null) {
                                // Runs only when online and no cached data exists for that file
                                // name. Meanwhile the row shows getConversionTitle of the file
                                // name, and the load later replaces it with a tappable title.
                                activity.lifecycleScope.launchOnMain {
                                    val data = fetchConversionData(conversionDataUrl, this@NotificationsActivity, false)
                                    // Only update the row if it still shows the same item
                                    if (data != null && position == currentPosition) {
                                        // The whole title is spanned, so a tap anywhere on it
                                        // opens the conversion.
                                        val title = getConversionTitle(conversionDataUrl)
                                        val string = SpannableString(title)
                                        setSpanOnLink(string, title) {
                                            val view = this
                                            // Launched on this activity's lifecycle scope, so the
                                            // open is cancelled if the screen is destroyed first.
                                            this@NotificationsActivity.lifecycleScope.launch {
                                                view.context?.let { openConversion(it, conversionDataUrl) }
                                            }
                                        }
                                        text.text = string
                                    }
                                }
                            }
                        }?.let { conversionDataUrl ->
                            getConversionTitle(conversionDataUrl)
                        } ?: ""
                        "failed" -> formatStr(R.string.failed_to_import_s, pdfName)
                        else -> ""
                    }
                }
                "USER" -> {
                    link = item.profileUrl ?: link

                    // Non-actionable "USER" items get an empty sentence.
                    if (item.isActionable)
                        formatStr(R.string.s_has_requested_to_follow_you, item.targetName)
                    else
                        ""
                }
                "page" -> when (item.action) {
                    "new" -> formatStr(R.string.s1_added_a_design_to_s2, item.actorName, item.projectName)
                    else -> ""
                }
                "star" -> when (item.action) {
                    "add" -> formatStr(R.string.s1_liked_s2, item.actorName, item.projectName)
                    else -> ""
                }
                "user" -> {
                    link = item.profileUrl ?: link

                    when (item.action) {
                        "follow" -> formatStr(R.string.s1_is_now_following_s2, item.actorName, item.targetName)
                        else -> ""
                    }
                }
                "photo" -> when (item.action) {
                    "new" -> formatStr(R.string.s1_added_images_to_s2, item.actorName, item.projectName)
                    else -> ""
                }
                "inkiveme" -> when (item.action) {
                    "onlyme" -> formatStr(R.string.s1_changed_permission_of_project_s2_to_s3, item.actorName, item.projectName, str(R.string.onlyme))
                    "tagged" -> formatStr(R.string.s1_changed_permission_of_project_s2_to_s3, item.actorName, item.projectName, str(R.string.team))
                    "new" -> formatStr(R.string.s1_published_s2, item.actorName, item.projectName)
                    "newmagicbook" -> formatStr(R.string.your_project_s_has_been_created, item.projectName)
                    "followers" -> formatStr(R.string.s1_changed_permission_of_project_s2_to_s3, item.actorName, item.projectName, str(R.string.followers))
                    else -> ""
                }
                "comment" -> when (item.action) {
                    "add" -> formatStr(R.string.s1_commented_on_s2, item.actorName, item.projectName)
                    else -> ""
                }
                else -> ""
            }

            // Spans are added in order: project, actor, target, then the whole sentence for "doc"
            // items. Each name is matched at its first occurrence in the sentence.
            val string = SpannableString(comboString)

            if (item.projectName.isNotEmpty())
                setSpanOnLink(string, item.projectName) {
                    item.projectId?.let { projectId ->
                        showProgressDialog(R.string.opening_in_viewer)
                        // The callback reaches the activity through this weak reference, so it
                        // does nothing on a collected activity. It opens the viewer at page 0 only
                        // if dismissProgressDialog reports that the dialog was still showing.
                        val activityRef = WeakReference(this@NotificationsActivity)
                        openInNativeViewer(activityRef.get(), projectId) { project ->
                            if (project != null)
                                // The fetched project is stored through updateProject before the
                                // viewer opens, and the viewer gets only its cache key.
                                this@NotificationsActivity.updateProject(project)
                            if (this@NotificationsActivity.dismissProgressDialog()) {
                                if (project != null)
                                    activityRef.get()?.startActivity<ViewerActivity>("argProject" to project.getCacheKey(), "first_page" to 0)
                                else
                                    activityRef.get()?.showLoadError()
                            }
                        }
                    }
                }

            if (item.actorName.isNotEmpty())
                // The actor span opens linkUrl after marking the item viewed; without linkUrl a
                // tap does nothing.
                setSpanOnLink(string, item.actorName) {
                    item.linkUrl?.let { url ->
                        item.markViewed()
                        openUrl(url)
                    }
                }

            // Skipped when link still equals linkUrl, so the target span opens a different URL
            // from the actor span. For a "user" item with profileUrl P and linkUrl L, the actor
            // opens L and the target opens P.
            if (item.targetName.isNotEmpty() && link != item.linkUrl)
                setSpanOnLink(string, item.targetName) {
                    val url = link
                    item.markViewed()
                    openUrl(url)
                }

            // For "doc" items, and only with PDF tools, the whole sentence becomes one link whose
            // target depends on action and project id.
            if (item.type == "doc" && hasPdfTools) {
                setSpanOnLink(string, comboString) {
                    val projectId = item.projectId
                    // "parsed" with a real project id (not empty and not "0") posts
                    // "cmdDestroyEditor", opens the editor on the PDF project and finishes this
                    // screen.
                    if (item.action == "parsed" && !projectId.isNullOrEmpty() && item.projectId != "0") {
                        Event("cmdDestroyEditor").postDelayed(0L)
                        activity.startScreen(
                                activity.intentFor<DesignEditorActivity>("argProjectId" to item.projectId, "argProjectIsPdf" to true)
                        ) {
                            activity.finish()
                        }
                    } else if (hasPdfTools && (item.action != "SUCCESS" || isOnline)) {
                        // "parsed" without a usable project id opens the projects drawer in
                        // MainActivity as a new task, clearing the back stack.
                        if (item.action == "parsed") {
                            activity.startActivity(
                                    DrawerItem.APP_SPECIFIC_PROJECTS.createIntent().setClass(activity, MainActivity::class.java)
                                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        } else if (item.action == "SUCCESS") {
                            activity.lifecycleScope.launch {
                                openConversion(activity, item.conversionUrl?.urlToFileName() ?: "")
                            }
                        } else {
                            // Any other action ("failed", for example) opens SendPdfActivity when
                            // the id is usable; otherwise it opens the projects drawer.
                            val sendProjectId = item.projectId
                            if (!sendProjectId.isNullOrEmpty() && item.projectId != "0") {
                                activity.startActivity<SendPdfActivity>("argProjectId" to item.projectId)
                            } else {
                                activity.startActivity(
                                        DrawerItem.APP_SPECIFIC_PROJECTS.createIntent().setClass(activity, MainActivity::class.java)
                                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                                )
                            }
                        }
                    } else {
                        // Reached only by "SUCCESS" while offline; it opens MainActivity on page 1
                        // in a fresh task.
                        activity.startActivity(
                                activity.intentFor<MainActivity>("first_page" to 1)
                                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                }
            }

            text.text = string
        }
    }

    /**
     * Decline sends action "0" and Accept sends "1". Items with hasAuthKey go to
     * "friends/authorisea". Other items with a projectId go to "inkive/approveinkive". All others
     * show a generic error without a request.
     */
    inner class ActionViewHolder(v: View) : ViewHolder(v) {
        init {
            setOnPositionClickListener(v.findViewById<View>(R.id.bDecline)) {
                val item = items[it]
                val activityRef = WeakReference(this@NotificationsActivity)

                // notificationId and authKey are asserted non-null below; if either is null, the
                // click throws before any request is sent.
                if (item.hasAuthKey) {
                    activityRef.get()?.showProgressDialog(R.string.processing)

                    val body = FormBody.Builder()
                            .add("id", item.notificationId!!)
                            .add("authkey", item.authKey!!)
                            .add("action", "0")
                            .build()

                    FirestarterK<JSONObject>(
                            body = body,
                            url = "friends/authorisea"
                    ) { response ->
                        val json = response.result
                        // Success here means the response has a "success" key, whatever its value.
                        // On failure, the error shows only if dismissProgressDialog returns true.
                        if (json != null && json.has("success")) {
                            activityRef.get()?.dismissProgressDialog()
                            activityRef.get()?.refresh()
                        } else if (this@NotificationsActivity.dismissProgressDialog())
                            activityRef.get()?.showGenericError()
                    }
                } else if (item.projectId != null) {
                    activityRef.get()?.showProgressDialog(R.string.processing)

                    val body = FormBody.Builder()
                            .add("inkiveid", item.projectId!!)
                            .add("action", "0")
                            .build()

                    FirestarterK<JSONObject>(
                            body = body,
                            url = "inkive/approveinkive"
                    ) { response ->
                        if (this@NotificationsActivity.dismissProgressDialog()) {
                            val json = response.result
                            if (json == null || !json.optBoolean("success"))
                                activityRef.get()?.showGenericError()
                        }
                    }
                } else
                    activityRef.get()?.showGenericError()
            }

            setOnPositionClickListener(v.findViewById<View>(R.id.bAccept)) {
                val item = items[it]
                val activityRef = WeakReference(this@NotificationsActivity)

                if (item.hasAuthKey) {
                    activityRef.get()?.showProgressDialog(R.string.processing)

                    val body = FormBody.Builder()
                            .add("id", item.notificationId!!)
                            .add("authkey", item.authKey!!)
                            .add("action", "1")
                            .build()

                    FirestarterK<JSONObject>(
                            body = body,
                            url = "friends/authorisea"
                    ) { response ->
                        val json = response.result
                        if (json != null && json.has("success")) {
                            activityRef.get()?.dismissProgressDialog()
                            activityRef.get()?.refresh()
                            // "USER" items use profileUrl and all others use linkUrl; a null URL
                            // skips the follow-status update.
                            val profileUrl = (if (item.type == "USER") item.profileUrl else item.linkUrl)
                            profileUrl?.let { url -> updateFollowStatus(3, url, true) }
                        } else if (this@NotificationsActivity.dismissProgressDialog())
                            activityRef.get()?.showGenericError()
                    }
                } else if (item.projectId != null) {
                    activityRef.get()?.showProgressDialog(R.string.processing)

                    val body = FormBody.Builder()
                            .add("inkiveid", item.projectId!!)
                            .add("action", "1")
                            .build()

                    FirestarterK<JSONObject>(
                            body = body,
                            url = "inkive/approveinkive"
                    ) { response ->
                        val json = response.result
                        // Unlike the "friends/authorisea" path, this path needs "success" to be
                        // true, not just present.
                        if (json != null && json.optBoolean("success")) {
                            activityRef.get()?.dismissProgressDialog()
                            activityRef.get()?.refresh()
                            // Posts "cmdRefreshProjects" after a project approval is accepted.
                            Event("cmdRefreshProjects").postDelayed(0L)
                        } else if (this@NotificationsActivity.dismissProgressDialog())
                            activityRef.get()?.showGenericError()
                    }
                } else
                    activityRef.get()?.showGenericError()
            }
        }
    }

    /**
     * The badge, the "cmdNewNotifications" event and postNotificationsUpdate all count items2
     * only; viewedItems is ignored. The method then returns whatever the base back handling
     * returns.
     */
    override fun handleBackPress(): Boolean {
        // Counts non-actionable items flagged new in items2.
        val newNotifications = items2.filter {
            !it.isActionable && it.isNew
        }.count()
        // For example, 6 items in items2 with 2 counted above leave a badge of 4.
        val unreadCount = items2.size - newNotifications

        Dorderio.badgeCount = unreadCount

        Event("cmdNewNotifications").postDelayed(0L)

        // Runs on the application scope rather than this screen's lifecycle scope.
        postNotificationsUpdate(Dorderio.appScope, items2, newNotifications)

        return super.handleBackPress()
    }
}

/** The conversion's title for its data URL (the argument form this screen calls it in). */
private fun getConversionTitle(conversionDataUrl: String): String = conversionDataUrl.getConversionTitle()
