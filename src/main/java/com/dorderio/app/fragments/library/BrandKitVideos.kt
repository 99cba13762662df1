/*
 * Lists the brand kit's video files and lets the user play, edit and add them, building on
 * PlayableBrandKitElements with BrandKitFile items. Items are kept per folder in the map from
 * getBrandKitVideoMap for the current brandKitContext. Picked media reach the screen as event-bus
 * commands and flow into onMediaSelected. That method adds a YouTube item directly, builds a
 * VideoProject and opens it in VideoEditorActivity through openProject, or hands the file to
 * VideoUploadService. Adding starts in openAddFlow, whose options dialog answers with
 * cmdExecuteAction and ends in createVideoFrom. A list scroll or an app bar move of more than 8 dp
 * resets the inline player of the selected item.
 */
package com.dorderio.app.fragments.library

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.activity.VideoPickerActivity
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitFile
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.app.model.VideoPart
import com.dorderio.app.model.VideoProject
import com.dorderio.app.model.getBrandKitVideoMap
import com.dorderio.app.network.NotificationService
import com.dorderio.app.network.VideoUploadService
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.Constants
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.isVideoOrSompFlavor
import com.dorderio.app.utilities.openInApp
import com.dorderio.app.utilities.takeYoutubeVideoId
import com.dorderio.app.widget.VideoAction
import com.dorderio.core.base.accentOrCustomColor
import com.dorderio.core.base.backgroundColor
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.formatString
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.isDarkMode
import com.dorderio.core.base.luminance
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.runDelayedOnUiThread
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.argsBundle
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.deny
import com.dorderio.core.util.isThisMostVisibleFragment
import com.dorderio.core.util.launchCatchingAll
import com.dorderio.core.util.openYouTubeVideo
import com.dorderio.core.util.redirectUrl
import com.dorderio.core.util.setTargetHashCode
import com.dorderio.core.util.showSafely
import com.dorderio.core.util.startServiceSafely
import com.dorderio.core.util.tint
import com.dorderio.core.util.toWeb
import com.dorderio.core.util.toast
import com.dorderio.core.util.toastMessage
import com.dorderio.core.view.ProgressBar
import com.dorderio.presentations.R
import com.google.android.material.appbar.AppBarLayout
import kotlinx.coroutines.Dispatchers
import com.dorderio.dynamic.VideoEditorActivity
import org.jetbrains.anko.internals.AnkoInternals
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.intentFor
import org.json.JSONObject
import com.dorderio.presentations.R.layout as Layout
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import kotlin.math.abs

class BrandKitVideos : PlayableBrandKitElements<BrandKitFile>() {

    override val screen = Screen.BRAND_KIT_VIDEOS
    override val assetType
        get() = BrandKitAssetType.VIDEO
    /**
     * Both flows are accepted by the cmdMediaSelected filter, so images picked to become videos
     * reach onMediaSelected as well as videos.
     */
    override val pickingFlows = listOf(MediaPickingFlow.LIBRARY_VIDEO, MediaPickingFlow.LIBRARY_IMAGE_FOR_VIDEO)

    /**
     * Previous app bar offset from onOffsetChanged, kept so the next call can measure how far the
     * bar moved.
     */
    private var lastVerticalOffset = 0
    /**
     * Set by the first callback of VideoProject.createFromMedia, then saved or dropped when the
     * result for request code 9007 arrives.
     */
    internal var pendingProject: VideoProject? = null
    /**
     * Defaults to LIBRARY_VIDEO; onCreate replaces it from argMediaPickingFlow, and onItemSelected
     * passes it to selectItem.
     */
    private var mediaPickingFlow = MediaPickingFlow.LIBRARY_VIDEO

    /**
     * Editing needs a video or somp flavor and a named item without an id that is not deleted;
     * editItem loads the VideoProject by that name.
     */
    override fun canEditItem(item: BrandKitFile) = isVideoOrSompFlavor() && item.name != null && item.id == null && !item.isDeleted

    fun selectionAllowed() = true

    override fun onItemSelected(item: BrandKitFile) {
        selectItem(item, mediaPickingFlow)
    }

    /**
     * Assets that are not BrandKitFile are ignored.
     */
    override fun onPlay(item: BrandKitAsset) {
        selectItem2(item as? BrandKitFile ?: return)
    }

