/*
 * Lets the user compare each scheduled post's current image with its page's newer design and
 * choose, per post or for all posts at once, which ones to switch. The project and the post list
 * come from the intent. useNewVersion holds one flag per post, survives recreation, and is flipped
 * by the row and header apply buttons; each flip rebinds rows and relabels the submit button. Rows
 * wait for layout, then load page images sized from the list, ping the project when a page image
 * is missing, and cancel those pings when the row is unbound. Events about regenerated images
 * record page ids and rebind the affected rows.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.showViewToastRes
import com.dorderio.core.base.recycler.RecyclerViewHolder
import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.model.ScheduledPost
import com.dorderio.app.model.updateProject
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.getProjectFromIntent
import com.dorderio.app.utilities.loadPageImage
import com.dorderio.app.utilities.showErrorDialog
import com.dorderio.app.utilities.test.updateScheduledPosts
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.getBackgroundDarkColor
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.setIcon
import com.dorderio.core.util.getExtraFromIntent
import com.dorderio.core.util.markInvalidated
import com.dorderio.core.util.showToastRes
import com.dorderio.core.util.withNoCacheIfInvalidated
import com.dorderio.presentations.R
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.RequestCreator
import kotlinx.android.synthetic.main.activity_project_schedule_comparison.*
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

/**
 * Rows pair each post with a page through pageId, so every post's pageId must match a page in
 * project.pages before binding.
 */
class ProjectScheduleComparisonActivity : RecyclerActivity<ScheduledPost>() {
    companion object {}

    lateinit var project: Project
    lateinit var scheduledPosts: List<ScheduledPost>
    /**
     * One flag per post, indexed by list position; true means the post takes the new design.
     */
    lateinit var useNewVersion: BooleanArray

    /**
     * Page ids whose image was reported regenerated, backed by a ConcurrentHashMap and emptied in
     * onCreateFromBundle.
     */
    val regeneratedPostIds: MutableSet<Long> = Collections.newSetFromMap(ConcurrentHashMap())

