/*
 * Binds one row of a projects list to either a print Project or a VideoProject. It fills the
 * title, page count, team badge, selection badge and cover image, and sends taps, long presses and
 * the more and pages buttons to a SelectionListener held only weakly. Actions that need a
 * project's pages go through withProjectDetails, which may fill the pages asynchronously and runs
 * the action only if the holder still shows the same data position. A print cover is first taken
 * from the offline cache, then retried over the network, then reloaded when the drawable's
 * intrinsic size differs from the size fitted at request time. A video cover is resolved on the IO
 * dispatcher and then drawn from the assembled file, an image part, a placeholder resource or a
 * video frame.
 */
package com.dorderio.app.activity.main

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.fragments.AnimatedPreview
import com.dorderio.app.fragments.FolderDragListener
import com.dorderio.app.model.Project
import com.dorderio.app.model.ProjectItem
import com.dorderio.app.model.Size
import com.dorderio.app.model.VideoPart
import com.dorderio.app.model.VideoProject
import com.dorderio.app.model.updateProject
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.aspectFitSize
import com.dorderio.app.utilities.fitPage
import com.dorderio.app.utilities.fitProject
import com.dorderio.app.utilities.fitSize
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.isPresentationsUnlocked
import com.dorderio.app.utilities.isVideoFlavor
import com.dorderio.app.utilities.placeholderDrawable
import com.dorderio.app.utilities.render
import com.dorderio.app.utilities.scaledSize
import com.dorderio.app.utilities.test.projects
import com.dorderio.app.widget.VideoAction
import com.dorderio.core.base.colorOrNull
import com.dorderio.core.base.dpAsPx
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.fadeIn
import com.dorderio.core.base.formatInt
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.string
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.RecyclerViewAdapter
import com.dorderio.core.util.checkInternetConnection
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.picasso
import com.dorderio.presentations.R
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.RequestCreator
import kotlinx.coroutines.withContext
import com.dorderio.core.util.ImageTint
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.min

/**
 * The projects list must be both the AnimatedPreview and the SelectionListener, so one object acts
 * as the recycler and receives every callback. With readOnly set, the more button is hidden, long
 * click is disabled and a tap only reports onProjectSelected.
 */
class ProjectViewHolder<T>(projectsRecycler: T, v: View, val readOnly: Boolean = false) : AnimatedPreview.ViewHolder<ProjectItem>(projectsRecycler, v) where T : AnimatedPreview<ProjectItem>, T : ProjectViewHolder.SelectionListener {
    companion object {
        /**
         * Concurrent set of encoded project ids shared by all holders. Membership is passed to
         * fitProject as a flag, and a project in it never gets the missing-preview error text
         * after both load attempts fail.
         */
        val cachedProjectIds = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

        /**
         * Ids of the projects whose first-page preview (the on-the-fly JPEG) was reported missing;
         * the projects list empties it when its screen is created.
         */
        val requestIdsWithoutPreviewUrls: MutableSet<Long> = Collections.newSetFromMap(ConcurrentHashMap<Long, Boolean>())
    }

    /**
     * NONE shows the more button and makes a long press start a drag. MULTI shows the numbered
     * selection badge. Any mode other than NONE makes a long press behave like a tap.
     */
    enum class SelectionMode {
        NONE, SINGLE, MULTI
    }

    /**
     * getSelectionIndex returns null for an unselected row; otherwise its number is shown in the
     * badge and the row is marked selected.
     */
    interface SelectionListener {
        val selectionMode: SelectionMode
        fun getSelectionIndex(itemIndex: Int): Int?
        fun onProjectSelected(item: ProjectItem)
        fun onProjectMenu(item: ProjectItem)
        fun openProject(project: ProjectItem)
        fun openOfflineProject(project: ProjectItem)
        fun canOpenProject(itemIndex: Int, project: ProjectItem): Boolean
    }

    /**
     * When this is false, withProjectDetails never calls fillPages and runs its action on the
     * project as it is.
     */
    val hasProjectDetails = projectsRecycler is RecyclerViewAdapter

