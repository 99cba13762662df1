/*
 * Shows the brand-kit images of a folder in a recycler, on top of BrandKitElements, which supplies
 * the list, selection, add and error handling that this class builds on. This class adds parsing,
 * layouts, view holders and storage in the image map of the current brandKitContext. Media chosen
 * in the picker comes back through onMediaUploaded and is added as an image or a background,
 * depending on the picking flow. Thumbnails still being generated are polled and reloaded while
 * the holder shows the same position. Background removal posts the item's source to an endpoint,
 * polls the expected output link and adds a transparent copy to the same folder.
 */
package com.dorderio.app.fragments.library

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.ServerConfig
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.model.BrandKitImage
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.model.getBrandKitImageMap
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.activeCompanyIdString
import com.dorderio.app.utilities.canUseBackgroundRemoverForPlan
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.pingForLinkThatIsGeneratingWithCallback
import com.dorderio.app.utilities.resizeForRecycler
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.getFragmentColor
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.args
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.isAlive
import com.dorderio.core.util.nameLowercase
import com.dorderio.core.util.optStringNull
import com.dorderio.core.util.resizeForRecyclerWithDefaults
import com.dorderio.presentations.R
import com.squareup.picasso.RequestCreator
import org.jetbrains.anko.internals.AnkoInternals
import kotlinx.android.synthetic.main.fragment_brand_kit_elements.*
import kotlinx.coroutines.launch
import org.json.JSONObject
import com.dorderio.presentations.R.layout as Layout

class BrandKitImages : BrandKitElements<BrandKitImage>() {

    override val screen = Screen.BRAND_KIT_IMAGES

    /**
     * The managing empty layout is used only when the user can manage and no search query is
     * active, so a search with no results falls back to the plain empty layout.
     */
    override val emptyLayoutId: Int
        get() = if (canManage && (!isSearchable() || searchQuery.isEmpty())) R.layout.item_brand_kit_image_empty else Layout.item_empty

    override val pickingFlows = listOf(
        MediaPickingFlow.LIBRARY_IMAGE,
        MediaPickingFlow.LIBRARY_BACKGROUND
    )

    override val assetType: BrandKitAssetType
        get() = BrandKitAssetType.IMAGE

    override val headerCount: Int
        get() = 0

    val hasCustomEmptyView: Boolean
        get() = true

    override fun parseItem(joItem: JSONObject) = BrandKitImage(joItem)

    override fun createPlaceholder(name: String) = BrandKitImage(name)

    /**
     * Replaces the whole cached list for that folder in the current context's map;
     * getItemsForFolder returns null for a folder that was never saved.
     */
    override fun saveItems(folderId: Long, items: ArrayList<BrandKitImage>) {
        getBrandKitImageMap(brandKitContext)[folderId] = items
    }

    override fun getItemsForFolder(folderId: Long): MutableList<BrandKitImage>? = getBrandKitImageMap(brandKitContext)[folderId]

    /**
     * Starts as LIBRARY_IMAGE and may be replaced in onCreate from the arguments; it decides how a
     * selection is handled and whether upload is offered.
     */
    var mediaPickingFlow = MediaPickingFlow.LIBRARY_IMAGE