    /**
     * YouTube links go to the YouTube app through a "vnd.youtube:" URI with the extracted id when
     * that app is installed, and otherwise open the URL itself; every other item uses the base
     * playback.
     */
    override fun selectItem2(item: BrandKitFile) {
        val url = item.url
        val youtubeId = url?.takeYoutubeVideoId()

        if (url != null && youtubeId != null) {
            launchCatchingAll(lifecycleScope) {
                // Read inside the coroutine, so the launch ends quietly if the fragment has lost
                // its activity by then.
                val activity = this@BrandKitVideos.activity ?: return@launchCatchingAll
                activity.openYouTubeVideo(
                    if (App.YOUTUBE.isInstalled(this@BrandKitVideos)) "vnd.youtube:$youtubeId" else url
                )
            }
        } else {
            super.selectItem2(item)
        }
    }

    /**
     * True only when the view holds a VideoView with id vv; playback on it is stopped as part of
     * the check, because stopPlayback returns Unit, which is non-null.
     */
    override fun canPlayView(v: View, detach: Boolean): Boolean =
        (v.findViewById<View>(R.id.vv) as? VideoView)?.stopPlayback() != null

    /**
     * Fills the add-GIF placeholder once, when the holder is created, in a coroutine tied to the
     * fragment's lifecycle rather than on each bind.
     */
    @SuppressLint("SetTextI18n")
    inner class AddGifViewHolder(v: View) : AddButtonViewHolder(v) {
        init {
            launchCatchingAll(this@BrandKitVideos.lifecycleScope) {
                addGifPlaceholder(v)
            }
        }
    }

    /**
     * Only view types below -4 get EmptyViewHolder; -4 itself falls through to the default holder,
     * matching emptyViewType.
     */
    override fun createItemHolder(viewType: Int, view: View): ItemHolder =
        if (viewType < -4) EmptyViewHolder(view) else super.createItemHolder(viewType, view)

    // View types: 0 video, 1 add video, 2 add GIF, 187 video playing inline
    override fun createViewHolder(viewType: Int, v: View): RecyclerViewHolder<BrandKitFile> = when (viewType) {
        -2 -> super.createViewHolder(viewType, v)
        0 -> VideoViewHolder(v)
        2 -> AddGifViewHolder(v)
        // Type 1 is not matched here, so the add-video button uses the base holder with the layout
        // chosen in getItemLayoutId.
        187 -> PlayingVideoViewHolder(v)
        else -> super.createViewHolder(viewType, v)
    }

    override fun getItemLayoutId(viewType: Int) = when (viewType) {
        -2 -> super.getItemLayoutId(viewType)
        // Editable layouts appear only when the user can manage the brand kit in the editor.
        187 -> if (canManage && brandKitContext.isEditor) R.layout.item_brand_kit_video_edit_playing else R.layout.item_brand_kit_video_playing
        0 -> if (canManage && brandKitContext.isEditor) R.layout.item_brand_kit_video_edit else R.layout.item_brand_kit_video
        1 -> R.layout.item_brand_kit_video_add
        2 -> R.layout.item_brand_kit_gif_add
        else -> super.getItemLayoutId(viewType)
    }

    /**
     * One full row of grid cells.
     */
    fun getHeaderSize() = spanCount

    /**
     * Adds one extra header slot whenever the base has any: base 1 gives 2, base 0 stays 0.
     */
    override val headerItemCount: Int get() {
        val count = super.headerItemCount
        return if (count > 0) count + 1 else count
    }

    /**
     * The manageable empty layout appears only with no active search. A manager searching for "x"
     * with no results sees the generic item_empty.
     */
    override val emptyLayoutId get() =
        if (canManage && (!isSearchable() || searchQuery.isEmpty())) R.layout.item_brand_kit_video_empty else Layout.item_empty

    /**
     * Picks an empty-view type below -4 (-5 for the manageable empty layout, -4 otherwise);
     * createItemHolder routes only types below -4 to EmptyViewHolder, so just the manageable
     * empty layout gets the disclaimer holder.
     */
    override val emptyViewType get() = -4 - if (emptyLayoutId == R.layout.item_brand_kit_video_empty) 1 else 0

