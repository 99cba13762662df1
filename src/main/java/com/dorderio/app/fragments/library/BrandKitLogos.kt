/*
 * Shows brand kit logos in a recycler and caches each folder's parsed list in a map keyed by brand
 * kit context and folder id. Adding a logo opens the photo picker in the logo flow. The uploaded
 * media comes back through onMediaUploaded and is added as a new logo. The add row gains one extra
 * slot for SVG files. Each view holder loads its thumbnail after layout, then either records the
 * image size or, while the logo is still processing, polls until the link is ready and reloads it.
 */
package com.dorderio.app.fragments.library

import android.view.View
import android.widget.ImageView
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.isBrandKitAdmin
import com.dorderio.app.utilities.isRestrictedUser
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.fitInto
import com.dorderio.presentations.R
import com.squareup.picasso.RequestCreator
import com.dorderio.app.model.BrandKitLogo
import com.dorderio.core.base.dpToPx
import com.dorderio.core.util.isUsable
import org.jetbrains.anko.intentFor
import org.json.JSONObject
import com.dorderio.app.utilities.pingForLinkThatIsGeneratingWithCallback
import com.dorderio.app.model.getBrandKitLogoMap

class BrandKitLogos : BrandKitElements<BrandKitLogo>() {
    override val screen = Screen.BRAND_KIT_LOGOS

    override val pickingFlows = listOf(MediaPickingFlow.LIBRARY_LOGO)

    /**
     * Logos are cached per brand kit context and folder, so each context keeps its own lists.
     */
    override fun saveItems(folderId: Long, items: ArrayList<BrandKitLogo>) {
        getBrandKitLogoMap(brandKitContext)[folderId] = items
    }

    override fun getItemsForFolder(folderId: Long): MutableList<BrandKitLogo>? = getBrandKitLogoMap(brandKitContext)[folderId]

    override val assetType = BrandKitAssetType.LOGO

    override fun openAddFlow(type: String, elementType: BrandKitAssetType) {
        // "ADD_EXTRA" is the SVG add option; any other type uses screenTitle(), which the !!
        // requires to be non-null, as the target for the access check.
        val title = if (type == "ADD_EXTRA") "SVG Logo" else screenTitle()!!
        if (ensureBrandKitAccess(target = title)) {
            // The type travels as the "item" extra so the picker knows which add slot started it;
            // nothing is launched when the fragment has no activity.
            activity?.intentFor<PhotoPickerActivity>(
                "argMediaPickingFlow" to MediaPickingFlow.LIBRARY_LOGO.name,
                "argBrandKitContext" to brandKitContext.ordinal,
                "item" to type
            )?.let { startActivity(it) }
        }
    }

    /**
     * Format 2 marks an upload whose extension equals "svg" exactly; every other extension gets 1.
     */
    override fun onMediaUploaded(mediaPickingFlow: MediaPickingFlow, photo: Media) { add(BrandKitLogo()) { format = if (photo.fileExtension == "svg") 2 else 1; url = photo.url } }

    override fun createPlaceholder(type: String) = BrandKitLogo(type)
    override fun parseItem(joItem: JSONObject) = BrandKitLogo(joItem)
    override fun cloneItem(item: BrandKitLogo) = item.clone()

    /** Hands [item] on for editing as a pick of [flow] (the editor receives the element and edits it). */
    private fun editElement(item: BrandKitLogo, flow: MediaPickingFlow) = selectItem(item, flow)

    override fun editItem(item: BrandKitLogo) {
        editElement(item, MediaPickingFlow.LIBRARY_LOGO)
    }

    /**
     * && binds tighter than ||, so there are no header rows when the user cannot manage, or is
     * restricted and not an admin; an admin only lifts the restriction.
     */
    override val headerItemCount get() = if (!canManage || isRestrictedUser() && !isBrandKitAdmin())
        0
    else
        super.headerItemCount

    // Logos have an extra add option for SVG files
    override fun addItemCount() = super.addItemCount().let {
        // The SVG slot is added only when the base already shows add items, so a count of 1
        // becomes 2 and 0 stays 0.
        if (it > 0)
            it + 1
        else
            it
    }

    /**
     * Type 0 is a logo row, 1 the image add slot and 2 the SVG add slot; an editor context selects
     * the edit variants, and -3 and other types use the base layouts.
     */
    override fun getItemLayoutId(viewType: Int) = when (viewType) {
        -3 -> super.getItemLayoutId(viewType)
        0 -> if (canManage && brandKitContext.isEditor) R.layout.item_brand_kit_logo_edit else R.layout.item_brand_kit_logo

        1 -> if (brandKitContext.isEditor) R.layout.item_brand_kit_image_add_edit else R.layout.item_brand_kit_image_add
        2 -> if (brandKitContext.isEditor) R.layout.item_brand_kit_svg_add_edit else R.layout.item_brand_kit_svg_add

        else -> super.getItemLayoutId(viewType)
    }

    override fun createViewHolder(viewType: Int, v: View): RecyclerViewHolder<BrandKitLogo> = when (viewType) {
        -3 -> super.createViewHolder(viewType, v)

        0 -> ViewHolder(v)

        else -> super.createViewHolder(viewType, v)
    }

    inner class ViewHolder(v: View) : NamedElementViewHolder(v, true) {
        val ivImage: ImageView = v.findViewById(R.id.ivImage)

        /**
         * The padding is 8 dp in an editor context and 4 dp otherwise, converted to pixels once
         * per holder.
         */
        val horizontalPadding = dpToPx(if (brandKitContext.isEditor) 8 else 4).toInt()

        override fun bind(position: Int, item: BrandKitLogo) {
            super.bind(position, item)

            // Every load, including the reload after polling, is fitted into this holder with the
            // same horizontal padding.
            val modification: Recycler<BrandKitLogo>.(RequestCreator) -> Unit = { it.fitInto(this, horizontalPadding = horizontalPadding) }

            // Loading waits for layout, so fitInto works with the view's measured size.
            onLaidOut(position, {
                loadImage(
                    item.thumbnailUrl,
                    ivImage,
                    tag = this,
                    modification = modification,
                    callback = { _, loaded ->
                        if (loaded) {
                            item.size = Size(ivImage.drawable.intrinsicWidth, ivImage.drawable.intrinsicHeight)
                            // Clearing the flag stops a later failed load of this item from
                            // starting another poll.
                            item.processing = false
                        } else if (item.processing && position == dataPosition) {
                            // Wait for the image and reload it while this holder still shows the same item
                            pingForLinkThatIsGeneratingWithCallback(
                                item.thumbnailUrl,
                                this,
                                keepPinging = { recycler?.fragment?.isUsable() == true && position == dataPosition },
                                completion = { success -> item.processing = false; if (position == dataPosition && success) loadImage(item.thumbnailUrl, ivImage, tag = this, modification = modification) }
                            )
                        }
                    }
                )
            })
        }
    }
}