    /**
     * event.text carries the project id and event.delay the page id, so only events for this
     * project touch rows.
     */
    override fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdOnTheFlyJpegIsNowThere" -> if (event.text == project.projectId.toString()) {
                val affected = items.filter { event.delay == it.pageId }
                for (item in affected) {
                    // Only a flag of false records the page; true or null still rebinds the row
                    // below without recording it.
                    if (event.flag == false) regeneratedPostIds += item.pageId

                    // Rebinding reloads the row's images, now passing the regenerated flag to
                    // loadPageImage and suppressing missing-image pings for recorded pages.
                    updateItem(item)
                }
            }
            "cmdEditorCloseAndGo" -> finish()
        }
    }

    override val layoutRes get() = R.layout.activity_project_schedule_comparison

    override fun showsHomeAsUp() = true

    override val spanCount: Int get() = 1

    override fun getCache(): List<ScheduledPost> = scheduledPosts

    /**
     * View type -2 is the header row; every other type uses the comparison cell.
     */
    override fun getItemLayoutId(viewType: Int) =
        if (viewType == -2) R.layout.item_scheduled_post_comparison_header else R.layout.item_scheduled_post_comparison

    /**
     * The project counts as editable exactly when its pages still need loading, which triggers
     * refreshFromNetwork.
     */
    override fun needsNetworkRefresh(): Boolean = project.needsReload()

    override fun createViewHolder(viewType: Int, v: View) =
        if (viewType == -2) HeaderViewHolder(this, v) else ViewHolder(v)

    override fun onCreateFromBundle(savedInstanceState: Bundle?) {
        super.onCreateFromBundle(savedInstanceState)

        updateScheduledPosts.postComparisonList.set(recyclerView)
        updateScheduledPosts.button.leaveAsIs.set(bSkip)
        updateScheduledPosts.button.update.set(bSubmit)

        regeneratedPostIds.clear()
        // A restored array may already hold a true flag, so the label is set here rather than left
        // at the layout's text.
        updateSubmitText()

        bSkip.setOnClickListener {
            // Result code 2 tells skipping apart from RESULT_OK, which submit and
            // onPostsRegenerated return.
            setResult(2)
            finish()
        }

        bSubmit.setOnClickListener {
            // With no post switched, submitting changes nothing, so the screen returns RESULT_OK
            // and closes.
            if (useNewVersion.none { it }) {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Reading a lateinit field before assignment throws, so all three are set before
        // super.onCreate; missing extras fall back to an empty Project and an empty list.
        project = intent.getProjectFromIntent() ?: Project()
        // ScheduledPostListType supplies the full List<ScheduledPost> type, which a plain class
        // literal would lose to erasure.
        scheduledPosts = intent.getExtraFromIntent<List<ScheduledPost>>("item", ScheduledPostListType()) ?: emptyList()
        // A saved array wins over a fresh one, so toggles survive recreation; a fresh array starts
        // all false, e.g. three posts give [false, false, false].
        useNewVersion = savedInstanceState?.getBooleanArray("USE_NEW_VERSION") ?: BooleanArray(scheduledPosts.size)

        super.onCreate(savedInstanceState)

        // The singular title is used only for exactly one post; zero or several posts get the
        // plural.
        setTitle(if (scheduledPosts.size == 1) R.string.update_scheduled_post else R.string.update_scheduled_posts)
    }

    /**
     * A non-null result replaces project and reloads the rows against its pages before
     * updateProject receives it; null shows an error and closes, since rows cannot bind without
     * pages.
     */
    override fun refreshFromNetwork() {
        project.fillPages(this, false) { project ->
            if (project != null) {
                this.project = project
                reloadItems()

                updateProject(project)
            } else {
                showErrorDialog()
                finish()
            }
        }
    }

    /**
     * Called after every change to useNewVersion: the update label while at least one flag is
     * true, done otherwise.
     */
    fun updateSubmitText() {
        bSubmit.setText(
            if (useNewVersion.any { it }) R.string.update_action
            else R.string.done
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBooleanArray("USE_NEW_VERSION", useNewVersion)
    }

    /** The address of the post's design image as the rows show it (its page's "/344/" image); empty when the page has none. */
    private val ScheduledPost.designUrl: String
        get() = project.pages.firstOrNull { it.id == pageId }?.getUrl("/344/").orEmpty()

    /**
     * Only status 200 counts as success. Marking the design and thumbnail URLs invalidated makes
     * later loads through withNoCacheIfInvalidated skip the cache. On any other status the error
     * dialog appears only if dismissProgressDialog returns true.
     */
    private fun onPostsRegenerated(response: ApiResponse<*>, postsToRegenerate: List<ScheduledPost>) {
        if (response.statusCode == 200) {
            showToastRes(R.string.finished)

            postsToRegenerate.forEach {
                markInvalidated(it.designUrl)
                markInvalidated(it.pageThumbUrl)
            }

            Event("cmdPostScheduled").postDelayed(0L)

            setResult(Activity.RESULT_OK)
            finish()
        } else if (dismissProgressDialog()) {
            showErrorDialog()
        }
    }

    inner class ViewHolder(v: View) : RecyclerItemViewHolder(v) {
        val modifiedDesignText = itemView.findViewById<TextView>(R.id.tvModifiedDesign)
        val modifiedPostText = itemView.findViewById<TextView>(R.id.tvModifiedPost)

        val designImage = itemView.findViewById<ImageView>(R.id.ivDesign)
        val postImage = itemView.findViewById<ImageView>(R.id.ivPost)

        /**
         * A tap flips only that position's flag, rebinds that row and relabels submit; a long
         * press shows the single-post hint.
         */
        val applyButton = itemView.findViewById<ImageView>(R.id.bApply).apply {
            updateScheduledPosts.cell.button.apply.set(this)
            setOnLongClickListener(ApplyLongClickListener(1, this@ProjectScheduleComparisonActivity, this@ViewHolder))
            setOnPositionClickListener { position ->
                useNewVersion[position] = !useNewVersion[position]
                notifyItemChanged(position)
                updateSubmitText()
            }
        }

        override fun bind(i: Int, item: ScheduledPost) {
            // indexOfFirst yields -1 when no page has the post's pageId, and the index access
            // below would then throw.
            val pageIndex = project.pages.indexOfFirst { it.id == item.pageId }
            val page = project.pages[pageIndex]
            val pageThumbUrl = page.getUrl("/344/")

            // A switched row shows only the new page image, in the post slot, with an undo icon;
            // an unswitched row shows the design and the current post side by side with a forward
            // arrow.
            if (useNewVersion[i]) {
                applyButton.setIcon(R.drawable.ic_undo_24dp)

                modifiedDesignText.visibility = View.GONE
                designImage.visibility = View.GONE

                // lastModified and scheduledAt are seconds scaled to milliseconds for Date, e.g.
                // 1_700_000_000 becomes 1_700_000_000_000.
                modifiedPostText.text = ScheduledPost.dateFormat.format(Date(page.lastModified * 1000))

                // Loading waits for layout because the target size comes from the list's size:
                // 1080 px wide with 8 dp at 21 px gives 540 + 21 = 561 px. For a project created
                // without opening, NO_STORE keeps the image out of Picasso's disk and memory
                // caches.
                onLaidOut(i) {
                    loadImageUrl(
                        url = pageThumbUrl,
                        target = postImage,
                        caller = this@ViewHolder,
                        modification = {
                            if (project.wasCreatedWithoutOpening())
                                it.networkPolicy(NetworkPolicy.NO_STORE).memoryPolicy(MemoryPolicy.NO_STORE)
                            loadPageImage(
                                it,
                                page,
                                this,
                                recyclerView.width / 2 + dpToPx(8).toInt(),
                                recyclerView.height / 2,
                                activity.getBackgroundDarkColor(),
                                item.pageId in regeneratedPostIds
                            )
                        },
                        onResult = { _, success ->
                            (recycler as? ProjectScheduleComparisonActivity)?.let { comparisonActivity ->
                                if (!success && dataPosition == i && item.pageId !in comparisonActivity.regeneratedPostIds) {
                                    // Pings only when the load failed, the holder still shows
                                    // position i and the page was not regenerated; pageIndex + 1
                                    // numbers pages from 1, matching cancelPings in onUnbindItem.
                                    comparisonActivity.project.pingMissing(comparisonActivity, pageIndex + 1, page, "/344/")
                                }
                            }
                        }
                    )
                }
            } else {
                applyButton.setIcon(R.drawable.ic_arrow_forward_24dp)

                modifiedDesignText.visibility = View.VISIBLE
                designImage.visibility = View.VISIBLE

                modifiedDesignText.text = ScheduledPost.dateFormat.format(Date(page.lastModified * 1000L))
                modifiedPostText.text = ScheduledPost.dateFormat.format(Date(item.scheduledAt * 1000L))

                // Shared by both loads below, differing only in the regenerated flag: the design
                // image passes whether its page is recorded, the post image always passes true.
                val modification = { it: Recycler<ScheduledPost>, it2: RequestCreator, regenerated: Boolean ->
                    loadPageImage(
                        it2,
                        page,
                        it,
                        it.recyclerView.width / 2 + dpToPx(8).toInt(),
                        it.recyclerView.height / 2,
                        it.activity.getBackgroundDarkColor(),
                        regenerated
                    )
                }

                onLaidOut(i) {
                    loadImageUrl(
                        url = pageThumbUrl,
                        target = designImage,
                        caller = this@ViewHolder,
                        modification = {
                            modification(this, it, item.pageId in regeneratedPostIds)
                        },
                        onResult = { _, success ->
                            (recycler as? ProjectScheduleComparisonActivity)?.let { comparisonActivity ->
                                if (!success && dataPosition == i && item.pageId !in comparisonActivity.regeneratedPostIds) {
                                    // Only the design image load pings on failure; the post image
                                    // load below has no onResult.
                                    comparisonActivity.project.pingMissing(comparisonActivity, pageIndex + 1, page, "/344/")
                                }
                            }
                        }
                    )

                    // The thumbnail bypasses the cache once marked invalidated, as
                    // onPostsRegenerated does after regenerating.
                    loadImageUrl(
                        url = item.pageThumbUrl,
                        target = postImage,
                        caller = this@ViewHolder,
                        modification = {
                            withNoCacheIfInvalidated(it, item.pageThumbUrl)
                            modification(this, it, true)
                        }
                    )
                }
            }
        }

        override fun onUnbindItem(i: Int, item: ScheduledPost) {
            val pageIndex = project.pages.indexOfFirst { it.id == item.pageId }
            // Uses the same 1-based page number as the pings in bind; a pageId with no page gives
            // -1 + 1 = 0.
            project.cancelPings(pageIndex + 1)
        }
    }

    /**
     * Subclassing TypeToken keeps List<ScheduledPost> available at runtime for Gson.
     */
    class ScheduledPostListType : TypeToken<List<ScheduledPost>>()
}

/** The screen hosting the list (what the cells' image loading reads colours from). */
private val Recycler<*>.activity: Activity? get() = hostActivity

/** [creator] with caching skipped when [path] was marked invalidated (the argument form the cells call it in). */
private fun withNoCacheIfInvalidated(creator: RequestCreator, path: String): RequestCreator = creator.withNoCacheIfInvalidated(path)

/**
 * The header row of the scheduled post comparison (layout item_scheduled_post_comparison_header):
 * its apply button switches every post to the new design, or all back when all already use it.
 */
class HeaderViewHolder(
    private val activity: ProjectScheduleComparisonActivity,
    v: View
) : RecyclerViewHolder<ScheduledPost>(activity, v) {
    // If every flag is true all are cleared, otherwise all are set: [true, false] becomes all
    // true, [true, true] all false. notifyDataSetChanged rebinds every row, this header's icon
    // included.
    private val applyButton: ImageView = v.findViewById<ImageView>(R.id.bApply).apply {
        setOnLongClickListener(ApplyLongClickListener(0, activity, this@HeaderViewHolder))
        setOnClickListener {
            val useNew = !activity.useNewVersion.all { it }
            activity.useNewVersion.fill(useNew)
            activity.notifyDataSetChanged()
            activity.updateSubmitText()
        }
    }

    override fun bind(position: Int, item: ScheduledPost) {
        // The undo icon appears only when every post uses the new version; an empty array also
        // counts as all true.
        applyButton.setIcon(if (activity.useNewVersion.all { it }) R.drawable.ic_undo_24dp else R.drawable.ic_arrow_forward_24dp)
    }
}

/**
 * The long click of a comparison screen's apply button: a toast next to it tells what a tap does
 * ([kind] 1: the row's post is updated to the new design; 0: the header's, every post).
 */
class ApplyLongClickListener(
    private val kind: Int,
    private val activity: ProjectScheduleComparisonActivity,
    private val holder: RecyclerViewHolder<*>
) : View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean {
        // A null view returns false, leaving the long click unconsumed; otherwise the toast
        // helper's result decides.
        val view = v ?: return false
        return view.showViewToastRes(if (kind == 1) R.string.update_scheduled_post else R.string.update_scheduled_posts)
    }
}