    val listener get() = listenerRef.get()
    /**
     * Held weakly, so the holder does not keep the list alive. The listener getter can return
     * null, and every caller then skips the call.
     */
    val listenerRef = WeakReference<SelectionListener>(projectsRecycler)

    val titleView = v.findViewById<TextView>(R.id.tvTitle)
    val moreButton = v.findViewById<ImageView>(R.id.ivProjectMore)
    /**
     * These views are missing from some row layouts, so they are nullable and each use is
     * null-safe.
     */
    val teamView = v.findViewById<View>(R.id.tvTeam) as? TextView
    val pagesView = v.findViewById<View>(R.id.tvPages) as? TextView
    val selectedView = v.findViewById<View>(R.id.tvSelected) as? TextView

    init {
        val pagesBackground: View? = v.findViewById(R.id.bPages)

        projects.cell.button.play.set(playButton)
        projects.cell.button.pages.set(pagesBackground)
        projects.cell.button.options.set(moreButton)

        // A read-only row has no menu and no drag, so a tap is its only interaction.
        if (readOnly) {
            moreButton.visibility = View.GONE
            v.setOnLongClickListener(null)
            v.isLongClickable = false
        } else {
            // Only needs the project itself: no PDF pages are required and nothing is downloaded
            // before the menu opens.
            moreButton.setOnClickListener { withCurrentProjectDetails(false, false, ProjectViewHolderMenuListener(this)) }
        }

        // The page-count badge selects the project instead of opening it.
        pagesBackground?.setOnClickListener { withCurrentProjectDetails(false, false, ProjectViewHolderSelectListener(this)) }

        // Outside the video flavor the video icon only stays when the activity has no video action yet
        val hideVideoIcon = isVideoFlavor || (projectsRecycler.hostActivity as? VideoAction.VideoActionHandler)?.let { handler ->
            if (handler.getVideoAction() == null) {
                // Requesting the action has a side effect: the icon stays visible for now. Once an
                // action exists, later holders hide it. A host that is not a VideoActionHandler
                // keeps the icon outside the video flavor.
                handler.requestVideoAction()
                false
            } else
                true
        } == true

        if (hideVideoIcon)
            v.findViewById<View>(R.id.ivVideo)?.visibility = View.GONE
    }

    /**
     * Runs action right away for non-Project items, for a raw PDF when andPdfPages is false
     * (showing the error if it has no pages), and whenever pages are already known or details
     * can't be fetched. Otherwise it fills the pages first and passes the updated project on.
     */
    fun withProjectDetails(project: ProjectItem, andPdfPages: Boolean, downloadIfMissing: Boolean, action: (ProjectItem) -> Unit) {
        (project as? Project)?.let { project ->
            if (project.isRawPdf() && !andPdfPages) {
                errorText?.visibility = if (project.pages.isNotEmpty()) View.GONE else View.VISIBLE
                action(project)
            } else if (hasProjectDetails && project.pages.isEmpty() && recycler?.toolbarActivity != null) {
                (recycler?.fragment as? ScreenFragment)?.setMainProgressVisibility(View.VISIBLE)
                errorText?.visibility = View.GONE
                // Captured so the callback can detect that the holder was rebound to another row;
                // in that case the action is dropped.
                val position = dataPosition
                val activity = recycler?.hostActivity ?: return

                // A download is asked for only when the caller allows it and the project's path
                // differs from its URL.
                project.fillPages(
                    activity,
                    downloadIfMissing && !project.isPathSameAsUrl()
                ) { updated ->
                    (recycler?.fragment as? ScreenFragment)?.setMainProgressVisibility(View.GONE)

                    if (position == dataPosition && recycler?.toolbarActivity != null) {
                        if (updated != null) {
                            // A raw PDF only refreshes its page count here; any other updated
                            // project is pushed back to the host activity first.
                            if (updated.isRawPdf())
                                pagesView?.text = updated.printablePageCount.formatInt()
                            else
                                (recycler?.hostActivity).updateProject(updated)

                            action(updated)
                        } else if (project.isRawPdf())
                            // A failed fill shows the error only for raw PDFs; other projects stay
                            // silent and the action never runs.
                            errorText?.visibility = View.VISIBLE
                    }
                }
            } else {
                errorText?.visibility = View.GONE
                action(project)
            }
        } ?: action(project)
    }

