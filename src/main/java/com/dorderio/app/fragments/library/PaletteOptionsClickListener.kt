/*
 * Runs the options button of a palette row as a toggle driven by the shared editMode flag. In edit
 * mode a tap ends editing. Otherwise it opens a popup whose choices either enter edit mode through
 * PalettesViewHolder.toggleEditMode or ask before removing the palette.
 */
package com.dorderio.app.fragments.library

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.widget.EditTextWithOnBack
import com.dorderio.core.util.alertCompat
import com.dorderio.core.view.ActionPopupMenu
import com.dorderio.presentations.R
import kotlin.jvm.internal.Ref

/**
 * The options button of a saved palette row. While the name is edited it is the done button: the
 * field gives up focus (which renames, [PaletteNameFocusChangeListener]) and the row shows the name
 * again. Otherwise it offers renaming and removing (after a confirmation, [RemovePaletteAlert]).
 */
internal class PaletteOptionsClickListener(
    private val row: ViewGroup,
    private val bOptions: ImageView,
    private val tvName: TextView,
    private val context: BrandKitContext,
    private val holder: BrandKitElementsWithPlaceholders.PalettesViewHolder,
    private val placeholders: BrandKitElementsWithPlaceholders<BrandKitAsset>,
    private val palette: BrandKitPalette,
    private val etName: EditTextWithOnBack,
    private val endpoint: String,
    private val editMode: Ref.BooleanRef
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // In edit mode, focus is cleared before SetupEditModeAction runs, and the popup is never
        // opened.
        if (editMode.element) {
            etName.clearFocus()
            SetupEditModeAction(placeholders, etName, editMode, tvName, bOptions, row)()
            return
        }
        // The popup and the alert both need the activity, so a detached fragment ignores the tap.
        val activity = placeholders.activity ?: return
        ActionPopupMenu(activity, bOptions, Gravity.END).apply {
            setTitles(R.id.edit_name to R.string.edit_name, R.id.delete to R.string.remove)
            // The shared brand_kit_color menu is inflated and its copy and edit items are then
            // removed, so the palette shows a reduced set of actions.
            inflate(R.menu.brand_kit_color)
            menu.removeItem(R.id.copy)
            menu.removeItem(R.id.edit)
            setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.edit_name -> {
                        BrandKitElementsWithPlaceholders.PalettesViewHolder.toggleEditMode(
                            editMode, etName, tvName, bOptions, row, placeholders, true
                        )
                        true
                    }
                    R.id.delete -> {
                        // Nothing is removed here; RemovePaletteAlert handles the user's answer to
                        // the confirmation.
                        activity.alertCompat(
                            R.string.are_you_sure_you_would_like_to_remove_this_resource_q,
                            null,
                            RemovePaletteAlert(holder, placeholders, endpoint, palette, context)
                        )?.show()
                        // Returning true marks the item as handled; any other id returns false.
                        true
                    }
                    else -> false
                }
            }
            show()
        }
    }
}
