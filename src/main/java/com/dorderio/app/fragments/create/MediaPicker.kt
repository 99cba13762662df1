/*
 * Shows a paged grid of media thumbnails and turns a tap into either a multi-selection update in
 * an activity-scoped view model or a posted selection event. Each cell is bound by
 * MediaViewHolder, which sizes the cell from the best thumbnail version and then loads either an
 * SVG parsed on the IO dispatcher or a remote or local URL through the image loader. For items
 * just created, a failed load pings the link and retries once. Arguments read in onCreate set the
 * flow, element mode and brand kit context that every selection event carries. onScreenCreated
 * collects the view model's state so that cells whose selected media changed are redrawn, and
 * items cached on save are offered back when the fragment is restored.
 */
package com.dorderio.app.fragments.create

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.core.view.setPadding
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.main.EditorActivity
import com.dorderio.app.fragments.editor.LockableRecyclerScreenFragment
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitImage
import com.dorderio.app.model.BrandKitMediaAsset
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.aspectFitSize
import com.dorderio.app.utilities.loadSvgPicture
import com.dorderio.app.utilities.pingForLinkThatIsGeneratingDefaultTimeout
import com.dorderio.app.utilities.placeholderDrawable
import com.dorderio.app.utilities.replaceSizeFolder
import com.dorderio.app.utilities.showBrandKitAsset
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.formatInt
import com.dorderio.core.util.applyContrastColor
import com.dorderio.core.util.args
import com.dorderio.core.util.callerId
import com.dorderio.core.util.doAsync
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.isSafe
import com.dorderio.core.util.resize
import com.dorderio.core.util.resizeForRecyclerWithDefaults
import com.dorderio.core.util.toLowerCaseUS
import com.dorderio.core.util.uiThread
import com.dorderio.core.util.withBrokenImageFallback
import com.dorderio.presentations.R
import com.pixplicity.sharp.Sharp
import com.pixplicity.sharp.SharpDrawable
import java.io.File
import java.net.URL
import kotlin.math.min
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

