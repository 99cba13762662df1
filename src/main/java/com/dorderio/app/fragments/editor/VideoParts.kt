/*
 * Shows a video project's parts as an editable RecyclerView list. It turns picker results,
 * event-bus commands and element menu actions into changes to project.parts and the list items.
 * The project comes from the hosting activity when it provides one, otherwise from
 * fallbackProject, and items mirror project.parts shifted by partOffset. selectedPosition and
 * addPosition are the shared state: a picker is opened only after addPosition is set, and
 * onMediaSelected reads it when the result event arrives. Drag and drop moves rows only visually
 * while dragging and commits the move to the project when the gesture ends.
 */
package com.dorderio.app.fragments.editor

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.AudioPickerActivity
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.activity.VideoPickerActivity
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.app.model.VideoPart
import com.dorderio.app.model.VideoProject
import com.dorderio.app.model.formatTime
import com.dorderio.app.model.formatTimecode
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.ping
import com.dorderio.app.utilities.pingUntilAvailable
import com.dorderio.app.utilities.test.editor
import com.dorderio.app.utilities.tintBackground
import com.dorderio.app.utilities.userPrefs
import com.dorderio.app.utilities.replaceSizeFolder
import com.dorderio.core.base.colorOf
import com.dorderio.core.base.delayed
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.formatInteger
import com.dorderio.core.base.formatLong
import com.dorderio.core.base.isLight
import com.dorderio.core.base.parseColorOrNull
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.resString
import com.dorderio.core.base.themeColorOrNull
import com.dorderio.core.base.windowBackgroundColor
import com.dorderio.core.util.ShowcaseUtils
import com.dorderio.core.util.VideoProvider
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.fileToUri
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.indexArgument
import com.dorderio.core.util.inputDialog
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.isAlive
import com.dorderio.core.util.isWebUrl
import com.dorderio.core.util.launchCatching
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.logException
import com.dorderio.core.util.parseUri
import com.dorderio.core.util.setCallbackId
import com.dorderio.core.util.shouldShowcase
import com.dorderio.core.util.showSafely
import com.dorderio.core.util.snackbar
import com.dorderio.core.util.tint
import com.dorderio.core.util.yesNoDialog
import com.dorderio.presentations.R
import com.google.gson.reflect.TypeToken
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.support.v4.withArguments
import org.jetbrains.anko.textResource

/**
 * List positions are indexes into items; adding partOffset gives the index of the same part in
 * project.parts, and every call that touches project.parts applies that shift.
 */
abstract class VideoParts : LockableRecyclerScreenFragment<VideoPart>() {

    companion object

    /**
     * Set by checkShowcaseOrderHint and reset to false by the next VideoOrImageViewHolder created,
     * so the reorder hint is shown at most once per setting.
     */
    var showVideoOrderHint = false
    /**
     * Rendered index of the row whose timeline marker is shown; BaseViewHolder only compares it
     * when renderedPosition is above -1, so with -1 no row matches.
     */
    val highlightedIndex = -1
    /**
     * When true, cmdExecuteAction inserts relative to the current selection; when false it passes
     * -1 as the insert index.
     */
    var selectAfterAction = true
    /**
     * List index of the selected row, or -1 for none; it is saved under "index" and restored in
     * onCreate.
     */
    var selectedPosition = -1
    /**
     * List index where the next picked media goes; -2 means replace the selected part, other
     * negative values are passed on unchanged, and non-negative ones are shifted by partOffset;
     * only values above -1 are saved across recreation.
     */
    var addPosition = -1
    /**
     * Backs the project getter when no VideoProjectProvider activity is attached, and is replaced
     * whenever a newer project arrives by event or from preferences.
     */
    var fallbackProject: VideoProject = VideoProject("")

    override fun canPaginate() = false
    override fun isPaginationAllowed() = false

    /**
     * The base selection mechanism is off; selection here is tracked only by selectedPosition and
     * drawn by BaseViewHolder.
     */
    override fun isSelectable(position: Int) = false

    fun isSelected(position: Int) = position == selectedPosition

    override fun getLayoutRes(): Int = R.layout.fragment_static_list

    /**
     * Picker flows this screen reacts to; pick and replace actions and the media, brand kit and
     * transition events all check membership, so a subclass can narrow what it accepts.
     */
    open val pickingFlows: List<MediaPickingFlow> = listOf(
        MediaPickingFlow.EDITOR_VIDEO,
        MediaPickingFlow.EDITOR_AUDIO,
        MediaPickingFlow.EDITOR_IMAGE_FOR_VIDEO
    )

    /**
     * When true the list runs horizontally, uses the video-order layouts, and skips button refresh
     * on resume, auto-selection in setItems and scrolling on select.
     */
    open val isVideoOrder get() = false

    override val initialItems: List<VideoPart> get() = project.parts

    open val backgroundColor: Int = R.color.background

    /**
     * Number of project parts that come before list position 0.
     */
    open val partOffset get() = 0

    /**
     * Read on every access, so the same fragment follows whatever project the activity currently
     * provides and only uses fallbackProject when there is none.
     */
    val project: VideoProject
        get() = (activity as? VideoProjectProvider)?.videoProject ?: fallbackProject

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        super.onScreenCreated(savedInstanceState)

        val padding = dpToPx(6).toInt()
        recyclerView.setPadding(padding, padding, padding, padding)

        // Each part type's view type keeps a pool of up to 20 recycled holders, so long lists
        // reuse rows instead of inflating new ones.
        repeat(VideoPart.Type.values().size) { setMaxRecycledViews(it, 20) }

        // Attaching the drag callback here, after the view exists, enables long-press reordering
        // handled by DragAndDrop.
        ItemTouchHelper(DragAndDrop()).attachToRecyclerView(recyclerView)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Reads the persisted JSON for the argument's project id; a stored "{}" counts as absent,
        // a parse failure is logged and yields null, and coroutine cancellation is rethrown.
        val loaded: VideoProject? = try {
            userPrefs().getString("prefsKeyVideoProjectForId_${arguments?.getString("argProjectId")}", null)
                ?.takeUnless { it == "{}" }
                ?.let { fromJson(it, object : TypeToken<VideoProject>() {}, "") as VideoProject? }
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            logException(6, t)
            null
        }
        // Without a stored copy, fallbackProject keeps the current project, so the getter still
        // has something to return before an activity provides one.
        fallbackProject = loaded ?: project

