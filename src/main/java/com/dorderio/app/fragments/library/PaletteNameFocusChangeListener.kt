package com.dorderio.app.fragments.library

import android.view.View
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.app.widget.EditTextWithOnBack
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.setFocusableState
import androidx.lifecycle.lifecycleScope
import org.json.JSONObject

/**
 * When a palette's name field loses focus with a changed, non-empty name, the palette is renamed on
 * the server ([SetupRenameJob]); the field takes no input until the answer is in.
 */
internal class PaletteNameFocusChangeListener(
    private val etName: EditTextWithOnBack,
    private val palette: BrandKitPalette,
    private val holder: BrandKitElementsWithPlaceholders.PalettesViewHolder,
    private val placeholders: BrandKitElementsWithPlaceholders<BrandKitAsset>,
    private val endpoint: String,
    private val context: BrandKitContext
) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (hasFocus) return
        val name = etName.text?.toString()?.trim().orEmpty()
        if (name.isEmpty() || name == palette.name) return

        etName.setFocusableState(false)
        holder.setLoading(true, false)
        val params = JSONObject().put("name", name).toRequestBody()
        placeholders.lifecycleScope.launchOnMain {
            SetupRenameJob(placeholders, endpoint, palette, params, context, name, holder, etName).run()
        }
    }
}