abstract class MediaPicker : LockableRecyclerScreenFragment<Media>() {
    /**
     * Binds one media cell. The lock icon, price text and selection badge are looked up as
     * nullable views, so binding also works with item layouts that lack them.
     */
    inner class MediaViewHolder(v: View) : BaseItemHolder(v) {
        val thumbnail: ImageView = v.findViewById(R.id.ivImage)
        val lockedIcon = v.findViewById<View>(R.id.ivLocked) as? ImageView
        val priceText = v.findViewById<View>(R.id.tvLocked) as? TextView
        val selectedText: TextView? = v.findViewById(R.id.tvSelected)

        init {
            // The selection badge is shown only if the view model reports multiple selection when
            // the holder is created.
            selectedText?.visibility = if (viewModel.hasMultipleSelected()) View.VISIBLE else View.GONE
        }

        override fun bind(position: Int, item: Media) {
            // The badge shows this media's 1-based slot in the selection list. If it is the entry
            // at index 2, the text is "3" and the badge is selected; if it is not in the list, the
            // badge stays empty and unselected.
            selectedText?.takeIf { viewModel.hasMultipleSelected() }?.run {
                isSelected = false
                text = ""
                (viewModel.uiStateFlow.value.items.indexOfFirst {
                    it.media == item
                }).let { index ->
                    if (index > -1) {
                        isSelected = true
                        text = (index + 1).formatInt()
                    }
                }
            }

            // Combines the picker key and adapter position. For example, key 4 and position 7 give
            // "4_7".
            thumbnail.transitionName = "${key}_$position"
            if (shouldTagViews)
                thumbnail.tag = item
            thumbnail.setBackgroundColor(Color.TRANSPARENT)

            // Priced items show their formatted price in place of the lock icon; all other items
            // show the lock icon.
            if (item.priceCode != null) {
                priceText?.text = item.formattedPrice
                priceText?.visibility = View.VISIBLE
                lockedIcon?.visibility = View.GONE
            } else {
                priceText?.visibility = View.GONE
                lockedIcon?.visibility = View.VISIBLE
            }

            // The rest of the binding runs in the onLaidOut callback for this position.
            onLaidOut(position) {
                val bestVersion = item.getBestThumbVersion(thumbnailSize, true)

                // The size is null only when there is no best version and the item lacks a
                // positive width and height. For example, an item of 0x0 with no versions gets a
                // WRAP_CONTENT height.
                val size = if (bestVersion == null && !(item.size.width > 0f && item.size.height > 0f))
                    null
                else
                    aspectFitSize(bestVersion?.size ?: item.size, padding = dpToPx(4).toInt())

                thumbnail.layoutParams.height = size?.height?.toInt() ?: ViewGroup.LayoutParams.WRAP_CONTENT
                recyclerView.requestLayout()

                // A local extension, so the ping callback can call it again with pingOnFailure
                // false. When both a version and a fitted size are known, the request is resized
                // to that size, cropped from the top-start corner and given a placeholder
                // fallback; otherwise the default recycler resizing applies.
                fun MediaViewHolder.loadThumbnail(url: String?, pingOnFailure: Boolean) {
                    loadImage(url, thumbnail, this, {
                        if (bestVersion != null && size != null)
                            it.resize(size.width, size.height)
                                .centerCrop(Gravity.TOP or GravityCompat.START)
                                .withBrokenImageFallback(placeholderDrawable(itemView.context, size, null), true)
                        else
                            it.resizeForRecyclerWithDefaults(this, dpToPx(4).toInt())
                    }) { _, success ->
                        if (success) {
                            // The holder may have been rebound while the load ran, so layout and
                            // contrast changes apply only if it still shows this position.
                            if (position == dataPosition) {
                                thumbnail.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                                thumbnail.requestLayout()

                                if (shouldTagViews)
                                    applyContrastColor(thumbnail, recycler?.lifecycleScope)
                            }

                            // Items without versions take their size from the loaded drawable's
                            // intrinsic size and copy it to their brand kit image or media asset.
                            // Later bindings can then size the cell before loading.
                            if (item.versions.isNullOrEmpty()) {
                                item.size.width = thumbnail.drawable.intrinsicWidth.toFloat()
                                item.size.height = thumbnail.drawable.intrinsicHeight.toFloat()
                                if (item.asset != null) {
                                    val assetSize = (item.asset as? BrandKitImage)?.size
                                        ?: (item.asset as? BrandKitMediaAsset)?.size
                                    assetSize?.width = item.size.width
                                    assetSize?.height = item.size.height
                                }
                            }
                        } else if (pingOnFailure && url != null && item.justCreated && position == dataPosition) {
                            // The file may still be generating, so wait for the link and try again once
                            pingForLinkThatIsGeneratingDefaultTimeout(url, this, {
                                // The ping keeps going only while the fragment exists, is isSafe
                                // and the holder still shows this position.
                                val fragment = recycler?.fragment
                                fragment != null && fragment.isSafe && position == dataPosition
                            }) { pingSucceeded ->
                                item.justCreated = false
                                item.asset?.justCreated = false

                                if (position == dataPosition && pingSucceeded)
                                    loadThumbnail(url, false)
                            }
                        } else if (position == dataPosition) {
                            // A failure that is not retried clears the media tag, but only while
                            // the holder still shows this position.
                            thumbnail.tag = null
                        }
                    }
                }

                if (item.confirmedExtension == "svg") {
                    // The SVG is parsed from the local file off the main thread. On the UI thread,
                    // any pending image request for this view is cancelled before the drawable is
                    // set, so a late raster load cannot replace it.
                    doAsync(recycler?.lifecycleScope, ioDispatcher) {
                        val svg = Sharp.loadFile(File(item.fileUrl.orEmpty())).loadSvgPicture()

                        uiThread {
                            val fragment = recycler?.fragment
                            if (fragment != null && fragment.isSafe && position == dataPosition) {
                                recycler?.cancelImage(thumbnail)
                                SharpDrawable.prepareView(thumbnail)
                                thumbnail.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                                thumbnail.setImageDrawable(svg?.drawable)
                            }
                        }
                    }
                } else {
                    thumbnail.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                    // Online photos use the asset thumbnail, moved to the "/mobile/" size folder
                    // when the shorter display side exceeds 720 px (1080x2340 gives 1080, so the
                    // folder is switched). Without an asset thumbnail they use the best version
                    // URL, or else thumbUrl. A "file:" URL is normalised through URL, and any
                    // other path becomes a file URL.
                    val url = when {
                        item.isOnlinePhoto() -> item.asset?.thumbnailUrl?.let {
                            if (min(displaySize.x, displaySize.y) > 720)
                                replaceSizeFolder(it, "/mobile/")
                            else
                                it
                        } ?: if (bestVersion != null) bestVersion.url else item.thumbUrl
                        item.fileUrl?.startsWith("file:") == true -> URL(item.fileUrl).toString()
                        else -> item.fileUrl?.let { url -> File(url).toURI().toURL().toString() }
                    }

                    loadThumbnail(url, true)
                }
            }
        }
    }

