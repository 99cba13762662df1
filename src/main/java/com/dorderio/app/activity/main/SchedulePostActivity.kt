/*
 * Lets the user choose social targets, times, text, link, caption and boards for one of a
 * project's designs, then creates, edits, duplicates or deletes scheduled posts through server
 * requests. onCreate seeds targets, times and boards from saved state, from the incoming post, or
 * from the design's format. onCreateFromBundle then wires the views, setItems fills the target
 * grid with a trailing add-button item, and loadPreview shows either the design or the posted
 * image. Submitting runs submitSchedule, which splits the work into delete, edit and new-post
 * requests and counts them in pendingRequests; onRequestsDone closes the screen once that count
 * falls below one. Events from the times fragment and the board picker update times and boards,
 * and onSaveInstanceState stores both so they survive recreation.
 */
package com.dorderio.app.activity.main

import android.annotation.SuppressLint
import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.FragmentActivity
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.TimePicker
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.model.ScheduledPost
import com.dorderio.app.model.Size
import com.dorderio.app.model.SocialTarget
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.SocialNetworkAuthenticator
import com.dorderio.app.utilities.confirmAction
import com.dorderio.app.utilities.connectedTargets
import com.dorderio.app.utilities.extractProject

import com.dorderio.app.utilities.isCompaniesUser as hasTeamAccess
import com.dorderio.app.utilities.isBusinessUser
import com.dorderio.app.utilities.placeholderFor
import com.dorderio.app.utilities.unregisterAll as release
import com.dorderio.app.utilities.scaledToFit
import com.dorderio.app.utilities.fitSize
import com.dorderio.app.utilities.tintBackground as setTintColor
import com.dorderio.app.utilities.showBoardPicker
import com.dorderio.app.utilities.test.scheduler
import com.dorderio.app.utilities.toJsonRequestBody
import com.dorderio.app.utilities.toPixels
import com.dorderio.app.utilities.usesLegacyFormats
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.isTablet
import com.dorderio.core.base.colorOf
import com.dorderio.core.base.drawable
import com.dorderio.core.base.foregroundColor
import com.dorderio.core.base.formatString
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.screenSizeDp
import com.dorderio.core.base.setOnApplyWindowInsets
import com.dorderio.core.base.toLocalizedString
import com.dorderio.core.util.DateSerialization
import com.dorderio.core.util.TooltipLongClickListener
import com.dorderio.core.util.addTextChangedListener
import com.dorderio.core.util.args
import com.dorderio.core.util.ensureArguments
import com.dorderio.core.util.fitToView
import com.dorderio.core.util.inflate
import com.dorderio.core.util.intoTarget
import com.dorderio.core.util.invalidateImage
import com.dorderio.core.util.jsonExtra
import com.dorderio.core.util.jsonValue
import com.dorderio.core.util.keyedBy
import com.dorderio.core.util.launchIgnoreError
import com.dorderio.core.util.loadInto
import com.dorderio.core.util.lowerCaseName
import com.dorderio.core.util.putJson
import com.dorderio.core.util.removeErrorWhenTyping
import com.dorderio.core.util.requestImage
import com.dorderio.core.util.resizeTo
import com.dorderio.core.util.serialize
import com.dorderio.core.util.showToolTip
import com.dorderio.core.util.tint
import com.dorderio.core.util.toJson
import com.dorderio.core.util.toast
import com.dorderio.core.util.trimmedText
import com.dorderio.core.util.withPlaceholder
import com.dorderio.core.view.CollapsingToolbarLayoutWithScrimListener
import com.dorderio.presentations.R
import com.facebook.CallbackManager
import com.google.android.material.appbar.AppBarLayout
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_schedule_post.*
import org.jetbrains.anko.internals.AnkoInternals
import org.json.JSONArray
import org.json.JSONObject
import org.threeten.bp.LocalDate
import java.util.Calendar
import kotlin.math.abs
/**
 * Runs after the items are set: refreshes if the list's emptiness changed, then updates the views.
 */
fun SchedulePostActivity.onItemsSet(wasEmpty: Boolean) {
    // isEmpty decides view type 2 in getItemViewType and the single column in spanCount, so a
    // change between empty and non-empty needs a full refresh; any other change keeps the current
    // layout.
    if (wasEmpty != isEmpty())
        refresh()

    updateViews()
}

/**
 * Besides hosting the target grid, the activity holds the Facebook callback manager, runs the
 * social sign-ins, and receives date and time picks that it passes on to the fragment in
 * R.id.container.
 */
