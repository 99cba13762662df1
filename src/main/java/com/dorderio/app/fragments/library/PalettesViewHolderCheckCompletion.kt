/*
 * Fills the brand-kit palettes row on the main thread, but only once both the palette and colour
 * loads are flagged as done. On success, the first container child gets the default palette's six
 * swatches from getBrandKitList. The saved-palette children are then trimmed or inflated, and each
 * bound palette gets its swatches, name fields and an options button. Those views are wired to
 * listeners that share a per-palette nameEdited flag. On error, every child shows placeholder
 * swatches and the error flag is cleared, and in both cases the holder's placeholder state is
 * switched off at the end.
 */
package com.dorderio.app.fragments.library

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.getBrandKitList
import com.dorderio.app.model.getBrandKitPalettes
import com.dorderio.app.utilities.isLibraryFreeForGuest
import com.dorderio.app.widget.EditTextWithOnBack
import com.dorderio.core.base.getFragmentAccentOrCustomColor
import com.dorderio.core.base.getResourceId
import com.dorderio.core.base.getViewAccentOrCustomColor
import com.dorderio.core.util.inflateInto
import com.dorderio.core.util.setOnImeAction
import com.dorderio.core.util.tintView
import com.dorderio.presentations.R
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BrandKitElementsWithPlaceholders<BrandKitAsset>.checkCompletion(
    error: Ref.BooleanRef,
    palettesLoaded: Ref.BooleanRef,
    colorsLoaded: Ref.BooleanRef,
    vh: BrandKitElementsWithPlaceholders.PalettesViewHolder
) {
    // Switches to the main dispatcher because everything below reads and changes views.
    withContext(Dispatchers.Main) {
        // Binding waits for both flags, so only the call that finds both set does any work; an
        // earlier call leaves the views untouched.
        if (colorsLoaded.element && palettesLoaded.element) {
            if (!error.element) {
                // Child 0 is the default palette row; the trimming below removes from index 1 and
                // so never drops it.
                val cvDefaultPalette = vh.container.getChildAt(0)

                for (i in 1..6) {
                    // Swatch slots are looked up by the names b1 to b6; a slot that is missing or
                    // not a ViewGroup is skipped.
                    val containerCompat = cvDefaultPalette.findViewById<View>(getResourceId("b$i", "id")) as? ViewGroup ?: continue

                    // Slot i shows entry i - 1 of getBrandKitList; getOrNull binds null to slots
                    // past the end of the list or when the list is null.
                    vh.bindColorItem(containerCompat, getBrandKitList(brandKitContext)?.getOrNull(i - 1), null, showPlaceholders = false)
                }

                // Users with canManage see every palette, including empty ones; others only see
                // palettes with at least one colour.
                val paletteList = (if (canManage) {
                    getBrandKitPalettes(brandKitContext)
                } else {
                    getBrandKitPalettes(brandKitContext)?.filter { it.colors.isNotEmpty() }
                })

                // Removes rows from index 1 until no more saved rows remain than palettes; a null
                // list counts as zero, leaving only the default row.
                while (vh.container.childCount - 1 > (paletteList?.size ?: 0))
                    vh.container.removeViewAt(1)

                // Inflates at most one saved row: with 3 palettes and only the default row, 0 <
                // min(1, 3) adds one row, giving 2 children.
                while (vh.container.childCount - 1 < minOf(1, paletteList?.size ?: 0))
                    vh.container.inflateInto(R.layout.item_brand_kit_palette_limited, true)

                // child 0 shows the default palette, saved palettes start at child 1
                for ((index, palette) in paletteList.let {
                    // A list of more than one palette is cut to its last entry, so with 3 palettes
                    // only the third is bound, into child 1; a null list becomes empty through
                    // orEmpty.
                    if (it != null && it.size > 1) it.drop(it.size - 1) else it
                }.orEmpty().withIndex()) {
                    // A row missing at index + 1, or one that is not a ViewGroup, is skipped.
                    val containerCompat = vh.container.getChildAt(index + 1) as? ViewGroup ?: continue

                    for (i in 1..6) {
                        val color = containerCompat.findViewById<View>(getResourceId("b$i", "id")) as? ViewGroup ?: continue

                        vh.bindColorItem(color, palette.colors.getOrNull(i - 1), palette, showPlaceholders = false)
                    }

                    // A fresh flag, false for each bind, is shared with the IME-back and options
                    // listeners created below.
                    val nameEdited = Ref.BooleanRef()

                    // The palette endpoint depends on whether the brand kit is a company one and
                    // is handed to the focus and options listeners.
                    val endpoint = BrandKitAssetType.PALETTE.buildEndpoint(brandKitContext.isCompany)

                    val tvName = containerCompat.findViewById<TextView>(R.id.tvName)
                    val etName = containerCompat.findViewById<EditTextWithOnBack>(R.id.etName)
                    val bOptions = containerCompat.findViewById<ImageView>(R.id.bOptions)

                    // Name editing and the options button need both canManage and
                    // isLibraryFreeForGuest.
                    val showEdits = canManage && isLibraryFreeForGuest()

                    if (showEdits) {
                        etName.setHint(R.string.add_name)
                    } else {
                        etName.setHint(null)
                    }
                    etName.isEnabled = showEdits

                    // The palette's name is shown in both views.
                    etName.setText(palette.name)
                    tvName.text = palette.name

                    // Since nameEdited starts false here, the row opens in display mode: name text
                    // shown, edit box hidden, and the more-options icon in the fragment accent.
                    tvName.visibility = if (nameEdited.element) View.GONE else View.VISIBLE
                    etName.visibility = if (nameEdited.element) View.VISIBLE else View.GONE
                    bOptions.tintView(if (nameEdited.element) containerCompat.getViewAccentOrCustomColor() else bOptions.context.getFragmentAccentOrCustomColor())
                    bOptions.setImageResource(if (nameEdited.element) R.drawable.ic_done_24dp else R.drawable.ic_more_vert_24dp)
                    bOptions.visibility = if (showEdits) View.VISIBLE else View.GONE

                    // The IME action only clears focus, so any work on leaving the field falls to
                    // the focus-change listener, which receives the palette, endpoint and context.
                    etName.setOnImeAction { etName.clearFocus() }
                    etName.setOnEditTextImeBackListener(
                        PaletteNameImeBackListener(nameEdited, etName, tvName, bOptions, containerCompat, this@checkCompletion)
                    )

                    etName.setOnFocusChangeListener(
                        PaletteNameFocusChangeListener(etName, palette, vh, this@checkCompletion, endpoint, brandKitContext)
                    )

                    // The options click listener is attached only when canManage holds; otherwise
                    // the button stays hidden.
                    if (canManage)
                        bOptions.setOnClickListener(
                            PaletteOptionsClickListener(
                                containerCompat, bOptions, tvName, brandKitContext, vh, this@checkCompletion,
                                palette, etName, endpoint, nameEdited
                            )
                        )
                    else
                        bOptions.visibility = View.GONE
                }
            } else {
                // On error every child, the default row included, gets placeholder swatches in
                // slots b1 to b6.
                for (i in 0 until vh.container.childCount) {
                    val containerCompatView = vh.container.getChildAt(i)

                    for (i1 in 1..6) {
                        val containerCompat = containerCompatView.findViewById<View>(getResourceId("b$i1", "id")) as? ViewGroup ?: continue

                        vh.bindColorItem(containerCompat, null, null, showPlaceholders = true)
                    }
                }

                // Resets the shared flag after the placeholders are shown, so the next pass starts
                // without an error.
                error.element = false
            }

            // Runs after either branch, turning off the holder's placeholder state once binding is
            // done.
            vh.setPlaceholderState(false, false)
        }
    }
}