    companion object {
        /**
         * Shared by every picker instance and keyed by key. It is written in onSaveInstanceState
         * and read by getCachedMedia only after a restore.
         */
        val selectionCache = mutableMapOf<Int, List<Media>>()
    }

    var restored = false

    /** This picker's entry in [selectionCache]: pickers of one kind (screen) share it. */
    val key: Int get() = screen?.ordinal ?: -1

    /** Empties the list (a picker signed out or going back to choosing an album). */
    fun clearItems() = setItems(emptyList())

    /** The width of a thumbnail cell: the screen's width shared by the columns. */
    val thumbnailSize: Int get() = resources.displayMetrics.widthPixels / spanCount

    /**
     * Defaults used when the arguments lack these keys; onCreate overwrites them.
     */
    var argMediaPickingFlow = MediaPickingFlow.EDITOR_IMAGE
    var argAddOwnElements = false
    var argBrandKitContext: BrandKitContext? = null

    /**
     * True only for the five editor flows, and only when hosted in EditorActivity. It decides
     * whether selectItem leaves the activity alone and posts its event without delay.
     */
    val isEditorFlow: Boolean
        get() = (argMediaPickingFlow == MediaPickingFlow.EDITOR_IMAGE ||
                argMediaPickingFlow == MediaPickingFlow.EDITOR_BACKGROUND ||
                argMediaPickingFlow == MediaPickingFlow.EDITOR_QR_LOGO ||
                argMediaPickingFlow == MediaPickingFlow.EDITOR_VIDEO ||
                argMediaPickingFlow == MediaPickingFlow.EDITOR_AUDIO) && activity is EditorActivity

    /**
     * Subclasses return true to tag thumbnails with their media and apply contrast colours after a
     * successful load.
     */
    open val shouldTagViews: Boolean
        get() = false

    /** Picking elements for the editor (the element picker's own-elements source), not images. */
    val isElementPicker: Boolean get() = argAddOwnElements

    /** The view listing this picker's media (test keys are set on it). */
    val currentMedia: View get() = recyclerView

    /** Shows the list as loading (spinner on, no paging) while an item is being prepared. */
    fun reload() {
        setLoading(true)
        setRefreshingAsync(true)
    }

    /** Ends the loading state [reload] started. */
    fun stopLoading() = stopRefreshing()

    /** Hides the progress dialog; true when one was showing. */
    fun hideProgress(): Boolean = dismissProgressDialog()

    /** The media picked so far (in every picker of the activity), by target slot. */
    val selection: List<Media> get() = viewModel.uiStateFlow.value.items.mapNotNull { it.media }

    /** Whether the next page of media can be loaded. */
    open val canPaginate: Boolean get() = super.canPaginate()

    override fun canPaginate() = canPaginate

    val viewModel by activityViewModels<MediaPickerViewModel>()

    /**
     * Built from the layout resource id, so pickers that use the same layout share one id in
     * selection events.
     */
    val instanceId by lazy { getLayoutRes().toString() }

    /**
     * Without a provider, the screen name after its last underscore is used in lower case. For
     * example, "SOURCE_GALLERY" becomes "gallery".
     */
    fun trackSelection(item: Media) {
        Analytics.track(
            "Selected media",
            mapOf(
                "provider" to (item.provider ?: screen!!.name.substringAfterLast('_').toLowerCaseUS()),
                "model" to (item.model ?: "none"),
                "collection" to (item.collection ?: "none")
            )
        )
    }

    override val spanCount: Int get() = defaultNumColumns

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        super.onScreenCreated(savedInstanceState)

        recyclerView.setPadding(dpToPx(2).toInt())

        // Locked cells (11) and asset cells (12) each get a recycled-view pool of 20.
        setMaxRecycledViews(11, 20)
        setMaxRecycledViews(12, 20)

        // The previous state, kept so each emission can be compared with the one before it.
        var selection = viewModel.uiStateFlow.value.items