    /**
     * View type 0 is an ordinary image and 1 is the add tile, each with an editor variant; other
     * types go to the base class.
     */
    override fun getItemLayoutId(viewType: Int): Int {
        return when (viewType) {
            0 -> if (canManage && brandKitContext.isEditor) R.layout.item_brand_kit_image_edit else R.layout.item_brand_kit_image
            1 -> if (brandKitContext.isEditor) R.layout.item_brand_kit_image_add_edit else R.layout.item_brand_kit_image_add
            else -> super.getItemLayoutId(viewType)
        }
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        // Launched on the app-wide scope so the fetch is not cancelled with this fragment; nothing
        // here waits for its result.
        Dorderio.appScope.launch(ioDispatcher) {
            Dorderio.configRepository.fetchConfig()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (args.containsKey("argMediaPickingFlow")) {
            // valueOf throws if the stored string is not a MediaPickingFlow constant name, and the
            // assertion throws if the key maps to null.
            mediaPickingFlow = MediaPickingFlow.valueOf(args.getString("argMediaPickingFlow")!!)
        }
    }

    override fun onItemSelected(item: BrandKitImage) {
        selectItem(item, mediaPickingFlow)
    }

    /**
     * The result depends only on the picking flow and the company flow, not on the item.
     */
    fun canUploadImage(item: BrandKitImage) = mediaPickingFlow == MediaPickingFlow.LIBRARY_IMAGE && !isInCompanyFlow

    override fun openAddFlow(type: String, elementType: BrandKitAssetType) {
        if (ensureBrandKitAccess()) {
            activity?.let {
                // The picker is always opened with the LIBRARY_IMAGE flow; nothing starts when
                // access is refused or the fragment has no activity.
                AnkoInternals.createIntent(
                    it,
                    PhotoPickerActivity::class.java,
                    "argMediaPickingFlow" to "LIBRARY_IMAGE",
                    "argBrandKitContext" to brandKitContext.ordinal,
                    "item" to elementType.key
                )
            }?.let { startActivity(it) }
        }
    }

    override fun onMediaUploaded(mediaPickingFlow: MediaPickingFlow, photo: Media) {
        add(BrandKitImage()) {
            // Only the background flow gives BACKGROUND; every other flow gives IMAGE.
            imageType = if (mediaPickingFlow == MediaPickingFlow.LIBRARY_BACKGROUND) BrandKitImage.Type.BACKGROUND else BrandKitImage.Type.IMAGE
            source = photo.url
        }
    }

    override fun createItemHolder(viewType: Int, v: View): ItemHolder {
        // View types below -4 are the add/empty type from emptyViewType, which is -5 when the
        // managing empty layout is in use.
        return if (viewType < -4) AddViewHolder(v) else super.createItemHolder(viewType, v)
    }

    inner class AddViewHolder(v: View) : ItemHolder(v) {
        init {
            v.setOnClickListener { openAddFlow(assetType.key, assetType) }
        }
    }

    override fun createViewHolder(viewType: Int, v: View): RecyclerViewHolder<BrandKitImage> {
        return if (viewType == 0) ViewHolder(v)
        else super.createViewHolder(viewType, v)
    }

    inner class ViewHolder(v: View) : NamedElementViewHolder(v) {
        val imageView: ImageView = v.findViewById(R.id.ivImage)
        /**
         * 8dp in the editor and 4dp elsewhere, converted to pixels once per holder.
         */
        val imagePadding = dpToPx(if (brandKitContext.isEditor) 8 else 4).toInt()

        override fun bind(position: Int, item: BrandKitImage) {
            super.bind(position, item)

            onLaidOut(position) {
                // The known size is used only when both dimensions are positive, for example 0x300
                // falls back to the defaults; the cache is bypassed while the item is still
                // generating.
                val modification: Recycler<BrandKitImage>.(RequestCreator) -> Unit = {
                    if (item.size.currentWidth > 0 && item.size.currentHeight > 0)
                        it.resizeForRecycler(item.size, this, padding = imagePadding, useCache = !item.isGenerating)
                    else
                        it.resizeForRecyclerWithDefaults(this, padding = imagePadding)
                }

                loadImage(item.thumbnailUrl, imageView, this, modification) { _, ok ->
                    if (ok) {
                        // Stores the loaded drawable's intrinsic size so later binds take the
                        // sized path.
                        item.size = Size(imageView.drawable.intrinsicWidth, imageView.drawable.intrinsicHeight)
                        item.isGenerating = false
                    } else if (item.isGenerating) {
                        // Polling only starts if this holder has not been rebound to another
                        // position in the meantime.
                        if (position == dataPosition) {
                            // The polling keeps going only while the fragment is alive and the
                            // holder still shows this position; a missing recycler or fragment
                            // stops it.
                            pingForLinkThatIsGeneratingWithCallback(item.thumbnailUrl, this, 45, {
                                recycler?.fragment?.run { isAlive && position == dataPosition } ?: false
                            }) { ok2 ->
                                item.isGenerating = false

                                if (position == dataPosition && ok2)
                                    // Reloads through the recycler only if the link became ready
                                    // and the holder still shows the same item.
                                    recycler?.loadImage(
                                        item.thumbnailUrl,
                                        imageView,
                                        this@ViewHolder,
                                        modification
                                    ) { _, ok3 ->
                                        if (ok3) {
                                            item.size = Size(imageView.drawable.intrinsicWidth, imageView.drawable.intrinsicHeight)
                                            item.isGenerating = false
                                        }
                                    }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Needs a source that does not end in "_bgr.png" (a null source gives false), manage rights, a
     * plan that allows it, and launch data whose "element" object has no false flag
     * "<type>.remove_background"; a missing flag counts as true, but missing launch data or
     * "element" gives false.
     */
    override fun canRemoveBackground(item: BrandKitImage) =
        item.source?.endsWith("_bgr.png") == false &&
                canManage &&
                canUseBackgroundRemoverForPlan() &&
                Dorderio.launchData
                    ?.optJSONObject("element")
                    ?.optBoolean(item.imageType.nameLowercase + ".remove_background", true) == true

    override fun removeBackground(item: BrandKitImage) {
        showSnackbarRes(R.string.this_may_take_a_while, color = getFragmentColor(R.color.gray_themed))

        progressBarUpload?.isIndeterminate = true
        flProgress?.visibility = View.VISIBLE

        // The configured endpoint wins over the default; with '%' it is formatted with the active
        // company id, so the default becomes "brand/companies/42/background-removal" for id 42.
        val endpoint = (Dorderio.launchData?.optJSONObject("background_remover")?.optStringNull("endpoint")
            ?: "brand/companies/%s/background-removal").let {
            if ('%' in it) String.format(it, activeCompanyIdString) else it
        }

        // The body carries the item's source, and the assertion throws if the source is null.
        FirestarterK<JSONObject>(
            lifecycleScope,
            endpoint,
            JSONObject().put("image", item.source!!).toRequestBody(),
            ServerConfig.baseUrl()
        ) { response ->
            val url = response.result?.optStringNull("expected_output")

            // A response without "expected_output" hides the progress and shows an error.
            if (url != null) {
                // Polls the output link with a limit of 90, stopping early once the fragment is no
                // longer alive.
                pingForLinkThatIsGeneratingWithCallback(url, this, 90, { isAlive }) { ok ->
                    flProgress?.visibility = View.GONE

                    if (ok) {
                        // The new item copies the original's size so its thumbnail can be laid out
                        // before it loads.
                        add(BrandKitImage(), modifyResult = {
                            size.currentWidth = item.size.currentWidth
                            size.currentHeight = item.size.currentHeight
                        }) {
                            val transparentString = getTextResource(R.string.transparent_background)
                            // With T as the resource text, "Logo" becomes "Logo - T", a name
                            // already ending in T is kept, and a null or empty name becomes just
                            // T.
                            name = if (item.name?.endsWith(transparentString) == true) item.name else
                                (if ((item.name?.length ?: 0) > 0) "${item.name} - " else "") + transparentString
                            parentId = item.folderId
                            imageType = item.imageType
                            source = url
                        }
                    } else {
                        showError(true)
                    }
                }
            } else {
                flProgress?.visibility = View.GONE
                showError(true)
            }
        }
    }

    /**
     * A round trip through JSON gives a separate object, so changes to the clone do not touch the
     * original.
     */
    override fun cloneItem(item: BrandKitImage) = BrandKitImage(item.toJson())

    // The image empty view has its own view type, one below the default
    override val emptyViewType get() = -4 - if (emptyLayoutId == R.layout.item_brand_kit_image_empty) 1 else 0

}
