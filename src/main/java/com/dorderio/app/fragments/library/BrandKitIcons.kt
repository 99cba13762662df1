/*
 * Shows a brand kit's icons as a sectioned grid for each folder, backed by the per-context icon
 * map that getItemsForFolder reads and saveItems replaces. In the empty icon state, leading logo
 * and icon add tiles are counted as extra items and get their own view types. Tapping an add tile
 * opens the photo picker after an access check. Each upload becomes a new item whose format picks
 * the image or SVG layout. IconViewHolder loads each icon after layout and, while the link is
 * still being generated, keeps pinging it before one reload.
 */
package com.dorderio.app.fragments.library

import android.view.View
import android.widget.ImageView
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.applyTo
import com.dorderio.presentations.R
import com.squareup.picasso.RequestCreator
import com.dorderio.app.model.BrandKitIconItem
import com.dorderio.core.util.isUsable
import com.dorderio.core.base.dpAsPx
import org.json.JSONObject
import com.dorderio.app.utilities.pingForLinkThatIsGeneratingWithCallback
import com.dorderio.app.model.getBrandKitIconMap
import org.jetbrains.anko.internals.AnkoInternals

class BrandKitIcons : BrandKitElementsWithPlaceholders<BrandKitIconItem>() {
    override val screen = Screen.BRAND_KIT_ICONS
    override val assetType = BrandKitAssetType.ICON
    override fun getItemsForFolder(folderId: Long): MutableList<BrandKitIconItem>? = getBrandKitIconMap(brandKitContext)[folderId]

    override val pickingFlows = listOf(MediaPickingFlow.LIBRARY_ICON)
    override val extraPickingFlows = listOf(MediaPickingFlow.LIBRARY_LOGO, MediaPickingFlow.LIBRARY_ICON)

    /**
     * True only outside the editor, when the kit is not read-only and no search text is entered;
     * the counts and view types of the add tiles depend on it.
     */
    fun isEmptyIconState() = !brandKitContext.isEditor && !brandKitContext.readOnly && searchQuery.isEmpty()

    val isAddIconHidden: Boolean
        get() = !hasAddItem("icon_add")

    override val sectionCount: Int
        get() {
            val sectionCount = super.sectionCount
            // An extra section is counted only when the base already has at least one: three
            // becomes four, while zero stays zero.
            return if (sectionCount > 0) sectionCount + 1 else sectionCount
        }

    override fun saveItems(folderId: Long, items: ArrayList<BrandKitIconItem>) {
        getBrandKitIconMap(brandKitContext)[folderId] = items
    }

    /**
     * The empty icon state adds one tile, or two when the kit has a logo, and the base extras
     * count only while the "icon_add" item exists. For example, empty state, a logo, "icon_add"
     * present and one base extra give 3.
     */
    override fun getExtraItemCount() =
        (if (!isEmptyIconState()) 0 else if (brandKitContext.hasLogo) 2 else 1) + (if (!isAddIconHidden) super.getExtraItemCount() else 0)

    override fun parseItem(joItem: JSONObject) = BrandKitIconItem(joItem)

    override fun createPlaceholder(type: String) = BrandKitIconItem(type)

    override fun cloneItem(item: BrandKitIconItem) = item.clone()

    /**
     * The icon empty layout is used only for managers who are not searching, or whose list is not
     * searchable; everyone else gets the generic empty layout.
     */
    override val emptyLayoutId: Int
        get() = if (canManage && (!isSearchable() || searchQuery.isEmpty())) R.layout.item_brand_kit_icon_empty else R.layout.item_empty

    override fun onMediaUploaded(mediaPickingFlow: MediaPickingFlow, photo: Media) {
        add(
            BrandKitIconItem(), null, null
        ) {
            // An "svg" extension marks the item as format 2, any other upload as format 1; these
            // match the view types 2 and 1 that getItemLayoutId maps to the SVG and image layouts.
            format = if (photo.fileExtension == "svg") 2 else 1
            url = photo.url
        }
    }

    override fun onItemSelected(item: BrandKitIconItem) {
        selectItem(item, MediaPickingFlow.LIBRARY_ICON)
    }

    /**
     * Whenever the icon empty layout is in use, every view type gets an AddViewHolder, so tapping
     * any of these holders opens the add flow.
     */
    override fun createItemHolder(viewType: Int, view: View) = if (emptyLayoutId != R.layout.item_empty) AddViewHolder(view) else super.createItemHolder(viewType, view)