    /**
     * Resolves the project at the holder's current valid position. If the items, the position or
     * the item is missing, it returns without running action.
     */
    fun withCurrentProjectDetails(andPdfPages: Boolean, downloadIfMissing: Boolean, action: (ProjectItem) -> Unit) {
        val items = recycler?.items ?: return
        val position = validPosition ?: return
        val project = items.getOrNull(position) ?: return
        withProjectDetails(project, andPdfPages, downloadIfMissing, action)
    }

    /**
     * super.bind runs first; nothing else is bound while the list has no toolbar activity.
     */
    override fun bind(i: Int, item: ProjectItem) {
        super.bind(i, item)

        if (recycler?.toolbarActivity == null)
            return

        if (item is Project) {
            // The team badge marks projects that the current user does not own.
            teamView?.visibility = if (item.isOwnedByCurrentUser()) View.GONE else View.VISIBLE
            moreButton.setImageResource(R.drawable.ic_more_vert_24dp)

            titleView.text = item.title.let { title ->
                if (item.isPdf()) {
                    // In the PDF flavor a PDF title gets an offline or uploaded suffix. Elsewhere
                    // only a raw PDF, and only while presentations are locked, gets the
                    // not-imported suffix.
                    if (isPdfFlavor)
                        "$title\n${string(if (item.isRawPdf()) R.string.offline_in_brackets else R.string.uploaded_in_brackets)}"
                    else if (item.isRawPdf() && !isPresentationsUnlocked)
                        "$title\n${string(R.string.not_imported)}"
                    else
                        title
                } else
                    title
            }

            pagesView?.text = item.printablePageCount.formatInt()

            // The badge and the more button follow the listener's current mode every time the row
            // is bound.
            selectedView?.let { tvSelected ->
                if (!readOnly) {
                    listener?.let { listener ->
                        val mode = listener.selectionMode
                        tvSelected.visibility = if (mode == SelectionMode.MULTI) View.VISIBLE else View.GONE
                        moreButton.visibility = if (mode == SelectionMode.NONE) View.VISIBLE else View.GONE
                        val selectionIndex = listener.getSelectionIndex(i)
                        // Row and badge are selected exactly when the listener returns an index,
                        // and the badge text is that index.
                        itemView.isSelected = selectionIndex != null
                        tvSelected.isSelected = selectionIndex != null
                        tvSelected.text = selectionIndex?.formatInt()
                    }
                }
            }

            // Resets the error text to the moved or removed message and hides it; later load paths
            // may replace the text or show it again.
            errorText?.run {
                setText(R.string.file_was_moved_removed_or_renamed)
                visibility = View.GONE
            }

            // Gives the cover the project's encoded id as its transition name, so it can animate
            // into the opened project.
            coverImage.transitionName = item.getEncodedId()

            // A raw PDF is drawn locally: page 0 if pages are known, otherwise a 300 by 150
            // placeholder. Pages are then filled without downloading, which also refreshes the
            // count.
            if (item.isRawPdf())
                onLaidOut(i) {
                    val recycler = recycler ?: return@onLaidOut

                    if (item.pages.isNotEmpty())
                        recycler.toolbarActivity?.render(item, 0, coverImage) { creator, found ->
                            this.recycler?.takeIf { !it.isDetached }?.let { recycler ->
                                creator.fitPage(item.pages.first(), recycler, 12.dpAsPx.toInt(), loadImageFile = found)
                            }
                        }
                    else {
                        // Cancels any Picasso request still aimed at this recycled view so it
                        // can't replace the placeholder.
                        picasso.cancelRequest(coverImage)
                        coverImage.setImageDrawable(placeholderDrawable(recycler.hostActivity, Size(300, 150), null))
                    }

                    // The empty action means the call is made only for its side effects: page
                    // filling, the count update and the error text.
                    withProjectDetails(item, true, false) {}
                }
            else {
                // Without a first-page key no cover is requested at all; the project is only
                // reported as missing through pingMissing.
                if (item.firstPageKey != null) {
                    onLaidOut(i) {
                        var scaledSize: Size? = null

                        // First attempt: cache only, with no fade. scaledSize records the size
                        // fitProject chose, for the later size check.
                        loadImageUrl(item.getPageUrl("/344/"), coverImage, this, { creator ->
                            creator.networkPolicy(NetworkPolicy.OFFLINE).noFade()
                            item.printProduct?.transformRequest(creator, thumb = true)
                            if (!isDetached)
                                scaledSize = creator.fitProject(item, this, 12.dpAsPx.toInt(), cachedProjectIds.contains(item.getEncodedId()))
                        }) { _, loaded ->
                            // Reloads the page when the cached image doesn't match the size it was requested at
                            val resize: Recycler<ProjectItem>.(RequestCreator) -> Unit = { creator ->
                                if (item.wasCreatedWithoutOpening())
                                    creator.networkPolicy(NetworkPolicy.NO_STORE).memoryPolicy(MemoryPolicy.NO_STORE)
                                else
                                    creator.networkPolicy(NetworkPolicy.OFFLINE)
                                creator.noFade()
                                item.printProduct?.transformRequest(creator, thumb = true)
                                if (!isDetached)
                                    scaledSize = creator.fitProject(
                                        item, this, 12.dpAsPx.toInt(), cachedProjectIds.contains(item.getEncodedId()),
                                        Size(coverImage.drawable.intrinsicWidth, coverImage.drawable.intrinsicHeight)
                                    )
                            }

                            // On a cache miss, if the holder still shows row i, the image is
                            // retried with network allowed. Projects created without opening are
                            // neither stored on disk nor in memory.
                            if (!loaded && dataPosition == i)
                                loadImageUrl(item.getPageUrl("/344/"), coverImage, this, { creator ->
                                    if (item.wasCreatedWithoutOpening())
                                        creator.networkPolicy(NetworkPolicy.NO_STORE).memoryPolicy(MemoryPolicy.NO_STORE)
                                    item.printProduct?.transformRequest(creator, thumb = true)
                                    if (!isDetached)
                                        scaledSize = creator.fitProject(item, this, 12.dpAsPx.toInt(), cachedProjectIds.contains(item.getEncodedId()))
                                }) { _, reloaded ->
                                    if (!reloaded && dataPosition == i && !cachedProjectIds.contains(item.getEncodedId()))
                                        // Both attempts failed and the id is not cached. The
                                        // connection check decides between the generating-preview
                                        // and check-connection messages, and the project is
                                        // reported as missing.
                                        checkInternetConnection(recycler?.hostActivity, recycler?.lifecycleScope) { online ->
                                            if (i == dataPosition)
                                                recycler?.hostActivity?.let { activity ->
                                                    errorText?.setText(if (online) R.string.generating_design_preview else R.string.please_check_your_connection)
                                                    errorText?.fadeIn()
                                                    item.pingMissing(activity)
                                                }
                                        }
                                    else if (reloaded && dataPosition == i) {
                                        val drawable = coverImage.drawable
                                        if (drawable != null) {
                                            val size = scaledSize
                                            // For example, fitted at 320 by 240 but the drawable
                                            // reports 344 by 258, so it is reloaded with resize. A
                                            // null scaledSize (the list was detached while
                                            // fitting) always triggers the reload.
                                            if (size == null || drawable.intrinsicWidth != size.width.toInt() || drawable.intrinsicHeight != size.height.toInt())
                                                loadImageUrl(item.getPageUrl("/344/"), coverImage, this, resize)
                                        }
                                    }
                                }
                            else if (loaded && dataPosition == i) {
                                val drawable = coverImage.drawable
                                if (drawable != null) {
                                    val size = scaledSize
                                    // The same size check applies after a successful first load
                                    // from the cache.
                                    if (size == null || drawable.intrinsicWidth != size.width.toInt() || drawable.intrinsicHeight != size.height.toInt())
                                        loadImageUrl(item.getPageUrl("/344/"), coverImage, this, resize)
                                }
                            }
                        }
                    }
                } else
                    recycler?.toolbarActivity?.let { item.pingMissing(it) }
            }
        } else if (item is VideoProject) {
            // The handler's extension wins over the model's own. A gif gets a transparent
            // background and any other extension a black one.
            val extension = (recycler?.hostActivity as? VideoAction.VideoActionHandler)?.getFileExtension(item) ?: item.getAssembledFileExtension()
            coverImage.transitionName = item.getId()
            coverImage.setBackgroundColor(if (extension == "gif") Color.TRANSPARENT else Color.BLACK)
            coverImage.clearColorFilter()
            titleView.text = "${item.title}.$extension"
            errorText?.visibility = View.GONE

            // File lookups run on the IO dispatcher. Back on main, the result is dropped if the
            // holder now shows a different row.
            recycler?.lifecycleScope?.launchOnMain {
                val (assembledVideoFile, firstSegment) = withContext(ioDispatcher) {
                    val assembledVideoFile = item.getThumbnailFile(titleView.context, extension).takeIf { it.exists() }
                    val firstSegment = item.getFirstPart()
                    assembledVideoFile to firstSegment
                }

                if (i != dataPosition)
                    return@launchOnMain

                // Falls back to the first part of any type for sizing and colour when there is no
                // first segment.
                val firstSegmentOrPart = firstSegment ?: item.parts.firstOrNull()
                // The error shows only when neither the assembled file nor a first segment exists.
                errorText?.visibility = if (assembledVideoFile == null && firstSegment == null) View.VISIBLE else View.GONE

                onLaidOut(i) {
                    val maxSize = item.size
                    val recycler = recycler ?: return@onLaidOut
                    // The cover height is fixed to the aspect-fitted project size, less 12dp
                    // padding, before any image arrives.
                    val scaledMaxSize = recycler.aspectFitSize(maxSize, padding = 12.dpAsPx.toInt())
                    coverImage.layoutParams.height = scaledMaxSize.height.toInt()
                    coverImage.requestLayout()

                    val modification: Recycler<ProjectItem>.(RequestCreator) -> Unit = { creator ->
                        if (!isDetached) {
                            // When only a part is drawn, its size is fitted into the project size;
                            // the assembled file uses the project size directly.
                            val size = if (assembledVideoFile == null && firstSegmentOrPart != null) firstSegmentOrPart.fitTo(maxSize) else maxSize
                            val scaledSize = creator.fitSize(size, this, 12.dpAsPx.toInt())

                            if (assembledVideoFile == null)
                                // Cropping applies only when the part itself is drawn, never to
                                // the assembled file.
                                firstSegment?.cropTransformation(scaledSize)?.let { creator.transform(it) }

                            // Tint is cleared when a real source fills the full fitted height.
                            // Otherwise, without an assembled file, it takes the part's colour, or
                            // black, or no tint for gifs.
                            if (scaledSize.height == scaledMaxSize.height && (assembledVideoFile != null || firstSegment != null))
                                ImageTint.set(0, coverImage)
                            else if (assembledVideoFile == null)
                                ImageTint.set(
                                    firstSegmentOrPart?.color?.let { colorOrNull(6, it) } ?: if (extension == "gif") 0 else Color.BLACK,
                                    coverImage
                                )
                        }
                    }

                    // Source order: an assembled gif as an image, then an image part's file, then
                    // the empty cover resource when no video part exists, and otherwise a video
                    // frame.
                    if (extension == "gif" && assembledVideoFile != null)
                        loadImageFile(assembledVideoFile, coverImage, modification)
                    else if (assembledVideoFile == null && firstSegment != null && firstSegment.isImage)
                        loadImageFile(firstSegment.file, coverImage, modification)
                    else if (assembledVideoFile == null && firstSegment?.isVideo != true)
                        // The colour filter is applied after the placeholder loads, and only if
                        // the row is unchanged.
                        recycler?.loadImageResource(R.drawable.empty_cover, coverImage, null, this, modification) { _, _ ->
                            if (dataPosition == i) {
                                val part = firstSegment ?: item.parts.firstOrNull()
                                coverImage.setColorFilter(part?.color?.let { colorOrNull(6, it) } ?: if (extension == "gif") 0 else Color.BLACK)
                            }
                        }
                    else {
                        // The frame time comes from within the assembled video, or from the
                        // segment's own source start when there is no assembled file.
                        val time = if (assembledVideoFile != null) {
                            // Position of the first segment within the assembled video, counting only the blank and fade parts before it
                            var offset = 0L
                            if (firstSegment != null) {
                                val firstSegmentIndex = item.parts.indexOf(firstSegment)
                                if (firstSegmentIndex > 0)
                                    item.parts.subList(0, firstSegmentIndex).forEachIndexed { index, part ->
                                        val previous = item.parts.getOrNull(index - 1)
                                        val next = item.parts.getOrNull(index + 1)
                                        val isTransition = part.type == VideoPart.Type.BLANK || part.type == VideoPart.Type.FADE

                                        // Example: parts BLANK 1000, BLANK 500, FADE 300, then the
                                        // segment at index 3 lasting 2000. Index 0 adds 1000
                                        // because the next part has the same type. Index 1 adds
                                        // nothing. Index 2, the last one before the segment, adds
                                        // min(300, 1999) = 300, giving an offset of 1300.
                                        if (isTransition && (previous == null || previous.type == part.type) && next?.type == part.type)
                                            offset += part.duration
                                        else if (isTransition && index == firstSegmentIndex - 1)
                                            offset += min(part.duration, next!!.duration - 1L)
                                    }
                            }
                            offset
                        } else
                            firstSegment!!.sourceStartTime

                        // The path is the assembled file when it exists, otherwise the first
                        // segment's file.
                        loadVideoFrame((assembledVideoFile ?: firstSegment!!.file!!).path, coverImage, time, modification)
                    }
                }
            }
        }
    }