        // Refresh the items of this picker whose selection changed
        viewModel
            .uiStateFlow
            .onEach {
                // A cell is refreshed when its entry belongs to this picker or to none, its media
                // differs from the previous state at the same index, and it has a position.
                it.items
                    .filterIndexed { i, item ->
                        (item.key == null || item.key == instanceId) &&
                                selection[i].media != item.media && item.position != null
                    }
                    .forEach { item ->
                        notifyItemChanged(item.position!!)
                    }
                // Stored so the next emission is compared with this one.
                selection = it.items
            }
            .launchIn(viewLifecycleOwner.lifecycleScope)
    }

    /**
     * Returns cached items only when the fragment was recreated from saved state; otherwise it
     * returns an empty list.
     */
    open fun getCachedMedia(): List<Media> = (if (restored) selectionCache[key] else null) ?: emptyList()

    override fun createViewHolder(viewType: Int, v: View) =
        if (viewType == -1)
            super.createViewHolder(viewType, v)
        else
            MediaViewHolder(v)

    override fun onItemClick(v: View, position: Int) {
        selectItem(items[position], v, position)
    }

    val isPagingEnabled get() = true

    override val emptyTextRes: Int
        get() = if (argMediaPickingFlow.isVideo)
            R.string.you_seem_to_have_no_videos_try_another_source
        else
            R.string.you_seem_to_have_no_photos_try_another_source

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The flow is passed as an enum name. The brand kit context is passed as an ordinal, with
        // -1 or a missing key meaning none; for example, 0 selects the first BrandKitContext
        // value.
        if (args.containsKey("argMediaPickingFlow"))
            argMediaPickingFlow = MediaPickingFlow.valueOf(args.getString("argMediaPickingFlow")!!)
        argAddOwnElements = args.getBoolean("argAddOwnElements")
        val brandKitContextIndex = args.getInt("argBrandKitContext", -1)
        argBrandKitContext = if (brandKitContextIndex < 0) null else BrandKitContext.values()[brandKitContextIndex]

        // Enables getCachedMedia for this instance.
        restored = savedInstanceState != null
    }

    override fun onRefresh() {
        super.onRefresh()
        // A refresh also clears this picker's selections in the shared view model.
        viewModel.handleEvent(MediaPickerEvent.Deselect(instanceId))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Caches the current items under this picker's key, so a restored picker of the same kind
        // can show them again.
        selectionCache[key] = items
    }

    override fun getItemViewType(position: Int) =
        items[position].let { media ->
            when {
                // Paid media are locked (11) when they have a price code or are not included in
                // the subscription. Any other media with an asset gets 12, and the rest get 0. For
                // example, paid media with no price code that is included and has an asset gets
                // 12.
                media.paid && (media.priceCode != null || !media.includedInSubscription) -> 11
                media.asset != null -> 12
                else -> 0
            }
        }

    override fun getItemLayoutId(viewType: Int) =
        when (viewType) {
            -1 -> {
                super.getItemLayoutId(viewType)
                R.layout.progress_pagination
            }
            11 -> R.layout.item_image_locked
            12 -> R.layout.item_image_unlocked
            else -> R.layout.item_image
        }

    /**
     * Every tap is tracked first. What follows depends on multi-select mode and whether this is an
     * editor flow.
     */
    open fun selectItem(item: Media, v: View, position: Int) {
        trackSelection(item)

        // In multi-select mode, a tap only updates this picker's slot in the view model; no event
        // is posted.
        if (viewModel.hasMultipleSelected()) {
            viewModel.handleEvent(MediaPickerEvent.Select(instanceId, position, item))
            return
        }

        val editorFlow = isEditorFlow
        if (!editorFlow) {
            // Outside an editor flow, an activity that is not a DrawerActivity is finished, while
            // a DrawerActivity shows the brand kit asset when the item has one.
            if (activity !is DrawerActivity)
                activity?.finish()
            else if (item.asset != null)
                activity?.let { showBrandKitAsset(it, item.asset ?: return@let, null) }
        }

        // Items with an asset send cmdBrandKitElementSelected carrying the asset. Other items send
        // cmdMediaSelected with the item, and the brand kit context goes in the asset slot.
        val event = item.asset?.let { asset ->
            Event(
                "cmdBrandKitElementSelected",
                callerId,
                asset = asset,
                createdByContext = argBrandKitContext,
                argCreateFlow = argMediaPickingFlow,
                addOwnElements = argAddOwnElements
            )
        } ?: Event(
            "cmdMediaSelected",
            callerId,
            asset = argBrandKitContext,
            item = item,
            argCreateFlow = argMediaPickingFlow,
            addOwnElements = argAddOwnElements
        )
        // Editor flows post at once; all other flows wait 500 ms.
        event.postDelayed(if (editorFlow) 0L else 500L)
    }
}