    /**
     * This overload, with the view first, only forwards to createItemHolder; the overload with the
     * view type first builds IconViewHolder for type 0.
     */
    override fun createViewHolder(view: View, viewType: Int): RecyclerViewHolder<BrandKitIconItem> = createItemHolder(viewType, view)

    /**
     * Section numbering shifts with the logo tile. With a logo, the empty state and both add
     * items, section 0 gives 20 (logo add) and section 1 gives 21 (icon add). Without "logo_add",
     * the icon add tile moves to section 0. Without a logo, section 0 in the empty state gives 22,
     * and any other case gives -3.
     */
    override fun getItemViewType(section: Int) =
        if (brandKitContext.hasLogo && isEmptyIconState() && hasAddItem("icon_add") && section == if (hasAddItem("logo_add")) 1 else 0)
            21
        else if (brandKitContext.hasLogo && isEmptyIconState() && hasAddItem("logo_add") && section == 0)
            20
        else if (isEmptyIconState() && (hasAddItem("logo_add") || hasAddItem("icon_add")) && section == 0)
            22
        else -3

    override fun openAddFlow(type: String, elementType: BrandKitAssetType) {
        // The "ADD_EXTRA" type is checked under the "SVG Icon" name; any other type under the
        // screen title.
        if (ensureBrandKitAccess(target = if (type == "ADD_EXTRA") "SVG Icon" else screenTitle())) {
            val pairs = arrayOf<Pair<String, Any?>>(
                "argMediaPickingFlow" to MediaPickingFlow.LIBRARY_ICON.name,
                "argBrandKitContext" to brandKitContext.ordinal,
                "item" to type
            )
            // Nothing starts while the fragment has no activity, because both let blocks are then
            // skipped.
            activity?.let { AnkoInternals.createIntent(it, PhotoPickerActivity::class.java, *pairs) }?.let { startActivity(it) }
        }
    }

    override fun getItemLayoutId(viewType: Int) = when (viewType) {
        0 -> if (canManage && brandKitContext.isEditor) R.layout.item_brand_kit_logo_edit else R.layout.item_brand_kit_logo
        1 -> if (brandKitContext.isEditor) R.layout.item_brand_kit_image_add_edit else R.layout.item_brand_kit_image_add
        2 -> if (brandKitContext.isEditor) R.layout.item_brand_kit_svg_add_edit else R.layout.item_brand_kit_svg_add
        else -> super.getItemLayoutId(viewType)
    }

    override fun createViewHolder(viewType: Int, view: View) =
        when (viewType) {
            0 -> IconViewHolder(view)
            else -> super.createViewHolder(viewType, view)
        }

    inner class AddViewHolder(view: View) : ItemHolder(view) {
        init {
            view.setOnClickListener {
                openAddFlow()
            }
        }
    }

    inner class IconViewHolder(view: View) : NamedElementViewHolder(view, true) {
        val image = itemView.findViewById<ImageView>(R.id.ivImage)
        /**
         * Padding in pixels is 8dp in the editor and 4dp elsewhere, and it is applied to each
         * Picasso request through modification.
         */
        val imagePadding: Int = ((if (brandKitContext.isEditor) 8 else 4)).dpAsPx.toInt()

        override fun bind(position: Int, item: BrandKitIconItem) {
            super.bind(position, item)

            // Loading runs only once the view is laid out, and the same padding modification is
            // reused for the later reload.
            onLaidOut(position) {
                fun modification(recycler: Recycler<BrandKitIconItem>, creator: RequestCreator) = creator.applyTo(recycler, padding = imagePadding)

                loadImage(item.url, image, tag = this, modification = ::modification) { _, success ->
                    if (success) {
                        image.drawable.let {
                            // The drawable's intrinsic width and height are stored on the item
                            // once a load succeeds.
                            item.size = Size(it.intrinsicWidth, it.intrinsicHeight)
                        }

                        item.pending = false
                    } else if (item.pending && position == dataPosition) {
                        // Retry once the fragment is usable and this holder still shows the same position
                        item.url?.pingForLinkThatIsGeneratingWithCallback(this, keepPinging = { recycler?.fragment?.isUsable == true && position == dataPosition }) { loaded ->
                            item.pending = false

                            // The reload runs only if the link loaded and the holder was not
                            // rebound to another position in the meantime.
                            if (position == dataPosition && loaded)
                                loadImage(item.url, image, tag = this, modification = ::modification)
                        }
                    }
                }
            }
        }
    }
}