        // A restored index wins over the argument; the argument is a project index, so partOffset
        // is subtracted, e.g. argument 3 with partOffset 1 selects list position 2.
        selectedPosition = if (savedInstanceState != null && savedInstanceState.containsKey("index"))
            savedInstanceState.getInt("index")
        else
            indexArgument(this) - partOffset

        // Restoring addPosition lets a picker result that arrives after recreation still land at
        // the chosen slot.
        if (savedInstanceState != null && savedInstanceState.containsKey("ADD_POSITION"))
            addPosition = savedInstanceState.getInt("ADD_POSITION")
    }

    override fun onResume() {
        super.onResume()

        if (!isVideoOrder)
            updateButtons(forceUpdate = true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putInt("index", selectedPosition)

        if (addPosition > -1)
            outState.putInt("ADD_POSITION", addPosition)
    }

    override fun setupLayoutManager() {
        super.setupLayoutManager()

        // The cast relies on the base class having set up a LinearLayoutManager.
        if (isVideoOrder)
            (layoutManager as LinearLayoutManager).orientation = LinearLayoutManager.HORIZONTAL
    }

    /**
     * True only for audio parts.
     */
    fun canMove(item: VideoPart): Boolean = item.isAudio

    /**
     * Both branches return the part type's ordinal, so the view type is the type's ordinal.
     */
    override fun getItemViewType(position: Int): Int {
        val part = items[position]
        return if (part.type == VideoPart.Type.BLANK && project.validParts.contains(part)) VideoPart.Type.BLANK.ordinal
        else part.type.ordinal
    }

    /**
     * The negative view types -2 and -1 select the audio-add and video-add button layouts; other
     * values are type ordinals, video order uses horizontal layouts, and an ordinal with no
     * matching constant falls to the transition layout.
     */
    @LayoutRes override fun getItemLayoutId(viewType: Int): Int {
        return when (viewType) {
            -2 -> R.layout.item_part_add
            -1 -> R.layout.item_video_part_add
            else -> when (VideoPart.Type.values().getOrNull(viewType)) {
                VideoPart.Type.VIDEO, VideoPart.Type.IMAGE -> {
                    if (isVideoOrder)
                        R.layout.item_video_order_or_image
                    else
                        R.layout.item_part_order_video_or_image
                }
                VideoPart.Type.AUDIO -> R.layout.item_part_order_audio
                VideoPart.Type.BLANK -> {
                    if (isVideoOrder)
                        R.layout.item_video_order_transition_segment
                    else
                        R.layout.item_part_order_transition
                }
                VideoPart.Type.ADD -> R.layout.item_part_add
                else -> {
                    if (isVideoOrder)
                        R.layout.item_video_order_transition
                    else
                        R.layout.item_part_order_transition
                }
            }
        }
    }

    /**
     * Mirrors getItemLayoutId: media rows get previews, audio gets a time range, ADD gets a typed
     * add button, and every other type gets an icon row.
     */
    override fun createViewHolder(viewType: Int, v: View): RecyclerViewHolder<VideoPart> {
        return when (viewType) {
            -2 -> AudioAddViewHolder(v)
            -1 -> AddPartViewHolder(v)
            else -> when (VideoPart.Type.values().getOrNull(viewType)) {
                VideoPart.Type.VIDEO, VideoPart.Type.IMAGE -> VideoOrImageViewHolder(v)
                VideoPart.Type.AUDIO -> TimeRangeViewHolder(v)
                VideoPart.Type.ADD -> TypeViewHolder(v)
                else -> IconViewHolder(v)
            }
        }
    }

    /**
     * Pull-to-refresh does nothing; the list is refreshed by events and edits.
     */
    override fun onRefresh() { }

    /**
     * Starts a coroutine in lifecycleScope on the background dispatcher and runs block on the main
     * thread, so block runs after the caller has returned and not at all once the lifecycle scope
     * is cancelled.
     */
    fun updateButtons(autoOpenMenu: Boolean = false, forceUpdate: Boolean = false, block: (suspend () -> Unit)? = null) {
        lifecycleScope.launch(backgroundDispatcher) {
            withContext(Dispatchers.Main) {
                block?.invoke()
            }
        }
    }

    /**
     * Records addPosition first, because the picker reports back later through a cmdMediaSelected
     * event; media types open a picker only if their flow is allowed, and any other type is
     * inserted immediately by addPart.
     */
    open fun pickMediaFor(index: Int, type: VideoPart.Type) {
        addPosition = index

        when (type) {
            VideoPart.Type.VIDEO -> {
                if (pickingFlows.contains(MediaPickingFlow.EDITOR_VIDEO)) {
                    activity?.intentFor<VideoPickerActivity>(
                        "argMediaPickingFlow" to "EDITOR_VIDEO",
                        "argDisableOnlineOptions" to true,
                        "argOfferVideoTransitions" to true,
                        "argOfferSeparateGifOption" to true
                    )?.let { startActivity(it) }
                }
            }
            VideoPart.Type.IMAGE -> {
                if (pickingFlows.contains(MediaPickingFlow.EDITOR_IMAGE_FOR_VIDEO)) {
                    activity?.intentFor<PhotoPickerActivity>(
                        "argMediaPickingFlow" to "EDITOR_IMAGE_FOR_VIDEO",
                        "argOfferSeparateGifOption" to true
                    )?.let { startActivity(it) }
                }
            }
            VideoPart.Type.AUDIO -> {
                if (pickingFlows.contains(MediaPickingFlow.EDITOR_AUDIO)) {
                    activity?.intentFor<AudioPickerActivity>(
                        "argMediaPickingFlow" to "EDITOR_AUDIO",
                        "argDisableOnlineOptions" to true
                    )?.let { startActivity(it) }
                }
            }
            else -> addPart(type)
        }
    }

    /**
     * Resolves a usable path for the picked media, then replaces the selected part when
     * addPosition is -2 or adds a new part. The progress dialog stays up until the project call's
     * callback runs.
     */
    fun onMediaSelected(media: Media, isImage: Boolean, isAudio: Boolean) {
        showProgress(R.string.processing)

        // Set when the project or the availability poll reports slow work; onHeavyProcessing also
        // shows the progress dialog again.
        var heavyProcessing = false
        val onHeavyProcessing = { _: Any? ->
            heavyProcessing = true
            showProgress(R.string.processing)
        }

        // Used only to detect GIFs: the local file path, else the url, else the thumbnail url.
        val sourcePath = media.fileUrl?.let { parseUri(it).path } ?: media.url ?: media.thumbUrl
        // Audio is never a GIF; other media counts as a GIF when the confirmed extension is gif or
        // the source path ends in .gif, ignoring case.
        val isGif = !isAudio && (media.confirmedExtension == "gif" || sourcePath != null && sourcePath.endsWith(".gif", true))

        // A local file path is preferred over any remote URL.
        var url = media.fileUrl?.let { parseUri(it).path }

        if (url == null) {
            url = media.url

            if (url != null) {
                if (isImage && !isGif && media.type == Media.typeLibrary) {
                    // Library images come in several sizes, pick the one that fits the project
                    val minSize = minOf(project.size.width, project.size.height)

                    if (minSize < 160f) {
                        val thumbUrl = media.thumbUrl
                        if (thumbUrl != null)
                            url = thumbUrl
                    } else if (minSize < 480f) {
                        url = replaceSizeFolder(url, "/mobile/")
                    } else if (minSize < 800f) {
                        url = replaceSizeFolder(url, "/tab/")
                    } else if (minSize < 1280f) {
                        url = replaceSizeFolder(url, "/web/")
                    } else if (minSize < 1440f) {
                        url = replaceSizeFolder(url, "/largeweb/")
                    }
                }
            } else {
                // With neither a file nor a url, the thumbnail URL is the last choice.
                url = media.thumbUrl
            }
        }

        val path = url
        // The part to replace is taken now, before the asynchronous work, from the current
        // selection.
        val part = items.getOrNull(selectedPosition)

        // An add position of -2 marks a replacement of the selected part
        val replace = addPosition == -2

        // Dismisses the progress dialog; on success only the replaced row is redrawn, otherwise
        // the whole list is reloaded; a null result redraws nothing.
        val callback = { addedPart: VideoPart?, _: Throwable? ->
            dismissProgressDialog()

            if (addedPart != null) {
                if (replace && part != null)
                    notifyItemChangedFor(part)
                else
                    refreshItems()
            }
        }

        val activity = activity ?: return

        // A null path means nothing usable was picked, so the dialog is simply dismissed.
        if (path != null) {
            if (isAudio && replace) {
                part?.replaceAudio(activity, project, path, onHeavyProcessing, callback)
            } else if (isAudio) {
                project.addAudio(activity, path, onHeavyProcessing, callback)
            } else if (path != media.url && replaceSizeFolder(path, "/original/") != media.url && isWebUrl(path)) {
                ping(path, this) {
                    if (replace)
                        part?.replaceVideoOrImage(activity, project, path, isImage, isGif, onHeavyProcessing, callback)
                    else
                        project.addMedia(activity, path, isImage, isGif, if (addPosition < 0) addPosition else partOffset + addPosition, onHeavyProcessing, callback)
                }
            } else if (path.contains("s3.amazonaws.com") && isWebUrl(path)) {
                // Paths on the S3 host are polled with 45 as the limit, and heavyProcessing is set
                // while the poll waits.
                pingUntilAvailable(path, this, 45, { heavyProcessing = true }) {
                    if (replace)
                        part?.replaceVideoOrImage(activity, project, path, isImage, isGif, onHeavyProcessing, callback)
                    else
                        project.addMedia(activity, path, isImage, isGif, if (addPosition < 0) addPosition else partOffset + addPosition, onHeavyProcessing, callback)
                }
            } else if (replace) {
                // Local paths and web URLs equal to media.url are handed over without a
                // reachability check.
                part?.replaceVideoOrImage(activity, project, path, isImage, isGif, onHeavyProcessing, callback)
            } else {
                project.addMedia(activity, path, isImage, isGif, if (addPosition < 0) addPosition else partOffset + addPosition, onHeavyProcessing, callback)
            }
        } else {
            dismissProgressDialog()
        }
    }

    override fun onEventMainThread(event: Event) {
        // Captures the list once so every branch reads the same snapshot.
        val items = this.items

        when (event.command) {
            "cmdExecuteAction" -> {
                // Only answers events carrying this fragment's hash code, the callback id given to
                // the part options dialog in the PartAdd action.
                if (event.value == hashCode()) {
                    val type = event.payload as VideoPart.Type
                    // Inserts after the selected part, e.g. selection 2 gives index 3; when the
                    // selection is audio, the index of the first non-audio part is used instead,
                    // which is -1 if there is none.
                    val index = if (selectAfterAction) {
                        val part = items.getOrNull(selectedPosition)

                        if (part == null || !part.isAudio)
                            selectedPosition + 1
                        else
                            items.indexOfFirst { !it.isAudio }
                    } else {
                        -1
                    }
                    pickMediaFor(index, type)
                }
            }
            "cmdMediaSelected" -> {
                // Results from flows this screen does not own are ignored, and empty media is
                // dropped; the flow decides whether the media is treated as an image or as audio.
                if (event.pickingFlow in pickingFlows) {
                    val media = event.media!!

                    if (media.type != Media.typeEmpty)
                        onMediaSelected(media, event.pickingFlow == MediaPickingFlow.EDITOR_IMAGE_FOR_VIDEO, event.pickingFlow == MediaPickingFlow.EDITOR_AUDIO)
                }
            }
            "cmdBrandKitElementSelected" -> {
                // Brand kit assets are converted to media, and those without a url are ignored.
                if (pickingFlows.contains(event.pickingFlow!!)) {
                    val media = (event.payload as? BrandKitAsset)?.toMedia()

                    if (media?.url != null)
                        onMediaSelected(media, event.pickingFlow == MediaPickingFlow.EDITOR_IMAGE_FOR_VIDEO, event.pickingFlow == MediaPickingFlow.EDITOR_AUDIO)
                }
            }
            "cmdTransitionSelected" -> {
                // Transitions are accepted only from the video flow, and only if that flow is
                // allowed here.
                if (event.pickingFlow == MediaPickingFlow.EDITOR_VIDEO && pickingFlows.contains(event.pickingFlow!!))
                    addPart(event.payload as VideoPart.Type)
            }
            "cmdAddVideoPart" -> {
                // Skips events whose extra matches this fragment's hash code, and only a "Cut"
                // inserts the new part directly after the selection.
                if (event.payload == project && event.extra != hashCode().toString() && event.text == "Cut") {
                    val position = selectedPosition + 1
                    val part = event.secondaryPayload as VideoPart
                    add(position, part)

                    refreshVideoOrder()
                }
            }
            "cmdDeleteVideoPart" -> {
                // The selection is cleared and its row redrawn first, so no highlight points at
                // the removed part, and the removal itself runs later inside the updateButtons
                // block.
                if (event.payload == project && event.extra != hashCode().toString()) {
                    val oldPosition = selectedPosition
                    selectedPosition = -1

                    if (oldPosition > -1)
                        refreshItem(oldPosition)

                    updateButtons()
                    updateButtons(true) {
                        remove(event.secondaryPayload as VideoPart)

                        refreshVideoOrder()
                    }
                }
            }
            "cmdSelectVideoPartInVideoOrder" -> {
                // A negative index means deselect: the old row is redrawn and nothing else
                // happens.
                if (event.value < 0) {
                    val oldSelectedPosition = selectedPosition
                    selectedPosition = -1

                    if (oldSelectedPosition > -1)
                        refreshItem(oldSelectedPosition)

                    updateButtons()
                    return
                }

                val project = event.payload as VideoProject

                // An index beyond the known parts means the project grew elsewhere, so the stored
                // copy (or the payload) is loaded and the list rebuilt before the part is
                // selected.
                if (event.value >= this.project.parts.size) {
                    val loaded: VideoProject? = try {
                        userPrefs().getString("prefsKeyVideoProjectForId_${project.id}", null)
                            ?.takeUnless { it == "{}" }
                            ?.let { fromJson(it, object : TypeToken<VideoProject>() {}, "") as VideoProject? }
                    } catch (t: Throwable) {
                        if (t is CancellationException) throw t
                        logException(6, t)
                        null
                    }
                    fallbackProject = loaded ?: project

                    refreshItems()
                }

                // The event carries a project index, so partOffset is subtracted to select the
                // matching row.
                onPartSelect(event.value - partOffset, true)
            }
            "cmdUpdateVideoPartInVideoOrder" -> {
                val project = event.payload as VideoProject
                val renderedIndex = event.value

                // An index within range replaces that row's part in place, and the buttons are
                // refreshed when it is the selected row; an index past the end reloads the project
                // instead.
                if (renderedIndex < this.project.parts.size) {
                    val i = renderedIndex - partOffset
                    set(i, event.secondaryPayload as VideoPart)

                    if (i == selectedPosition)
                        updateButtons(true)
                } else {
                    val loaded: VideoProject? = try {
                        userPrefs().getString("prefsKeyVideoProjectForId_${project.id}", null)
                            ?.takeUnless { it == "{}" }
                            ?.let { fromJson(it, object : TypeToken<VideoProject>() {}, "") as VideoProject? }
                    } catch (t: Throwable) {
                        if (t is CancellationException) throw t
                        logException(6, t)
                        null
                    }
                    fallbackProject = loaded ?: project

                    refreshItems()
                }
            }
            "cmdDeleteVideoProject" -> {
                // Only the editing list leaves the screen, and only when the deleted project is
                // the one shown.
                if (!isVideoOrder && event.text == this.project.id)
                    goBack2()
            }
            "cmdVideoPartReversed" -> {
                val project = event.payload as VideoProject

                // Adopts the reversed project and rebuilds the list; the buttons are refreshed
                // only if the reversed part is the selected one.
                if (project.id == this.project.id) {
                    fallbackProject = project
                    refreshItems()

                    if (selectedPosition == event.value - partOffset)
                        updateButtons()
                }
            }
            "cmdUpdateVideoProject" -> {
                val project = event.payload as VideoProject

                if (project.id == this.project.id) {
                    fallbackProject = project
                    refreshItems()
                }
            }
            "cmdElementActionSelected" -> {
                if (isAlive(this)) {
                    // Every action below works on the selected part, so without a selection the
                    // event is dropped.
                    val item = items.getOrNull(selectedPosition) ?: return

                    when (event.payload as ElementActionType) {
                        ElementActionType.PartAdd -> {
                            selectAfterAction = true

                            toolbarActivity?.let { toolbarActivity ->
                                val fragment = DialogScreen.VIDEO_PART_OPTIONS.create()
                                // The options dialog is tagged with this fragment's hash code, so
                                // its choice returns here as a matching cmdExecuteAction.
                                fragment.withArguments("argEditing" to true)
                                setCallbackId(fragment, hashCode().toLong())
                                toolbarActivity.showDialog(fragment, false)
                            }
                        }
                        ElementActionType.PartDelete -> {
                            val position = selectedPosition

                            // An invalid selection or an ADD row falls back to selecting the first
                            // row instead of deleting.
                            if (position < 0 || position >= items.size || items[position].type == VideoPart.Type.ADD) {
                                onPartSelect(0, true)
                                return
                            }

                            // Deleting the last non-audio part in a list of video parts deletes the
                            // whole project instead of leaving it empty.
                            if (pickingFlows.any { !it.isAudio } && !items[position].isAudio && project.parts.count { !it.isAudio } == 1) {
                                project.delete(activity ?: return)
                                return
                            }

                            // Blank parts are deleted without asking, and other parts only after
                            // confirmation; both calls pass the project index.
                            if (items[position].type == VideoPart.Type.BLANK) {
                                project.deletePart(partOffset + position)
                                return
                            }

                            showSafely(
                                yesNoDialog(this, R.string.are_you_sure_you_would_like_to_remove_this_resource_q, null) {
                                    project.deletePart(partOffset + position)
                                }
                            )
                        }
                        ElementActionType.PartDuplicate -> {
                            val position = selectedPosition

                            if (position < 0 || position >= items.size || items[position].type == VideoPart.Type.ADD) {
                                onPartSelect(0, true)
                                return
                            }

                            // The copy goes directly after its source, at position + 1 in the list
                            // and at partOffset + position + 1 in the project.
                            val positionDup = position + 1
                            val partSrc = items[position]
                            val project = project
                            val projectPositionSrc = partOffset + position
                            // oldParts is taken before the insert, so updateParts can compare the
                            // timeline before and after the duplication.
                            val oldParts = project.validParts
                            val partDup = partSrc.clone()
                            project.parts.add(projectPositionSrc + 1, partDup)
                            project.persist(true)

                            // A duplicated audio part is announced with a cmdAddVideoPart event;
                            // other parts update the timeline and seek to the copy.
                            if (partDup.isAudio)
                                Event("cmdAddVideoPart", payload = partSrc, secondaryPayload = partDup).send(0L)
                            else
                                project.updateParts(oldParts, seekToPart = partDup)

                            add(positionDup, partDup)
                        }
                        ElementActionType.ReplaceVideo -> {
                            if (pickingFlows.contains(MediaPickingFlow.EDITOR_VIDEO)) {
                                // -2 tells onMediaSelected that the next result from this picker
                                // replaces the selected part rather than adding one.
                                addPosition = -2
                                activity?.intentFor<VideoPickerActivity>(
                                    "argMediaPickingFlow" to "EDITOR_VIDEO",
                                    "argDisableOnlineOptions" to true,
                                    "argOfferSeparateGifOption" to true
                                )?.let { startActivity(it) }
                            }
                        }
                        ElementActionType.ReplaceImage -> {
                            if (pickingFlows.contains(MediaPickingFlow.EDITOR_IMAGE_FOR_VIDEO)) {
                                addPosition = -2
                                activity?.intentFor<PhotoPickerActivity>(
                                    "argMediaPickingFlow" to "EDITOR_IMAGE_FOR_VIDEO",
                                    "argOfferSeparateGifOption" to true
                                )?.let { startActivity(it) }
                            }
                        }
                        ElementActionType.ReplaceAudio -> {
                            if (pickingFlows.contains(MediaPickingFlow.EDITOR_AUDIO)) {
                                addPosition = -2
                                activity?.intentFor<AudioPickerActivity>(
                                    "argMediaPickingFlow" to "EDITOR_AUDIO",
                                    "argDisableOnlineOptions" to true
                                )?.let { startActivity(it) }
                            }
                        }
                        ElementActionType.Crop -> {
                            // For a video, the crop file is loaded off the main thread, and the
                            // finally block dismisses the progress dialog even when loading fails.
                            if (item.isVideo) {
                                showProgress(R.string.loading)
                                launchCatching(lifecycleScope, backgroundDispatcher) {
                                    try {
                                        loadCropFile(item)
                                    } finally {
                                    dismissProgressDialog()
                                    }
                                }
                                return
                            }

                            if (item.isImage) {
                                // For an image, the cropper opens on the part's file with its
                                // current crop area as the starting window, a 40x40 minimum window
                                // and output fitted inside the base size; the result returns with
                                // request code 203.
                                val builder = CropImage.activity(fileToUri(item.file!!))
                                builder.setValidateCropRegionBounds(false)
                                builder.setValidateSourceSizeForCroppedBitmap(false)
                                builder.setAutoZoomEnabled(true)
                                builder.setMinCropWindowSize(40, 40)
                                builder.setRequestedSize(item.baseWidth, item.baseHeight, CropImageView.RequestSizeOptions.RESIZE_INSIDE)
                                builder.setInitialCropWindowRectangle(item.cropArea)
                                builder.setCropMenuCropButtonTitle(resString(R.string.action_crop))
                                startActivityForResult(builder.getIntent(activity ?: return), 203)
                            }
                        }
                        ElementActionType.FitStretch -> {
                            // Toggle actions flip a flag, redraw the row and post an update so the
                            // project reflects the change.
                            item.fitStretch = item.fitStretch.not()
                            notifyItemChangedFor(item)
                            item.postUpdateEvent(project, false)
                        }
                        ElementActionType.Reverse -> {
                            // With no reversed copy and the part not reversed, only the row is
                            // redrawn; otherwise the path being switched to (the original when
                            // reversed, else the reversed copy) is loaded first, then the row is
                            // redrawn and the update posted.
                            if (!item.reverse && item.reversePath == null) {
                                launchSafely(lifecycleScope) {
                                    notifyItemChangedFor(item)
                                }
                            } else {
                                VideoProvider.load((if (item.reverse) item.path else item.reversePath)!!, lifecycleScope) {
                                    notifyItemChangedFor(item)
                                    item.postUpdateEvent(project, false)
                                }
                            }
                        }
                        ElementActionType.Loop -> {
                            item.loop = item.loop.not()
                            notifyItemChangedFor(item)
                            item.postUpdateEvent(project, false)
                        }
                        ElementActionType.Duration -> {
                            // The dialog is prefilled with the current duration and accepts only
                            // text that parses as a Long, which is stored as baseDuration.
                            inputDialog(this, R.string.duration, R.string.milliseconds, formatLong(item.duration), 2, { it.toLongOrNull() != null }) {
                                item.baseDuration = it.toLong()
                                notifyItemChangedFor(item)
                                item.postUpdateEvent(project, false)
                            }
                        }
                        ElementActionType.FlipHorizontal -> {
                            item.flipHorizontally = item.flipHorizontally.not()
                            notifyItemChangedFor(item)
                            item.postUpdateEvent(project, false)
                        }
                        ElementActionType.FlipVertical -> {
                            item.flipVertically = item.flipVertically.not()
                            notifyItemChangedFor(item)
                            item.postUpdateEvent(project, false)
                        }
                        // The rotation direction swaps when exactly one flip is on, because a
                        // single mirror reverses the apparent rotation; e.g. with only
                        // flipHorizontally set, RotateLeft adds +90.
                        ElementActionType.RotateLeft -> rotatePart(if (item.flipHorizontally != item.flipVertically) 90 else -90, item)
                        ElementActionType.RotateRight -> rotatePart(if (item.flipHorizontally == item.flipVertically) 90 else -90, item)
                        else -> super.onEventMainThread(event)
                    }
                }
            }
            else -> super.onEventMainThread(event)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only an accepted crop from the request code 203 is handled; missing data, a missing rect
        // or a missing selection end it silently.
        if (requestCode == 203 && resultCode == Activity.RESULT_OK) {
            val result = data?.getParcelableExtra<CropImage.ActivityResult>("CROP_IMAGE_EXTRA_RESULT") ?: return
            val rect = result.cropRect ?: return
            val part = items.getOrNull(selectedPosition) ?: return
            // A crop covering the whole base size is stored as null, e.g. a 1920x1080 rect on a
            // 1920x1080 part.
            part.cropArea = if (rect.width() == part.baseWidth && rect.height() == part.baseHeight) null else rect
            updateButtons(true) {
                notifyItemChangedFor(part)
                part.postUpdateEvent(project, false)
            }
        }
    }

    /**
     * Keeps rotation in 0..270 for quarter-turn steps: 270 + 90 = 360 wraps to 0, and 0 - 90 = -90
     * wraps to 270.
     */
    fun rotatePart(degrees: Int, part: VideoPart) {
        part.rotation = part.rotation + degrees

        if (part.rotation < 0)
            part.rotation = 270
        else if (part.rotation > 270)
            part.rotation = 0

        notifyItemChangedFor(part)
        part.postUpdateEvent(project, false)
    }

    override fun onItemClick(position: Int, v: View) {
        // Clicking the row that is already selected does nothing here.
        if (position != selectedPosition)
            onPartSelect(position, true)
    }

    /**
     * Validates the position, updates selectedPosition at once, and defers redrawing both rows and
     * announcing the timeline segment to the updateButtons block on the main thread.
     */
    fun onPartSelect(position: Int = selectedPosition, autoOpenMenu: Boolean = false) {
        if (position < 0 || items.size <= position || !isAlive(this))
            return

        val item = items[position]

        // ADD rows are buttons and never become the selection.
        if (item.type == VideoPart.Type.ADD) return

        val oldSelectedPosition = this.selectedPosition
        this.selectedPosition = position

        updateButtons(autoOpenMenu) {
            refreshItem(position)

            if (position != oldSelectedPosition && oldSelectedPosition > -1)
                refreshItem(oldSelectedPosition)

            if (!isVideoOrder)
                scrollToPosition(toAdapterPosition(position), null)

            val oldParts = project.validParts
            // Finds the timeline index nearest the part, preferring the next one, and sends
            // cmdMoveToVideoSegment with that timeline part; an audio part also sends its
            // positionTime as text.
            val secondIndex = item.findTransitionIndex(project, VideoPart.TransitionLinking.NEAREST_PREFERRING_NEXT, partOffset + position, oldParts)

            if (secondIndex > -1) {
                Event(
                    "cmdMoveToVideoSegment",
                    if (item.isAudio) item.positionTime.toString() else null,
                    secondIndex,
                    payload = project,
                    secondaryPayload = oldParts[secondIndex]
                ).send(0L)
            }
        }
    }

    /**
     * A new row is selected, the same row in video order is selected again to resend the segment
     * move, and the same row in the editing list sends the move and leaves the screen.
     */
    fun onItemClicked(position: Int, v: View) {
        if (position != selectedPosition) {
            onPartSelect(position, true)
        } else if (isVideoOrder) {
            onPartSelect(position, true)
        } else {
            val part = items.getOrNull(position)?.takeIf { it.type != VideoPart.Type.ADD } ?: return
            val oldParts = project.validParts
            val secondIndex = part.findTransitionIndex(project, VideoPart.TransitionLinking.NEAREST_PREFERRING_NEXT, partOffset + position, oldParts)

            if (secondIndex > -1) {
                Event(
                    "cmdMoveToVideoSegment",
                    if (part.isAudio) part.positionTime.toString() else null,
                    secondIndex,
                    payload = project,
                    secondaryPayload = oldParts[secondIndex]
                ).send(0L)

                goBack2()
            } else if (part.isVideo || part.isImage) {
                // With no timeline segment to move to, only video and image parts show the
                // file-missing message.
                snackbar(this, R.string.file_was_moved_removed_or_renamed)
            }
        }
    }

    /**
     * After new items arrive, the editing list reselects the current selection; launching a
     * coroutine lets this run after the adapter has taken the new items.
     */
    override fun setItems(collection: Collection<VideoPart>?) {
        super.setItems(collection)

        if (!isVideoOrder) {
            launchSafely(lifecycleScope) {
                onPartSelect()
            }
        }
    }

    fun addPart(type: VideoPart.Type) {
        // A non-negative addPosition is shifted into project indexes and a negative one is passed
        // unchanged; the list index is then found from where the project actually placed the part,
        // minus partOffset.
        val part = project.addTransitionPart(if (addPosition >= 0) addPosition + partOffset else addPosition, type)
        add(project.parts.indexOf(part) - partOffset, part)

        if (isVideoOrder) {
            checkShowcaseOrderHint()
            notifyDataSetChanged()
        }
    }

    fun checkShowcaseOrderHint() {
        // The hint is armed only while its showcase preference is still pending and the list has
        // more than one row that is not ADD.
        if (shouldShowcase(R.string.prefsShowcaseVideoOrder) && items.isNotEmpty() && items.count { it.type != VideoPart.Type.ADD } > 1)
            showVideoOrderHint = true
    }

    open inner class BaseViewHolder(v: View) : BaseItemHolder(v) {
        val selectedIcon: View = v.findViewById(R.id.ivSelected)
        val selectionBox: View = v.findViewById(R.id.vSelectionBox)
        val segmentNumber: TextView = v.findViewById(R.id.tvSegmentNumber)
        val durationText: TextView = v.findViewById(R.id.tvDuration)
        val title: TextView = v.findViewById(R.id.tvTitle)
        val error: View? = v.findViewById(R.id.tvError)
        val timelineBox: View? = v.findViewById(R.id.vTimeline)

        init {
            if (timelineBox != null) {
                // The timeline marker takes the theme color when one resolves, and otherwise keeps
                // its layout color.
                themeColorOrNull(v.context)?.let {
                    timelineBox.backgroundColor = it.toInt()
                }
            }
        }

        override fun bind(position: Int, item: VideoPart) {
            val isSelected = isSelected(position)
            val file = item.file
            val timelineParts = project.validParts
            // Index of the part in the rendered timeline, or -1 for parts that are not in it.
            val renderedPosition = timelineParts.indexOf(item)
            val isHighlighted = renderedPosition > -1 && renderedPosition == highlightedIndex
            selectedIcon.visibility = if (isSelected) View.VISIBLE else View.GONE
            selectionBox.visibility = if (isSelected) View.VISIBLE else View.GONE
            error?.visibility = if (file != null) View.GONE else View.VISIBLE
            segmentNumber.visibility = if (timelineParts.contains(item)) View.VISIBLE else View.GONE
            // Numbers count only timeline parts, e.g. items [A, X, B] with X not in the timeline
            // give B position 2 - 1 + 1 = 2.
            segmentNumber.text = formatInteger(position - items.subList(0, position).count { !project.validParts.contains(it) } + 1)
            durationText.text = if (isVideoOrder && renderedPosition > -1) {
                // In video order a timeline part shows the running total through itself, e.g.
                // durations 2000 and 3000 give 5000 on the second part.
                formatTimecode(longArrayOf(VideoPart.getTotalDuration(timelineParts)), 3, VideoPart.getTotalDuration(timelineParts.subList(0, renderedPosition + 1)))
            } else if (isVideoOrder && item.type != VideoPart.Type.BLANK && !item.isAudio) {
                // A non-timeline media part in video order shows the running total of the nearest
                // earlier timeline part, or zero if there is none.
                val part = project.parts.subList(0, partOffset + position).findLast { timelineParts.contains(it) }

                if (part != null) {
                    formatTimecode(longArrayOf(VideoPart.getTotalDuration(timelineParts)), 3, VideoPart.getTotalDuration(timelineParts.subList(0, timelineParts.indexOf(part) + 1)))
                } else {
                    formatTimecode(LongArray(0), 3, 0L)
                }
            } else {
                // Otherwise the part's own playback length is shown, e.g. 6000 ms at speedFactor 2
                // shows 3000 ms.
                formatTimecode(LongArray(0), 3, (item.duration / item.speedFactor).toLong())
            }
            item.type.titleRes?.let { title.textResource = it } ?: title.run { text = null }

            if (isHighlighted)
                itemView.runWhenLaidOut {
                    // The timeline marker starts at the segment's start.
                    timelineBox?.translationX = 0F
                    timelineBox?.requestLayout()
                }

            val timelineView = timelineBox
            // Visibility is set only when it changes, to avoid needless layout passes.
            if (isHighlighted && timelineView != null && timelineView.visibility == View.GONE)
                timelineView.visibility = View.VISIBLE
            else if (!isHighlighted && timelineView != null && timelineView.visibility == View.VISIBLE)
                timelineView.visibility = View.GONE

            if (file != null) recycler?.lifecycleScope?.let {
                launchSafely(it) {
                    // The disk check runs off the main thread; a holder rebound meanwhile is left
                    // as it is.
                    val exists = withContext(ioDispatcher) { file.exists() }
                    if (position == dataPosition) {
                        error?.visibility = if (exists) View.GONE else View.VISIBLE
                        // A segment whose file is gone is named by that file.
                        if (!exists)
                            title.text = file.name
                    }
                }
            }
        }
    }

    inner class VideoOrImageViewHolder(v: View) : BaseViewHolder(v) {
        val image: ImageView = v.findViewById(R.id.ivPreview)

        init {
            // The hint flag is cleared as soon as one holder takes it, so only one row shows the
            // hint.
            if (showVideoOrderHint) {
                showVideoOrderHint = false
                // Shown once this row is laid out, so the showcase anchors on a measured view.
                v.runWhenLaidOut {
                    ShowcaseUtils.show(
                        this@VideoParts,
                        ShowcaseUtils.create(it, R.string.long_press_and_drag_a_segment_to_change_the_order),
                        R.string.prefsShowcaseVideoOrder
                    )
                }
            }
        }

        override fun bind(position: Int, item: VideoPart) {
            super.bind(position, item)

            // A filter left over from a previous binding of this recycled view is cleared before
            // the new image is set.
            image.clearColorFilter()
            recycler?.lifecycleScope?.let {
                launchSafely(it) {
                    item.file?.let { file -> image.setImageURI(fileToUri(file)) }
                }
            }
        }
    }

    inner class IconViewHolder(v: View) : BaseViewHolder(v) {
        val iconBox: View? = v.findViewById(R.id.flBox)
        val icon: ImageView = v.findViewById(R.id.ivIcon)

        override fun bind(position: Int, item: VideoPart) {
            super.bind(position, item)

            // An unparseable or missing color falls back to black.
            val color = item.color?.let { parseColorOrNull(6, it) } ?: Color.BLACK
            val background = (iconBox ?: itemView).background

            if (background != null) {
                // The default background resource resolves to the window background color; any
                // other resource is resolved as a color.
                val backgroundTint = if (backgroundColor == R.color.background)
                    windowBackgroundColor(activity)
                else
                    colorOf(backgroundColor, itemView)

                tintBackground(background, color, backgroundTint, itemView.context, false)
            }

            // The icon is black on light colors and white on dark ones, so it keeps its contrast.
            icon.tint(if (isLight(color)) Color.BLACK else Color.WHITE)
            icon.setImageResource(item.type.iconId)
        }
    }

    inner class TypeViewHolder(v: View) : BaseItemHolder(v) {
        val icon: ImageView = v.findViewById(R.id.ivIcon)
        val title: TextView = v.findViewById(R.id.tvTitle)

        var type = VideoPart.Type.VIDEO

        init {
            v.setOnClickListener { addPart(type) }
        }

        override fun bind(position: Int, item: VideoPart) {
            // Add buttons come after the project parts, and each one's distance past the end picks
            // a Type constant, e.g. with 5 parts, partOffset 0 and position 6 it is the constant
            // at ordinal 1; with no such constant the previous type is kept.
            type = VideoPart.Type.values().getOrNull(partOffset + position - project.parts.size) ?: type
            itemView.contentDescription = type.contentDescription
            icon.imageResource = type.iconId
            title.textResource = type.addTextId
        }
    }

    inner class AudioAddViewHolder(v: View) : BaseItemHolder(v, false) {
        init {
            val type = VideoPart.Type.AUDIO
            v.contentDescription = type.contentDescription
            v.findViewById<ImageView>(R.id.ivIcon).setImageResource(type.iconId)
            v.findViewById<TextView>(R.id.tvTitle).setText(type.addTextId)
            v.setOnClickListener { addPart(type) }
        }

        /**
         * The content is fixed in init, so binding changes nothing.
         */
        override fun bind(position: Int, item: VideoPart) { }
    }

    inner class AddPartViewHolder(v: View) : BaseItemHolder(v, false) {
        init {
            // The view is registered with editor.button.addVideoPart, and a click opens the video
            // picker with addPosition -1.
            editor.button.addVideoPart.set(v)
            v.setOnClickListener { pickMediaFor(-1, VideoPart.Type.VIDEO) }
        }

        override fun bind(position: Int, item: VideoPart) { }
    }

    inner class TimeRangeViewHolder(v: View) : BaseViewHolder(v) {
        @SuppressLint("SetTextI18n")
        override fun bind(position: Int, item: VideoPart) {
            super.bind(position, item)

            // E.g. positionTime 2000, duration 6000 and speedFactor 2 give a length of 3000 and
            // the label 2000-5000; a looping part ends at the total timeline duration.
            val length = (item.duration / item.speedFactor).toLong()
            val end =
                if (item.loop)
                    VideoPart.getTotalDuration(project.validParts)
                else
                    length + item.positionTime
            val start = item.positionTime
            segmentNumber.text = "${formatTime(LongArray(0), start)}-${formatTime(LongArray(0), end)}"
            segmentNumber.visibility = View.VISIBLE
        }
    }

    /**
     * Rows can be dragged in all four directions, and the swipe directions of 0 turn swiping off.
     */
    inner class DragAndDrop : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0) {
        var dragStartPosition: Int = -1
        var dragTargetPosition: Int = -1

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) : Boolean {
            // The start position is taken once per gesture, at the first move, and the target is
            // updated on every accepted move.
            val original = viewHolder.adapterPosition
            val destination = target.adapterPosition

            if (dragStartPosition < 0)
                dragStartPosition = original

            // Only part items other than audio ranges can be reordered
            return if (viewHolder is BaseViewHolder && target is BaseViewHolder && viewHolder !is TimeRangeViewHolder && target !is TimeRangeViewHolder) {
                // Only the adapter is moved during the drag; items and the project change in
                // clearView once the gesture ends.
                dragTargetPosition = destination

                notifyAdapterItemMoved(original, destination)
                true
            } else {
                false
            }
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) { }

        override fun getDragDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            // Audio range rows and rows without a BaseViewHolder, such as the add buttons, cannot
            // be picked up.
            return if (viewHolder is BaseViewHolder && viewHolder !is TimeRangeViewHolder) {
                super.getDragDirs(recyclerView, viewHolder)
            } else {
                0
            }
        }

        /**
         * Commits a drag that moved the row: it updates the project and items, keeps the selection
         * on the same part, persists, and tells listeners. A failed commit is logged and shows a
         * snackbar.
         */
        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            var shouldReset = true
            var error: Throwable? = null

            try {
                super.clearView(recyclerView, viewHolder)

                // Adapter positions are converted to data positions, so a header or footer does
                // not shift the move.
                val oldPosition = toDataPosition(dragStartPosition)
                val newPosition = toDataPosition(dragTargetPosition)

                if (oldPosition != newPosition && oldPosition > -1 && newPosition > -1) {
                    shouldReset = false
                    Analytics.logEvent("Drag and drop video parts", true, true)

                    viewHolder.itemView.scaleX = 1f
                    viewHolder.itemView.scaleY = 1f

                    // oldParts and the transition index are taken around the removal, so the event
                    // can report where the part sat in the old timeline.
                    val oldParts = project.validParts
                    val part = project.parts.removeAt(partOffset + oldPosition)
                    val secondIndex = part.findTransitionIndex(project, VideoPart.TransitionLinking.NEAREST_PREFERRING_NEXT, partOffset + oldPosition, oldParts)
                    project.parts.add(partOffset + newPosition, part)
                    // items gets the same move as project.parts, so positions stay aligned after
                    // partOffset.
                    items.add(newPosition, items.removeAt(oldPosition))
                    val minIndex = minOf(oldPosition, newPosition)
                    val maxIndex = maxOf(oldPosition, newPosition)

                    // Move the selection in sync
                    val selectedIndex = if (oldPosition == selectedPosition) {
                        selectedPosition = newPosition

                        newPosition
                    } else if (minIndex <= selectedPosition && (selectedPosition <= maxIndex)) {
                        selectedPosition = selectedPosition + if (oldPosition > newPosition) 1 else -1

                        selectedPosition
                    } else null

                    // Every row between the two positions is rebound, since each one's segment
                    // number and running duration changed.
                    notifyItemRangeChanged(minIndex, maxIndex - minIndex + 1)

                    project.persist(true)
                    Event("cmdChangeVideoOrder", value = secondIndex, payload = project, secondaryPayload = part, flag = oldParts.contains(part)).send(0L)
                    // The update is tagged with this fragment's hash code as a string, the same
                    // value the add and delete handlers compare with event.extra.
                    project.updateParts(oldParts, source = this@VideoParts.hashCode().toString())

                    if (selectedIndex != null)
                        // The scroll waits 10 ms so it runs after the range update has been
                        // applied.
                        delayed(10L) { scrollToPosition(toAdapterPosition(selectedIndex), null) }

                    shouldReset = false
                }
            } catch (t: Throwable) {
                error = t
                // Coroutine cancellation is rethrown and skips the snackbar; other errors are
                // logged and shown.
                if (t is CancellationException) throw t
                logException(6, t)
            }

            if (error != null)
                snackbar(this@VideoParts, R.string.error)

            // Cleared after every gesture, so the next drag records a new start position.
            dragStartPosition = -1
            dragTargetPosition = -1

            // A drag that committed nothing animates the row back from its lifted scale.
            if (shouldReset) {
                viewHolder.itemView.animate()
                    .setDuration(100)
                    .scaleX(1f)
                    .scaleY(1f)
            }
        }

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)

            // A row picked up for dragging grows to 1.2 times its size.
            if (viewHolder != null && actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                viewHolder.itemView.animate()
                    .setDuration(100)
                    .scaleX(1.2f)
                    .scaleY(1.2f)
            }
        }
    }

}