class SchedulePostActivity : Hilt_SchedulePostActivity<SocialTarget>(), SocialNetworkAuthenticator, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    /** The sign-in flows run in this activity. */
    override fun getActivity(): FragmentActivity? = this

    /**
     * Created once per activity; onActivityResult passes it results that the picker flow does not
     * consume, and onDestroy unregisters it.
     */
    override val callbackManager: CallbackManager = CallbackManager.Factory.create()

    /**
     * Targets still waiting on sign-in. onTargetsUpdated drops those just added or updated, and a
     * picker result that brings new targets resets it to null.
     */
    var pendingTargets: LinkedHashSet<SocialTarget>? = null

    /**
     * onCreate sets this only for a post that is not being duplicated and is neither published nor
     * failed; it is recomputed on each creation and never saved.
     */
    var isEditing = false
    var isDuplicating = false
    /**
     * Set in onCreateFromBundle when the post's image is older than its design's lastModified, so
     * the image no longer matches the design.
     */
    var isTimeOutdated = false

    /**
     * Set only by the apply button and restored from USE_NEW_VERSION. While true,
     * isRescheduleNeeded is false and an edit always sends regenerate_image "1".
     */
    var useNewVersion = false

    /**
     * Holder for the trailing add-button item (view type 1). Its layout is fixed, so bind has
     * nothing to set.
     */
    open inner class AddViewHolder(v: View) : RecyclerItemViewHolder(v) {
        init {
            // Registers this row's view with scheduler.button.addSocialAccount.
            scheduler.button.addSocialAccount.set(v)
        }

        override fun bind(position: Int, item: SocialTarget) {}

        /** A tap on the add button row goes to onAddClick. */
        override fun itemClicked(position: Int, item: SocialTarget) = onAddClick(position, itemView)
    }

    /**
     * Used for view type 2, when the grid holds only the add item.
     */
    inner class AddEmptyViewHolder(v: View) : AddViewHolder(v) {
        init {
            fixOutOfBoundsViewMarginFor(v)
        }
    }

    /**
     * True while the progress dialog shows. The submit button and the delete menu item do nothing
     * while it is set.
     */
    var isProcessing = false
    /**
     * Set at the start of each submit. onRequestsDone finishes the screen only when this is false;
     * while it stays true, the last request only dismisses the dialog.
     */
    var hasChanges = false
    /**
     * Number of requests still in flight for one submit: 1 for the main request, plus 1 when a
     * delete is sent as well.
     */
    var pendingRequests = 0
    lateinit var project: Project
    /**
     * The post this screen was opened with, or null for a brand-new post.
     */
    var item: ScheduledPost? = null
    /**
     * Only filled for a new or duplicated post, from the "DATE" extra, and passed on to the times
     * fragment.
     */
    var date: LocalDate? = null
    /**
     * At most one board per Pinterest target, matched by targetId; cmdBoardSelected replaces the
     * entry for the same target.
     */
    val boards = ArrayList<ScheduledPost.Board>()
    /**
     * Schedule times in the order the times fragment uses, because its events address entries by
     * index.
     */
    val times = ArrayList<Calendar>()
    /**
     * A LinkedHashSet keeps the picker's order and drops duplicates. It is the single source for
     * the payload, the character limits and the board fields.
     */
    val targets = LinkedHashSet<SocialTarget>()

    fun scheduleDelete(ids: Collection<String>, handler: ((Boolean) -> Unit)?) {
        // Deletes every given post id in one request; a given handler takes the result, else the
        // answer clears hasChanges on status 200 and releases one pending request.
        val joParams = JSONObject()
            .put(
                "post_ids",
                ids.fold(JSONArray())
                { acc, s ->
                    acc.put(s)
                }
            )

        // The body is {"post_ids": [...]} in the collection's iteration order. An empty collection
        // still sends the request, with an empty array.
        FirestarterK<JSONObject>("schedulepost/deletepost", joParams.toJsonRequestBody()) { handleScheduleDeleteResponse(it, handler) }
    }

    /**
     * Compares the current targets and times with the edited post and sends either an edit of the
     * surviving posts, a recreation of all posts, or nothing, plus a delete for what was dropped.
     * Each response handler is expected to end in onRequestsDone.
     */
    fun submitSchedule(caption: String, link: String, text: String) {
        // Set before any request goes out, so a response that never clears it leaves the screen
        // open.
        hasChanges = true

        pendingRequests = 1

        // 0 equals View.VISIBLE, so this marks the screen as processing and shows the dialog.
        onProcessingStateChanged(0)

        val alreadyScheduledDates = if (isEditing) item!!.dates else setOf()
        // Shadows the field with plain Dates so they compare with the post's dates by value.
        val times = times.map { it.time }
        // Example: the post had targets {A, B} and times {t1, t2}, and the screen now has {B, C}
        // and {t2, t3}. That gives removed [A], retained [B], added [C], removed times [t1],
        // retained times [t2] and added times [t3]. For a new or duplicated post, everything
        // counts as added.
        val removedTargets = if (isEditing) item!!.targets.filter { it !in targets } else listOf()
        val retainedTargets = if (isEditing) item!!.targets.filter { it in targets } else listOf()
        val addedTargets = if (isEditing) targets.filter { it !in item!!.targets } else targets
        val removedTimes = if (isEditing) item!!.dates.filter { it !in times } else listOf()
        val retainedTimes = if (isEditing) item!!.dates.filter { it in times } else listOf()
        val addedTimes = if (isEditing) times.toMutableList().apply { retainAll { it !in alreadyScheduledDates } } else times

        // Nothing new was added, so no post has to be created; only deletions and an edit of the
        // remaining posts can be needed.
        if (addedTargets.isEmpty() && addedTimes.isEmpty()) {
            if (removedTargets.isNotEmpty() || removedTimes.isNotEmpty()) {
                pendingRequests++

                scheduleDelete(
                    item!!.postIds.filterKeys { it.first in removedTargets || it.second in removedTimes }.values,
                    null
                )
            }

            if (retainedTargets.isNotEmpty() || retainedTimes.isNotEmpty()) {
                val ids = item!!.postIds.filterKeys { it.first in retainedTargets || it.second in retainedTimes }.values
                val item = item!!
                val design = project.designs.firstOrNull { it.id == item.designId }

                // Without regeneration and with identical texts there is nothing to edit, so the
                // main request's count is dropped at once.
                if (!useNewVersion &&
                    caption == item.caption &&
                    link == item.link &&
                    text == item.text
                ) {
                    // Uses the same lock as onRequestsDone, so the decrement and the check there
                    // do not interleave.
                    synchronized(this) {
                        pendingRequests--
                    }
                    onRequestsDone()
                    return
                }

                val joParams = JSONObject()
                    .put("post_ids", ids.fold(JSONArray()) { acc, s -> acc.put(s) })
                    .put("regenerate_image", if (useNewVersion) "1" else "0")
                    .apply {
                        // edit_data is sent only when caption, link or text differ, so a pure
                        // image regeneration sends just the ids and the flag.
                        if (caption != item.caption || link != item.link || text != item.text) {
                            put(
                                "edit_data",
                                JSONObject()
                                    .put(
                                        "additional_data",
                                        JSONObject()
                                            .also {
                                                // An empty caption or link is left out, while text
                                                // is always sent, even when empty.
                                                if (caption.isNotEmpty())
                                                    it.put("caption", caption)

                                                if (link.isNotEmpty())
                                                    it.put("link", link)

                                                it.put("text", text)

                                                // Dimensions are keyed by design id and converted by
                                                // toPixels from the design's unit, which is empty
                                                // when null. If the design is no longer in the
                                                // project, the key is omitted.
                                                design?.let { d ->
                                                    it.put(
                                                        "design_dimensions",
                                                        JSONObject().also { dimensions ->
                                                            listOf(d).forEach { f ->
                                                                dimensions.put(
                                                                    f.id.toString(),
                                                                    JSONObject()
                                                                        .put("width", toPixels(f.unit.orEmpty(), f.width.toFloat(), 96f))
                                                                        .put("height", toPixels(f.unit.orEmpty(), f.height.toFloat(), 96f))
                                                                )
                                                            }
                                                        }
                                                    )
                                                }
                                            }
                                    )
                            )
                        }
                    }

                FirestarterK<JSONObject>("schedulepost/editpost", joParams.toJsonRequestBody()) { handleScheduleEditResponse(it) }
                return
            }

            // Neither targets nor times remain, so only a delete can have been sent.
            pendingRequests--
            onRequestsDone()
        } else {
            // Removed and retained together cover all of the post's old targets and times. When
            // editing, every existing post id is therefore deleted and all posts are recreated
            // below. A duplicate leaves these lists empty and deletes nothing.
            if (removedTargets.isNotEmpty() || retainedTargets.isNotEmpty() || removedTimes.isNotEmpty() || retainedTimes.isNotEmpty()) {
                pendingRequests++

                scheduleDelete(
                    item!!.postIds.filterKeys { it.first in removedTargets || it.first in retainedTargets || it.second in removedTimes || it.second in retainedTimes }.values,
                    null
                )
            }

            Analytics.track("Scheduled new post", mapOf("targets" to targets.size.toString()))

            // Shadows item with the design at itemIndex, which onCreateFromBundle looked up from
            // the post's designId.
            val item = project.designs[itemIndex]

            // A single request carries every schedule time, formatted with
            // DateSerialization.formatter, and every current target. Each target has its own
            // additional_data.
            val joParams = JSONObject()
                .put("project_id", item.projectId)
                .put("design_id", item.id)
                .put("schedule_times", times.fold(JSONArray()) { acc, t -> acc.put(DateSerialization.formatter.format(t)) })
                .put(
                    "targets",
                    targets.fold(JSONArray())
                    { acc, target ->
                        acc.put(
                            JSONObject()
                                .put("social_network_type", target.network.lowerCaseName())
                                .also {
                                    // The network id is sent only when non-empty. The token object
                                    // is sent only when a token exists, and its secret only when
                                    // non-null.
                                    if (target.socialId.isNotEmpty())
                                        it.put("social_network_id", target.socialId)
                                    if (target.token.isNotEmpty())
                                        it.put("access_token", JSONObject().apply {
                                            put("token", target.token)
                                            target.tokenSecret?.let { put("secret", it) }
                                        })
                                }
                                .put(
                                    "additional_data",
                                    JSONObject()
                                        .also {
                                            if (caption.isNotEmpty())
                                                it.put("caption", caption)

                                            if (link.isNotEmpty())
                                                it.put("link", link)

                                            it.put("text", text)

                                            it.put(
                                                "design_dimensions",
                                                JSONObject().also { dimensions ->
                                                    listOf(item).forEach { f ->
                                                        dimensions.put(
                                                            f.id.toString(),
                                                            JSONObject()
                                                                .put("width", toPixels(f.unit.orEmpty(), f.width.toFloat(), 96f))
                                                                .put("height", toPixels(f.unit.orEmpty(), f.height.toFloat(), 96f))
                                                        )
                                                    }
                                                }
                                            )

                                            it.put("post_to_page", if (target.isPage) "1" else "0")

                                            // The board whose targetId equals this target's
                                            // socialId is attached. A target without a chosen
                                            // board gets no board fields.
                                            boards.firstOrNull { board -> board.targetId == target.socialId }?.let { board ->
                                                it
                                                    .put("board_id", board.id)
                                                    .put("board_name", board.name)
                                            }
                                        }
                                )
                        )
                    }
                )

            FirestarterK<JSONObject>("schedulepost/", joParams.toJsonRequestBody()) { handleScheduleNewResponse(it) }
        }
    }

    /**
     * Called by submitSchedule and, through the response handlers, once per finished request. It
     * only acts when no requests remain.
     */
    fun onRequestsDone() {
        synchronized(this) {
            // The check is less than 1 rather than equal to 0, so a count that dropped below zero
            // still ends the flow.
            if (pendingRequests < 1) {
                // hasChanges still true means the round did not succeed. The dialog closes and
                // isProcessing resets so the user can submit again.
                if (hasChanges) {
                    dismissProgressDialog()
                    isProcessing = false
                } else {
                    // Drops the cached post list so it is loaded again.
                    Cache.scheduledPosts = null

                    toast(R.string.finished)
                    if (isEditing) {
                        item?.let {
                            // Drop the cached images so that the edited post shows up to date
                            invalidateImage(it.imageUrl)
                            invalidateImage(it.thumbnailUrl)
                        }
                    }
                    // Announces the change to listeners, and RESULT_OK tells the calling screen
                    // that a post was scheduled.
                    Event("cmdPostScheduled").postDelayed(0L)

                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
        }
    }

    override val layoutRes get() = R.layout.activity_schedule_post

    /**
     * Only an existing post that is not being duplicated gets the apply-and-delete menu; otherwise
     * 0 is returned.
     */
    override val menuRes get() = if (item != null && !isDuplicating) R.menu.apply_and_delete else 0

    fun hasCollapsingToolbar() = true

    /** Whether the screen shows its two panes side by side (a tablet in landscape); the target grid then takes the landscape width. */
    fun isDualPane() = isTablet && isLandscape

    /** The status bar colour while the collapsing toolbar's image shows through it ([setTransparentStatusBar]). */
    private var opaqueStatusBarColor: Int? = null

    /**
     * While the toolbar's scrim is hidden the status bar is see-through over the header image, with
     * light icons; once the scrim shows, the bar gets its colour and icons back.
     */
    fun setTransparentStatusBar(transparent: Boolean) {
        if (transparent) {
            if (opaqueStatusBarColor == null)
                // The colour is saved only on the first transparent call, so repeated calls do not
                // overwrite it with TRANSPARENT before it can be restored.
                opaqueStatusBarColor = window.statusBarColor
            window.statusBarColor = android.graphics.Color.TRANSPARENT
        } else {
            opaqueStatusBarColor?.let { window.statusBarColor = it }
            opaqueStatusBarColor = null
        }
        setLightStatusBarIcons(transparent)
    }

    /** The selected networks changed: the characters-left count follows their limits. */
    fun updateViews() {
        checkCharacterLimits()
    }

    override fun isSelectionEnabled() = false

    override fun isRefreshable() = false

    override fun hasFixedSize() = true

    override fun refreshFromNetwork() {}

    /**
     * The grid width in dp from screenSizeDp (2 is passed for dual pane), minus 24, divided by 56
     * per column. Example: 400 dp gives (400 - 24) / 56 = 6 columns. An empty grid uses 1 so the
     * add-empty row spans it.
     */
    override val spanCount: Int get() = if (isEmpty()) 1 else (resources.configuration.screenSizeDp(true, if (isDualPane()) 2 else 1).x - 24) / 56

    /**
     * True when an edited post's image is older than its design and the user has not chosen to
     * apply the new version. In that case the old image shows beside the design and the apply
     * action is offered.
     */
    fun isRescheduleNeeded() = isEditing && isTimeOutdated && !useNewVersion

    fun isLinkedInPage(target: SocialTarget) = target.network == App.LINKEDIN && target.isPage

    /**
     * Both modes hide the apply button and the old post image. Full width stretches the design to
     * the parent's end; otherwise a cloned ConstraintSet pins the design to the bottom, start and
     * end of clPreview.
     */
    fun setPreviewFullWidth(full: Boolean) {
        bApply.hide()

        ivPost.visibility = View.GONE

        if (full) {
            (ivDesign.layoutParams as ConstraintLayout.LayoutParams).let {
                it.endToStart = ConstraintLayout.LayoutParams.UNSET
                it.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            }
        } else {
            ConstraintSet().run {
                clone(clPreview)
                connect(R.id.ivDesign, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                connect(R.id.ivDesign, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
                connect(R.id.ivDesign, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
                applyTo(clPreview)
            }
        }
    }

    /**
     * Returns true when the text is too long for any selected network, which stops the submit
     * button. Example: a limit of 280 with a 23-character link leaves 280 - 23 - 1 = 256, so a
     * 260-character text shows 4 and sets the error.
     */
    fun checkCharacterLimits(text: String = etText.trimmedText, updateUi: Boolean = true): Boolean {
        // Only networks with a selected target count. Pinterest's limit is not reduced by the
        // link.
        val characterLimits = SocialTarget.characterLimits.filter { limit -> targets.any { it.network == limit.first } }.map { (net, initialLimit) ->
            var limit = initialLimit
            // The link is appended to the text, separated by one character
            if (net != App.PINTEREST && etLink.trimmedText.isNotEmpty())
                limit = limit - etLink.trimmedText.length - 1

            net to limit
        }

        return if (characterLimits.isEmpty()) {
            tvCharactersLeft.visibility = View.GONE
            false
        } else {
            tvCharactersLeft.visibility = View.VISIBLE
            // The counter always uses the first limit, and abs shows an overflow as a positive
            // distance.
            tvCharactersLeft.text = abs(characterLimits.first().second - text.length).toLocalizedString()

            // The error names the first limit exceeded. It is set even when updateUi is false;
            // that flag only skips resetting the background and the error.
            characterLimits.firstOrNull {
                text.length > it.second
            }?.let {
                tvCharactersLeft.setBackgroundResource(R.drawable.error_rectangle_gray_stroke_rounded)
                etText.error = formatString(R.string.text_must_not_exceed_d1_symbols_for_s2, it.second, it.first.displayName)
                true
            } ?: false.also {
                if (updateUi) {
                    tvCharactersLeft.setBackgroundResource(R.drawable.gray_rectangle_stroke_rounded_16dp)
                    etText.removeErrorWhenTyping()
                }
            }
        }
    }

    /**
     * Shows the design, loading it fresh on retry or after a regeneration event, or the post's own
     * image for published, failed or design-less posts.
     */
    fun loadPreview(initial: Boolean = false, retry: Boolean = false) {
        val screenSize = screenSize
        // The post's size scaled to fit the screen below the action bar; null for a new post.
        val postSize = item?.size?.let { size ->
            Size(size.width, size.height).scaledToFit(Size(screenSize.x, screenSize.y - ToolbarActivity.actionBarHeight))
        }
        val item = item

        // The design branch runs when the design is known or the post is not being edited, and the
        // post is new, a duplicate or still pending. Published or failed posts, and edits whose
        // design is gone, fall to the else branch.
        if ((itemIndex >= 0 || !isEditing) && (isDuplicating || item == null || !item.isPublished && !item.hasFailed)) {
            val index = itemIndex
            val design = project.designs.getOrNull(index)
            // Gets half the screen width while a reschedule is needed, because the old image takes
            // the other half.
            val designSize = design?.let {
                fitSize(
                    Size(it.width, it.height),
                    Size(if (isRescheduleNeeded()) screenSize.x / 2 else screenSize.x, screenSize.y - ToolbarActivity.actionBarHeight),
                    1f
                )
            }

            if (initial) {
                // The old post image goes into ivPost with a placeholder of its known size. If no
                // usable size is known, it is fitted to the view.
                if (isRescheduleNeeded()) {
                    val size = postSize ?: designSize
                    val request = requestImage(item!!.imageUrl, Picasso.Priority.HIGH)
                    if (size != null && size.width > 0f && size.height > 0f) {
                        request.withPlaceholder(placeholderFor(size, null), true)
                        request.resizeTo(size.width, size.height)
                    } else {
                        request.fitToView()
                    }
                    request.keyedBy(item.imageUrl).into(ivPost)
                } else {
                    setPreviewFullWidth(initial)
                }
            }

            if (design != null) {
                val request = requestImage(design.getUrl("/344/"), Picasso.Priority.HIGH)
                // Picasso's NO_STORE policies keep a locally modified design out of the disk and
                // memory caches, so later loads fetch it again.
                if (project.isLocallyModified)
                    request.networkPolicy(NetworkPolicy.NO_STORE).memoryPolicy(MemoryPolicy.NO_STORE)

                // designSize is non-null here because design is. Zero sizes fall back to 300 by
                // 150, and the result goes to PreviewLoadCallback with the design, size, retry
                // flag and index.
                request.withPlaceholder(placeholderFor(designSize!!, null), retry)
                    .resizeTo(
                        if (designSize.width > 0f) designSize.width else 300f,
                        if (designSize.height > 0f) designSize.height else 150f
                    )
                    .loadInto(ivDesign, this) { success ->
                        PreviewLoadCallback(design, designSize, retry, index)(this, success)
                    }
            }
        } else {
            // item is non-null here: this branch needs either an edit without a design, and
            // isEditing implies a post, or a published or failed post.
            val post = item!!
            ivDesign.adjustViewBounds = true

            if (initial)
                setPreviewFullWidth(initial)

            if (postSize != null && postSize.width > 0f && postSize.height > 0f) {
                requestImage(post.imageUrl, Picasso.Priority.HIGH)
                    .withPlaceholder(placeholderFor(postSize, null), true)
                    .resizeTo(postSize.width, postSize.height)
                    .keyedBy(post.imageUrl)
                    .into(ivDesign)
            } else {
                // Without a usable size, the loaded bitmap is handed to PreviewBitmapLoader
                // together with the screen size and the post.
                requestImage(post.imageUrl, Picasso.Priority.HIGH).intoTarget(this) { bitmap ->
                    PreviewBitmapLoader(screenSize, post)(this, bitmap)
                }
            }
        }
    }

    override fun onCreateFromBundle(savedInstanceState: Bundle?) {
        if (item != null)
            // Stays -1 when the post's design is no longer in the project. Most later branches
            // check for that.
            itemIndex = project.designs.indexOfFirst { it.id == item!!.designId }

        if (item == null)
            setTitle(R.string.new_post)
        else if (isEditing)
            setTitle(R.string.edit_post)
        else if (isDuplicating)
            setTitle(R.string.action_duplicate)
        else
            setTitle(null)

        super.onCreateFromBundle(savedInstanceState)

        scheduler.socialAccountList.set(recyclerView)
        scheduler.button.schedulePost.set(bSubmit)
        scheduler.button.applyChanges.set(bApply)
        scheduler.textField.text.set(etText)
        scheduler.textField.board.set(etBoard)
        scheduler.textField.link.set(etLink)
        scheduler.textField.caption.set(etCaption)
        scheduler.button.clearCaption.set(bClearCaption)

        // The screen closes when the project has no remote id or no designs, or when the formats
        // repository lacks formats the user needs.
        if (project.remoteId.isEmpty() || project.designs.isEmpty() || !Dorderio.formatsRepository.hasFormats || (isBusinessUser() && !Dorderio.formatsRepository.hasCompanyFormats) || !Dorderio.formatsRepository.hasNetworkFormats) {
            finish()
        } else {
            sv.setOnApplyWindowInsets { insets ->
                (clPreview.layoutParams as ViewGroup.MarginLayoutParams).topMargin = -insets.systemWindowInsetTop
                clPreview.requestLayout()
                updateScrimHeight(insets.systemWindowInsetTop)
            }

            item?.let { item ->
                if (savedInstanceState == null) {
                    etText.setText(item.text)
                    etCaption.setText(item.caption)
                    // A copied post keeps its link only when it has a Pinterest target; an edit
                    // always keeps it.
                    if (!isEditing) {
                        if (item.targets.any { it.network == App.PINTEREST })
                            etLink.setText(item.link)
                    } else {
                        etLink.setText(item.link)
                    }
                    etBoard.setText(item.boards.firstOrNull()?.name)
                }

                // A published or failed post opens read-only: its fields are disabled, and its
                // time and outcome are shown.
                if (!isEditing && !isDuplicating) {
                    etText.isEnabled = false
                    etCaption.isEnabled = false
                    etLink.isEnabled = false
                    etBoard.isEnabled = false

                    tvTime.text = item.timeText
                    tvTime.visibility = View.VISIBLE

                    if (item.isPublished)
                        llSuccess.visibility = View.VISIBLE
                    else
                        llFailure.visibility = View.VISIBLE
                }
            }

            if (itemIndex < 0) {
                tvMessage.visibility = View.VISIBLE

                setPreviewFullWidth(true)
            } else {
                // Only an edit that has not already chosen the new version can be outdated.
                isTimeOutdated = if (isEditing && !useNewVersion) {
                    val item = item!!
                    item.imageTimestamp < project.designs[itemIndex].lastModified
                } else false
            }

            loadPreview(true)

            etText.addTextChangedListener {
                checkCharacterLimits(it.toString())
            }

            etLink.addTextChangedListener {
                checkCharacterLimits()
            }

            // On finger up this opens the picker for the first Pinterest target. Returning false
            // lets the field handle the touch as usual.
            etBoard.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_UP)
                    targets.firstOrNull { it.network == App.PINTEREST }?.let { showBoardPicker(it) }

                false
            }

            bClearCaption.setOnClickListener {
                etCaption.text!!.clear()
                etCaption.clearFocus()
            }

            bApply.run {
                setOnLongClickListener(
                    TooltipLongClickListener(
                        R.string.apply,
                        this
                    )
                )

                // Choosing the new version turns off isRescheduleNeeded, so the preview goes back
                // to the design alone and the menu drops the apply item.
                setOnClickListener {
                    useNewVersion = true
                    setPreviewFullWidth(false)
                    loadPreview()
                    invalidateOptionsMenu()
                }
            }

            bSubmit.run {
                setOnLongClickListener(
                    TooltipLongClickListener(
                        R.string.schedule_post,
                        this
                    )
                )

                setOnClickListener {
                    // Ignored while processing or while the text breaks a character limit.
                    if (!isProcessing && !checkCharacterLimits())
                        submitSchedule(etCaption.trimmedText, etLink.trimmedText, etText.trimmedText)
                }
            }

            // A read-only post offers duplication instead of submission. It restarts this screen
            // with the same intent plus DUPLICATING.
            if (item != null && !isDuplicating && !isEditing) {
                bDuplicate.show()
                bDuplicate.run {
                    setOnLongClickListener(
                        TooltipLongClickListener(
                            R.string.action_duplicate,
                            this
                        )
                    )

                    setOnClickListener {
                        startActivity(Intent(intent).putExtra("DUPLICATING", true))
                    }
                }
            } else {
                bSubmit.show()
            }
        }
    }

    /**
     * Replaces the target [matches] finds with [target], or adds [target] before the trailing add
     * button (the placeholder of network THIS) when the list has no such target.
     */
    fun addOrUpdateItem(target: SocialTarget, matches: (SocialTarget) -> Boolean) {
        if (updateItem(target, matches)) return
        val addButton = items.indexOfLast { it.network == App.THIS }
        add(if (addButton >= 0) addButton else items.size, target)
    }

    /**
     * Runs after sign-in. Updated targets replace their grid entries, and added and updated
     * targets leave pendingTargets. The submit button is then pressed in code to try scheduling
     * again.
     */
    override fun onTargetsUpdated(added: ArrayList<SocialTarget>, updated: ArrayList<SocialTarget>) {
        updated.forEach { target ->
            addOrUpdateItem(target, SameTargetPredicate(target))
        }

        pendingTargets?.removeAll(added)
        pendingTargets?.removeAll(updated)

        bSubmit.callOnClick()
    }

    override fun authenticate(target: SocialTarget) {
        authenticate(listOf(target))
    }

    /** The sign-in's progress (View.VISIBLE = 0) shows as the processing state. */
    override fun setProgressVisibility(visibility: Int) = onProcessingStateChanged(visibility)

    /**
     * Only 0 (View.VISIBLE) counts as processing; any other value ends it.
     */
    fun onProcessingStateChanged(state: Int) {
        isProcessing = state == 0

        if (isProcessing)
            showProgressDialog(R.string.processing)
        else
            dismissProgressDialog()
    }

    fun currentTargets(): List<SocialTarget> = targets.toList()

    /**
     * Type 1 marks the last item exactly when setItems appends the add item: for a new, duplicated
     * or edited post.
     */
    override fun getItemViewType(position: Int): Int = when {
        isEmpty() -> 2
        (item == null || isDuplicating || isEditing) && position == items.lastIndex -> 1
        else -> 0
    }

    override fun getItemLayoutId(viewType: Int) = when (viewType) {
        2 -> R.layout.item_social_page_add_empty
        1 -> R.layout.item_social_page_add
        else -> R.layout.item_social_page
    }

    /**
     * Also empty when the first item is the add placeholder, meaning no real target comes before
     * it.
     */
    override fun isEmpty(): Boolean =
        super.isEmpty() || items.firstOrNull()?.network == App.THIS

    override fun onCreateViewHolder(viewType: Int, v: View): RecyclerViewHolder<SocialTarget> = when (viewType) {
        2 -> AddEmptyViewHolder(v)
        1 -> AddViewHolder(v)
        else -> ViewHolder(v)
    }

    /**
     * Networks that can post neither directly nor via API show a tinted bell icon, as reminders.
     * Others load the avatar through NetworkAvatarLoader.
     */
    inner class ViewHolder(v: View) : RecyclerItemViewHolder(v) {
        val imageView: ImageView = v.findViewById(R.id.ivImage)
        val networkView: ImageView = v.findViewById(R.id.ivNetwork)

        override fun bind(position: Int, item: SocialTarget) {
            if (!item.network.canPostDirectly && !item.network.canPostViaApi) {
                cancelImage(imageView)
                imageView.setImageDrawable(
                    tint(
                        drawable(R.drawable.ic_notifications_24dp, this@SchedulePostActivity),
                        foregroundColor(this@SchedulePostActivity)
                    )
                )
            } else {
                loadImage(item.picture, imageView, modification = NetworkAvatarLoader(item))
            }

            networkView.setImageResource(item.network.iconRes)
            // The Facebook badge uses a solid circle and the others a stroked one, each tinted in
            // the network's colour.
            networkView.setBackgroundResource(if (item.network == App.FACEBOOK) R.drawable.solid_circle_black else R.drawable.solid_circle_black_stroke)
            networkView.background.setTintColor(colorOf(item.network.colorRes, itemView), 0, itemView.context)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun setItems(l: Collection<SocialTarget>?) {
        val wasEmpty = isEmpty()

        l?.let {
            lifecycleScope.launchIgnoreError {
                // === Links ===
                val linkVisibility = if (isEditing && item!!.link.isNotEmpty() || l.any { it.network == App.PINTEREST }) View.VISIBLE else View.GONE

                vDividerLink?.visibility = linkVisibility
                etLink?.visibility = linkVisibility

                // === Captions ===
                val captionVisibility = if (l.any { it.network == App.LINKEDIN }) View.VISIBLE else View.GONE

                vDividerCaption?.visibility = captionVisibility
                llCaptionNetworks?.visibility = captionVisibility
                rlCaption?.visibility = captionVisibility

                // The default caption is filled in only when the caption is empty, so user text is
                // kept.
                if (captionVisibility == View.VISIBLE && etCaption?.trimmedText?.isEmpty() == true)
                    etCaption?.setText(R.string.posted_by_the_dorderio_scheduling_engine_check_it_out_at_dorderio_com)

                // === Boards ===

                l.filter { it.network == App.PINTEREST }.let { pinterestTargets ->
                    llBoardNetworks?.visibility = if (pinterestTargets.isNotEmpty()) View.VISIBLE else View.GONE
                    // A single Pinterest target uses etBoard. Several targets each get a row in
                    // llMultipleBoards, which is rebuilt from scratch on every call.
                    etBoard?.visibility = if (pinterestTargets.size == 1) View.VISIBLE else View.GONE
                    llMultipleBoards?.removeAllViews()

                    if (pinterestTargets.size > 1) {
                        pinterestTargets.forEach { target ->
                            llMultipleBoards?.inflate(R.layout.item_additional_board, false)?.run {
                                findViewById<android.widget.TextView>(R.id.tvProfileName).text = target.name

                                findViewById<android.widget.TextView>(R.id.etAdditionalBoard).let { etBoard ->
                                    boards.firstOrNull { it.targetId == target.socialId }?.let { board ->
                                        etBoard.text = board.name
                                    }

                                    // Rows for a read-only post are disabled. Editable rows open
                                    // the picker for their own target.
                                    if (!isEditing && !isDuplicating) {
                                        etBoard.isEnabled = false
                                    } else {
                                        etBoard.setOnTouchListener { _, event ->
                                            if (event.action == MotionEvent.ACTION_UP)
                                                showBoardPicker(target)

                                            false
                                        }
                                    }
                                }

                                llMultipleBoards?.addView(this)
                            }
                        }
                    }
                }
            }
        }

        (if (itemIndex >= 0 && l != null && (item == null || isDuplicating || isEditing)) {
            // Trailing item for the add button
            l.toMutableList().apply {
                add(SocialTarget(App.THIS, "add", "", null, ""))
            }
        } else {
            l
        }).let { super.setItems(it) }

        // Runs after the base list is set, so isEmpty reflects the new items when the span count
        // is reset.
        lifecycleScope.launchIgnoreError {
            if (wasEmpty != isEmpty())
                (recyclerView.layoutManager as? GridLayoutManager)?.spanCount = spanCount
        }
    }

    override fun onItemClick(position: Int, v: View) {
        val item = items[position]

        // No tooltip for the last item, the add button, or for the only item when there is no
        // design.
        if (!(itemIndex < 0 && items.size == 1) && position != items.lastIndex) {
            if (item.network.canPostDirectly || item.network.canPostViaApi)
                v.showToolTip(item.name)
            else
                showToolTip(R.string.reminders, v)
        }
    }

    /**
     * For a read-only post, tapping only shows the item's name. Otherwise the picker opens with
     * the post as JSON and the current targets, and its result comes back to onActivityResult
     * under request code 9104.
     */
    fun onAddClick(position: Int, v: View) {
        val item = item

        if (item != null && !isDuplicating && !isEditing) {
            v.showToolTip(items[position].name)
        } else {
            val pairs = arrayOf(
                "item" to item?.toJson(),
                "TARGETS" to serialize(SocialTargetSetTypeTokenSecond(), targets)
            )
            AnkoInternals.internalStartActivityForResult(this, SocialTargetPickerActivity::class.java, 9104, pairs)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The picker result is read whatever the resultCode, but only when the intent carries
        // TARGETS.
        if (requestCode == 9104) {
            if (data != null) {
                val pickerTargets = data.jsonExtra("TARGETS", SocialTargetSetTypeToken())
                if (pickerTargets != null) {
                    // New targets reset pendingTargets and, while a reschedule is needed, restore
                    // the split preview layout. A pure removal only drops the deselected targets
                    // from pendingTargets.
                    if ((pickerTargets - targets).isNotEmpty()) {
                        pendingTargets = null

                        if (isRescheduleNeeded())
                            setPreviewFullWidth(false)
                    } else {
                        pendingTargets?.removeAll(targets - pickerTargets)
                    }

                    // The set is replaced in the picker's order before the grid is rebuilt from
                    // it.
                    targets.clear()
                    targets.addAll(pickerTargets)

                    setItems(pickerTargets)
                }
            }

            return
        }

        // Other request codes go to the base class, the Facebook callback manager and the event
        // bus.
        super.onActivityResult(requestCode, resultCode, data)

        callbackManager.onActivityResult(requestCode, resultCode, data)
        Event("cmdSchedulerOnActivityResult", null, requestCode, null, resultCode, data).postDelayed(0L)
    }

    /**
     * project, item and the mode flags are read before super.onCreate runs. A missing project
     * becomes an empty Project, which onCreateFromBundle then closes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        project = intent.extractProject() ?: Project()
        item = intent.extras?.jsonValue("item", ScheduledPostTypeToken())
        // Saved state takes priority over the intent, so a recreated duplicate stays a duplicate.
        isDuplicating = savedInstanceState?.getBoolean("DUPLICATING") ?: intent.getBooleanExtra("DUPLICATING", false)
        isEditing = !isDuplicating && item?.let { !it.isPublished && !it.hasFailed } == true
        useNewVersion = savedInstanceState?.getBoolean("USE_NEW_VERSION", useNewVersion) ?: useNewVersion

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("BOARDS"))
                boards.addAll(savedInstanceState.jsonValue("BOARDS", ScheduledPostItemListTypeToken()) ?: listOf())

            if (savedInstanceState.containsKey("TARGETS"))
                targets.addAll(savedInstanceState.jsonValue("TARGETS", SocialTargetSetTypeTokenAlt()) ?: setOf())

            if (savedInstanceState.containsKey("TIMES"))
                // Each saved time is parsed back with the same formatter used to save it; an
                // unparsable string throws.
                times.addAll(savedInstanceState.getStringArray("TIMES")!!.map {
                    Calendar.getInstance().apply { time = DateSerialization.formatter.parse(it)!! }
                })
        } else if (item != null && !isDuplicating) {
            // Without edit rights and without team access, an existing post opens with no targets.
            if (isEditing || hasTeamAccess()) {
                targets.addAll(item!!.targets)

                if (isEditing)
                    times.addAll(item!!.dates.map { date -> Calendar.getInstance().apply { time = date } })

                boards.addAll(item!!.boards.filter { board -> targets.any { it.socialId == board.targetId } })
            }
        } else {
            // New posts start no earlier than 20 minutes from now, rounded by roundMinutes.
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.MINUTE, 20)
            ScheduledPost.roundMinutes(calendar)
            val earliestTime = calendar.time

            // The "index" extra chooses the design; without it the post's designId is used.
            val design = project.designs.getOrNull(intent.getIntExtra("index", -1))
                ?: project.designs.firstOrNull { d -> item?.designId == d.id }

            val item = item
            if (isDuplicating && item != null) {
                targets.addAll(item.targets)
                // A duplicate keeps only times after the earliest allowed time.
                times.addAll(item.dates.filter { it.after(earliestTime) }.map { date -> Calendar.getInstance().apply { time = date } })
            } else {
                val format = if (usesLegacyFormats()) design?.format else design?.getFormatName(project, false)

                val platform = if (format != null)
                    Dorderio.formatsRepository.formats.firstOrNull { it.key == format }?.platform
                else null

                // The network is guessed from the design's format. Scanning the App values in
                // reverse lets later values win, and the "_fb_" check is the fallback. All
                // connected targets of that network are preselected.
                val network = if (format != null) {
                    App.values().reversed().firstOrNull {
                        format.contains(it.name, true) || platform != null && it.platform.contains(platform, true)
                    } ?: if (format.contains("_fb_", true)) App.FACEBOOK else null
                } else null

                if (network != null)
                    targets.addAll(connectedTargets().filter { it.network == network })
            }

            item?.let { post ->
                boards.addAll(post.boards.filter { board -> targets.any { it.socialId == board.targetId } })
            }

            date = intent.getSerializableExtra("DATE") as? LocalDate
        }

        super.onCreate(savedInstanceState)

        (collapsingToolbarLayout as? CollapsingToolbarLayoutWithScrimListener)?.setScrimListener { scrimShown ->
            setTransparentStatusBar(!scrimShown)
        }

        // On first creation of an editable post, the times fragment gets the current times and, if
        // set, the date. After recreation, the fragment is not shown again here.
        if (savedInstanceState == null && (item == null || isDuplicating || isEditing)) {
            val fragment = Screen.SCHEDULED_TIMES.create()
            fragment.ensureArguments(1)
            fragment.args.putStringArray("TIMES", times.map { DateSerialization.formatter.format(it.time) }.toTypedArray())
            date?.let { fragment.args.putSerializable("DATE", it) }
            showFragment(fragment, R.id.container)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val result = super.onCreateOptionsMenu(menu)
        // The menu's apply item shows only while a reschedule is needed and the toolbar is
        // collapsed past -4, where the floating bApply is hidden.
        menu.findItem(R.id.apply)?.isVisible = isRescheduleNeeded() && verticalOffset < -4
        return result
    }

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        (supportFragmentManager.findFragmentById(R.id.container) as? DatePickerDialog.OnDateSetListener)?.onDateSet(view, year, month, dayOfMonth)
    }

    override fun onDestroy() {
        // The Facebook callbacks are unregistered before the base teardown.
        callbackManager.release()

        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        if (boards.isNotEmpty())
            outState.putJson("BOARDS", boards, ScheduledPostItemListTypeTokenAlt())

        if (targets.isNotEmpty())
            outState.putJson("TARGETS", targets, SocialTargetSetTypeTokenAlt())

        // TIMES is written even when empty, so a restored screen always has that key.
        outState.putStringArray("TIMES", times.map { DateSerialization.formatter.format(it.time) }.toTypedArray())

        outState.putBoolean("USE_NEW_VERSION", useNewVersion)

        outState.putBoolean("DUPLICATING", isDuplicating)
    }

    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        (supportFragmentManager.findFragmentById(R.id.container) as? TimePickerDialog.OnTimeSetListener)?.onTimeSet(view, hourOfDay, minute)
    }

    override fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdScheduledTimeRemoved" -> {
                // event.number is the index in times, matching the fragment's list order.
                times.removeAt(event.number)
            }
            "cmdBoardSelected" -> {
                val board = event.obj as ScheduledPost.Board

                val index = boards.indexOfFirst { it.targetId == board.targetId }
                if (index > -1)
                    boards[index] = board
                else
                    boards.add(board)

                etBoard?.setText(board.name)

                var boardView: android.widget.TextView? = null
                llMultipleBoards?.let { group ->
                    val position = items.filter { it.network == App.PINTEREST }.indexOfFirst { it.socialId == board.targetId }
                    group.getChildAt(position)?.let {
                        boardView = it.findViewById(R.id.etAdditionalBoard)
                    }
                }
                boardView?.text = board.name
            }
            "cmdScheduledTimeAdded" -> {
                times.add(event.number, event.obj as Calendar)
            }
            "cmdEditorCloseAndGo" -> {
                finish()
            }
            "cmdScheduledTimeEdited" -> {
                times[event.number].timeInMillis = (event.obj as Calendar).timeInMillis
                // After an edit, the list is re-sorted ascending so indexes again match the
                // fragment's order.
                times.sortBy { it.timeInMillis }
            }
            "cmdOnTheFlyJpegIsNowThere" -> {
                // Reloads only when the event names this project's remote id and the current
                // design's id, which arrives in event.delay. A false flag makes the reload a
                // retry.
                if (event.text == project.remoteId && event.delay == project.designs.getOrNull(itemIndex)?.id) {
                    loadPreview(retry = event.flag == false)
                }
            }
            else -> super<Hilt_SchedulePostActivity>.onEventMainThread(event)
        }
    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        // Computed before super stores the new offset, so this.verticalOffset still holds the old
        // one. Example: going from -2 to -10 crosses -4, which hides bApply and shows the menu's
        // apply item.
        val changed = isRescheduleNeeded() && (if (this.verticalOffset < -4) verticalOffset >= -4 else verticalOffset < -4)

        super.onOffsetChanged(appBarLayout, verticalOffset)

        if (changed) {
            if (verticalOffset < -4)
                bApply.hide()
            else
                bApply.show()

            invalidateOptionsMenu()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.apply -> bApply.callOnClick()
        R.id.delete -> {
            if (!isProcessing) {
                // After confirmation, every post id of the item is deleted, and
                // DeleteResultHandler takes the result.
                confirmAction {
                    onProcessingStateChanged(0)
                    scheduleDelete(this@SchedulePostActivity.item!!.postIds.values, DeleteResultHandler(this@SchedulePostActivity))
                }
            }
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    companion object
}

/** The post's thumbnail (the model's pageThumbUrl). */
private val ScheduledPost.thumbnailUrl: String get() = pageThumbUrl