    /**
     * Returns silently when there is no listener, valid position or item list. Otherwise it
     * dispatches: read-only rows select, raw PDFs in the PDF flavor open offline, and anything
     * else opens normally.
     */
    override fun onClick(v: View) {
        val listener = listener ?: return
        val position = validPosition ?: return
        val items = recycler?.items ?: return

        val project = items.getOrNull(position)

        if (project != null && !listener.canOpenProject(position, project))
            withProjectDetails(project, false, false) {
                if (readOnly)
                    listener.onProjectSelected(it)
                else if (it is Project && it.isRawPdf() && isPdfFlavor)
                    listener.openOfflineProject(it)
                else
                    listener.openProject(it)
            }
    }

    override fun onLongClick(v: View): Boolean {
        val count = recycler?.itemCount ?: 0
        // null when the list is empty or the position is no longer valid.
        val project = if (count > 0) validPosition?.let { recycler?.items?.getOrNull(it) } else null
        return when (listener?.selectionMode) {
            SelectionMode.NONE -> {
                // Drags only non-Project items or projects the user owns. Anything else falls back
                // to the more button, returning whether it had a click listener.
                if (project != null && (project !is Project || project.isOwnedByCurrentUser())) {
                    Analytics.logEvent("Start project drag", true, true)
                    recycler?.let { FolderDragListener.startDrag(it, v, project) }
                    true
                } else
                    moreButton.callOnClick()
            }
            else -> {
                // In a selection mode a long press acts as a tap and is always consumed.
                onClick(v)
                true
            }
        }
    }

    /**
     * Only Project items have pending pings to cancel; other item types are ignored.
     */
    override fun onItemUpdated(i: Int, item: ProjectItem) {
        (item as? Project)?.let {
            it.cancelPings()
        }
    }
}

// The getter-style names this holder reads a video project and its parts by, pointed at the model's members.
private fun VideoProject.getId() = id

/**
 * The first part of the video, which may be null; callers fall back to parts.firstOrNull().
 */
private fun VideoProject.getFirstPart() = firstPart

/** The assembled video file the cover is taken from (it may not exist yet). */
private suspend fun VideoProject.getThumbnailFile(context: android.content.Context, extension: String) = assembledVideoFile(context, extension)

/**
 * Returns the part's crop for the given fitted size, which is applied to the Picasso request.
 */
private fun VideoPart.cropTransformation(fitSize: Size) = getCropTransformation(fitSize)