    override fun setupRecycler(savedInstanceState: Bundle?) {
        super.setupRecycler(savedInstanceState)
        // dpToPx(8) is in pixels, so at density 3 the limit is 24 px: a dy of 30 resets the
        // selected item's progress, one of 10 leaves it alone.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (abs(dy) > dpToPx(8).toInt()) {
                    resetSelectedItemProgress()
                }
            }
        })
    }

    override fun parseItem(joItem: JSONObject) = BrandKitFile(joItem)

    /**
     * The copy is rebuilt from the item's JSON, the same form parseItem reads.
     */
    override fun cloneItem(item: BrandKitFile) = BrandKitFile(item.toJson())

    override fun saveItems(folderId: Long, list: ArrayList<BrandKitFile>) {
        // Replaces the folder's whole list in the shared map; getItemsForFolder reads the same
        // map, so it returns null for a folder never stored.
        getBrandKitVideoMap(brandKitContext)[folderId] = list
    }

    override fun getItemsForFolder(folderId: Long) = getBrandKitVideoMap(brandKitContext)[folderId]

    override fun createPlaceholder(title: String) = BrandKitFile(title)

    /**
     * The project is loaded by item name on the background dispatcher and opened on the main
     * thread in the folder current at that moment. A null name does nothing.
     */
    override fun editItem(item: BrandKitFile) {
        val name = item.name
        if (name != null) {
            lifecycleScope.launch(backgroundDispatcher) {
                val project = VideoProject.load(name)
                withContext(Dispatchers.Main) {
                    openProject(project, currentFolderId())
                }
            }
        }
    }

    /**
     * VIDEO and ADD open the video picker, with the separate GIF option offered only for VIDEO.
     * IMAGE opens the photo picker in the image-for-video flow, whose picks this screen accepts.
     * BLANK creates an empty project and opens it. null and any other type do nothing.
     */
    fun createVideoFrom(type: VideoPart.Type?) {
        when (type) {
            VideoPart.Type.VIDEO, VideoPart.Type.ADD -> {
                activity?.intentFor<VideoPickerActivity>(
                    "argMediaPickingFlow" to "LIBRARY_VIDEO",
                    "argBrandKitContext" to brandKitContext.ordinal,
                    "argFolderId" to currentFolderId(),
                    "argOfferSeparateGifOption" to (type != VideoPart.Type.ADD)
                )?.let { startActivity(it) }
            }
            VideoPart.Type.IMAGE -> {
                activity?.intentFor<PhotoPickerActivity>(
                    "argMediaPickingFlow" to "LIBRARY_IMAGE_FOR_VIDEO",
                    "argOfferSeparateGifOption" to true
                )?.let { startActivity(it) }
            }
            VideoPart.Type.BLANK -> {
                // Returns without creating anything when no activity is attached.
                VideoProject.createBlank(activity ?: return) {
                    openProject(it, currentFolderId())
                }
            }
            else -> {
                // Do nothing
            }
        }
    }

    /**
     * The path prefers the web path of fileUrl, then url, then thumbUrl. If all three are null,
     * the user gets a toast and nothing is created.
     */
    fun onMediaSelected(flow: MediaPickingFlow?, media: Media) {
        val folderId = currentFolderId()
        val path = media.fileUrl?.toWeb()?.path ?: media.url ?: media.thumbUrl

        if (path == null)
            toast(R.string.the_selected_file_seems_to_be_missing)
        else if (media.type == Media.typeYouTubeVideo) {
            // YouTube media become a new BrandKitFile built from the media and go through the base
            // add.
            add(BrandKitFile()) { media }
        } else if (isVideoOrSompFlavor()) {
            // The callbacks reach the fragment only through this weak reference, so once the
            // fragment is collected they do nothing.
            val fragmentRef = WeakReference(this)
            fragmentRef.get()?.setProgressVisibility(View.VISIBLE)
            // The project is created at once and is ready only once its part is added, so the
            // ready callback hides the progress, once, while this is still true.
            var waitingForProject = true
            val activity = fragmentRef.get()?.activity ?: return
            // The third argument is true unless the flow is a video flow. The fourth marks a GIF
            // when the confirmed extension is gif or the path ends in ".gif" in any case, such as
            // "clip.GIF". The ready callback opens the editor in the folder captured before
            // creation.
            VideoProject.createFromMedia(
                activity,
                path,
                !(flow != null && flow.isVideo),
                media.confirmedExtension == "gif" || path.endsWith(".gif", true),
                media.assetName,
                { project ->
                    pendingProject = project
                },
                { project ->
                    fragmentRef.get()?.let {
                        if (waitingForProject) it.setProgressVisibility(View.GONE)
                        waitingForProject = false
                        it.openProject(project, folderId)
                    }
                }
            )
        } else {
            // Flavors without the in-app editor upload the path through VideoUploadService into
            // the current context and folder.
            activity?.let {
                it.startServiceSafely(
                    it.intentFor<VideoUploadService>(
                        "item" to path,
                        "argBrandKitContext" to brandKitContext.ordinal,
                        "argFolderId" to folderId
                    ).setData(null)
                )
            }
        }
    }

    /**
     * Draws a video tile: an untinted YouTube badge for YouTube links or an accent-tinted play
     * icon, and a thumbnail loaded once the position is laid out.
     */
    inner class VideoViewHolder(v: View) : PlayableMediaViewHolder(v) {
        val thumbView: ImageView = v.findViewById(R.id.ivImage)
        val playView: ImageView = v.findViewById(R.id.bPlay)

        /**
         * Editor layouts leave more room around the play button.
         */
        private val playButtonMargin = dpToPx(if (brandKitContext.isEditor) 8 else 4).toInt()

        override fun bind(position: Int, item: BrandKitFile) {
            super.bind(position, item)

            val url = item.url
            val youtubeId = url?.takeYoutubeVideoId()
            val isYouTubeVideo = youtubeId != null
            val tintColor = if (isYouTubeVideo) Color.TRANSPARENT else accentOrCustomColor
            playView.tint(tintColor)
            playView.setImageResource(if (isYouTubeVideo) R.drawable.source_youtube_small else R.drawable.ic_play_24dp)

            val margin = playButtonMargin
            onLaidOut(position) { loadThumbnail(this@VideoViewHolder, item, margin, position) }
        }
    }

    /**
     * Shows the length limit converted from milliseconds, so 60000 ms reads as 60 seconds. A limit
     * of zero or less hides the disclaimer.
     */
    inner class EmptyViewHolder(v: View) : EmptyItemHolder(v) {
        init {
            val tvDisclaimer = v.findViewById<TextView>(R.id.tvDisclaimer)
            val maxVideoLengthMs = Constants.getMaxVideoSeconds()
            if (maxVideoLengthMs > 0) {
                tvDisclaimer.text =
                    formatString(
                        R.string.videos_are_limited_to_no_longer_than_d_seconds,
                        TimeUnit.MILLISECONDS.toSeconds(maxVideoLengthMs)
                    )
            } else {
                tvDisclaimer.visibility = View.GONE
            }

            (v.findViewById<View>(R.id.bUseDorderio) as? TextView)?.let { bUseDorderio ->
                launchCatchingAll(recycler?.lifecycleScope ?: return@let) {
                    bindDisclaimer(bUseDorderio)
                }
            }
        }
    }

    /**
     * Plays a video inline in its own VideoView, driven by a MediaController owned by this holder.
     */
    inner class PlayingVideoViewHolder(v: View) : PlayableItemViewHolder(v) {
        private val mediaController = MediaController(v.context)
        val videoView: VideoView = v.findViewById(R.id.vv)

        init {
            // Light progress bar on a near black background
            if (!isDarkMode && abs(v.context.backgroundColor.luminance() - Color.BLACK.luminance()) < 0.2) {
                (progressBar as? ProgressBar)?.setColor(Color.WHITE)
            }

            videoView.setMediaController(mediaController)
        }

        override fun bind(position: Int, item: BrandKitFile) {
            super.bind(position, item)
            // The spinner shows from bind until playVideoBind runs after layout.
            progressBar.visibility = View.VISIBLE
            onLaidOut(position) { playVideoBind(this@BrandKitVideos, item, this@PlayingVideoViewHolder, position) }
        }

        /**
         * Only hides the controller; the video view is not touched here.
         */
        override fun resetProgress() {
            mediaController.hide()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The argument must hold a MediaPickingFlow constant name: valueOf throws on any other
        // string, and the !! throws if the key maps to null.
        if (argsBundle.containsKey("argMediaPickingFlow")) {
            mediaPickingFlow = MediaPickingFlow.valueOf(argsBundle.getString("argMediaPickingFlow")!!)
        }

        // Hosts that handle video actions get a read-only list.
        if (activity is VideoAction.VideoActionHandler) {
            canManage = false
        }
    }

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        super.onScreenCreated(savedInstanceState)
        // argAction holds either an index into VideoPart.Type or a string. Bundle.getInt returns
        // the -1 default for a string value, so a string goes to the picker as "item", and an
        // index must lie within the enum's values.
        if (arguments?.containsKey("argAction") == true) {
            val actionIndex = requireArguments().getInt("argAction", -1)
            if (actionIndex > -1) {
                createVideoFrom(VideoPart.Type.values()[actionIndex])
            } else {
                activity?.intentFor<VideoPickerActivity>(
                    "argMediaPickingFlow" to "LIBRARY_VIDEO",
                    "argBrandKitContext" to brandKitContext.ordinal,
                    "argFolderId" to currentFolderId(),
                    "argOfferSeparateGifOption" to true,
                    "item" to requireArguments().getString("argAction")
                )?.let { startActivity(it) }
            }
            // Removed after use, so the action does not run again when the screen is created a
            // second time.
            requireArguments().remove("argAction")
        }
    }

    /**
     * "ADD_EXTRA" means adding a GIF, and the access check names that target. Any other type shows
     * the part options dialog, tagged with this fragment's hashCode so cmdExecuteAction can match
     * the reply.
     */
    override fun openAddFlow(type: String, elementType: BrandKitAssetType) {
        val name = if (type == "ADD_EXTRA") "GIF" else screenTitle()
        if (ensureBrandKitAccess(target = name)) {
            if (type != "ADD_EXTRA") {
                toolbarActivity?.let {
                    val dialog = DialogScreen.VIDEO_PART_OPTIONS.create()
                    dialog.setTargetHashCode(hashCode().toLong())
                    it.showDialog(dialog, false)
                }
            } else if (isVideoOrSompFlavor()) {
                activity?.intentFor<VideoPickerActivity>(
                    "argMediaPickingFlow" to "LIBRARY_VIDEO",
                    "argBrandKitContext" to brandKitContext.ordinal,
                    "argFolderId" to currentFolderId(),
                    "argOfferSeparateGifOption" to true,
                    "item" to type
                )?.let { startActivity(it) }
            } else {
                // Without the in-app editor, GIFs are added in another app: App.DORDERIO_PRO is
                // preferred over App.DORDERIO, and if neither is installed an alert is shown
                // instead.
                launchCatchingAll(lifecycleScope) {
                    if (!App.DORDERIO.isInstalled(this@BrandKitVideos) && !App.DORDERIO_PRO.isInstalled(this@BrandKitVideos)) {
                        alertCompat(R.string.save_gifs_and_export_videos_as_gif, null) {
                            positiveButton(android.R.string.ok) {}
                        }.showSafely()
                        return@launchCatchingAll
                    }
                    val activity = this@BrandKitVideos.activity ?: return@launchCatchingAll
                    // The query adds the context kind and type, for example
                    // "?company=true&type=ADD_EXTRA".
                    activity.openInApp(
                        if (App.DORDERIO_PRO.isInstalled(this@BrandKitVideos)) App.DORDERIO_PRO else App.DORDERIO,
                        redirectUrl(RedirectTarget.ADD_VIDEO) + "?company=" + brandKitContext.isCompany + "&type=" + type
                    )
                }
            }
        }
    }

    override fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdBrandKitItemsUpdated" -> {
                super.onEventMainThread(event)

                // After the base refresh, a video update with a nonzero value on a shown screen
                // dismisses the snackbar and cancels the upload notification for that value.
                if (event.payload == BrandKitAssetType.VIDEO && event.value != 0 && view?.isShown == true) {
                    toolbarActivity?.snackbarRef?.get()?.dismiss()
                    activity?.let {
                        NotificationService.cancelNotification<VideoUploadService>(it, event.value)
                    }
                }
            }
            "cmdExecuteAction" -> {
                // Only the fragment whose hashCode was set as the dialog's target acts on the
                // chosen part type.
                if (event.value == hashCode()) {
                    launchCatchingAll(lifecycleScope) {
                        createVideoFrom(event.payload as? VideoPart.Type)
                    }
                }
            }
            "cmdBrandKitElementSelected" -> {
                // Image-for-video picks are handled only while the activity is alive and this
                // fragment is the most visible; media without a url are dropped, and every other
                // selection goes to the base.
                if (event.pickingFlow == MediaPickingFlow.LIBRARY_IMAGE_FOR_VIDEO && activity.let { it != null && !it.isFinishing } && isThisMostVisibleFragment()) {
                    val media = (event.payload as? BrandKitAsset)?.media
                    if (media?.url != null) {
                        onMediaSelected(event.pickingFlow, media)
                    }
                } else {
                    super.onEventMainThread(event)
                }
            }
            "cmdAddVideo" -> {
                // Runs the same argAction handling as onScreenCreated, but only when the event
                // names this screen's ordinal.
                if (event.value == screen.ordinal) {
                    if (arguments?.containsKey("argAction") == true) {
                        val actionIndex = requireArguments().getInt("argAction", -1)
                        if (actionIndex > -1) {
                            createVideoFrom(VideoPart.Type.values()[actionIndex])
                        } else {
                            activity?.intentFor<VideoPickerActivity>(
                                "argMediaPickingFlow" to "LIBRARY_VIDEO",
                                "argBrandKitContext" to brandKitContext.ordinal,
                                "argFolderId" to currentFolderId(),
                                "argOfferSeparateGifOption" to true,
                                "item" to requireArguments().getString("argAction")
                            )?.let { startActivity(it) }
                        }
                        requireArguments().remove("argAction")
                    }
                }
            }
            "cmdMediaSelected" -> {
                // An event passes when its flow is in pickingFlows and its payload is this
                // brandKitContext. Otherwise it passes only as a placeholder upload, in an extra
                // flow for placeholderContext. A LIBRARY_VIDEO pick for another context returns
                // here.
                if (event.pickingFlow !in pickingFlows || event.payload != brandKitContext) {
                    if (!acceptsPlaceholderUploads() || event.pickingFlow !in extraPickingFlows || event.payload != placeholderContext) {
                        return
                    }
                }
                if (activity.let { it != null && !it.isFinishing } && isThisMostVisibleFragment()) {
                    // Assumes these events always carry media; the !! throws otherwise.
                    onMediaSelected(event.pickingFlow, event.media!!)
                }
            }
            else -> super.onEventMainThread(event)
        }
    }

    /**
     * The folder is passed in rather than read here, so callers that captured it earlier open the
     * editor in that folder; requireActivity throws if the fragment is detached.
     */
    fun openProject(project: VideoProject, folderId: Long) {
        startActivity(
            AnkoInternals.createIntent(
                requireActivity(),
                VideoEditorActivity::class.java,
                "argProjectId" to project.id,
                "argBrandKitContext" to brandKitContext.ordinal,
                "argFolderId" to folderId
            )
        )
    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        super.onOffsetChanged(appBarLayout, verticalOffset)
        // Same 8 dp limit as the scroll listener: moving from 0 to -40 px at density 3 resets the
        // progress.
        if (abs(verticalOffset - lastVerticalOffset) > dpToPx(8).toInt()) {
            resetSelectedItemProgress()
        }
        // Updated on every call, so each check measures one step and a slow drift made of small
        // steps never triggers a reset.
        lastVerticalOffset = verticalOffset
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // On denial the pending project is dropped with a toast naming the app.
            9007 -> {
                if (grantResults.deny) {
                    toastMessage(formatString(R.string.s_needs_access_to_your_gallery_for_you_to_use_your_videos, getTextResource(R.string.app_name_full)))
                    pendingProject = null
                } else if (grantResults.isNotEmpty()) {
                    // After a 500 ms delay the pending project is saved into the current context
                    // and folder and then cleared. If no activity is attached by then, it stays
                    // pending.
                    runDelayedOnUiThread(500L) {
                        val project = pendingProject
                        if (project != null) {
                            activity?.let {
                                project.save(it, true, brandKitContext, currentFolderId())
                                pendingProject = null
                            }
                        } else {
                            pendingProject = null
                        }
                    }
                }
            }
        }
    }
}
