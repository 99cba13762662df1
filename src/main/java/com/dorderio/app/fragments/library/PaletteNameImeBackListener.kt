/*
 * Reacts to the keyboard back press on a palette's name field, leaving edit mode only when the
 * shared flag says it is on and clearing the field's focus either way.
 */
package com.dorderio.app.fragments.library

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.widget.EditTextWithOnBack
import kotlin.jvm.internal.Ref

/** Back on the keyboard while a palette's name is edited leaves the editing ([SetupEditModeAction]). */
internal class PaletteNameImeBackListener(
    private val editMode: Ref.BooleanRef,
    private val etName: EditTextWithOnBack,
    private val tvName: TextView,
    private val bOptions: ImageView,
    private val row: ViewGroup,
    private val placeholders: BrandKitElementsWithPlaceholders<BrandKitAsset>
) : EditTextWithOnBack.OnImeBackListener {
    override fun onImeBack(ctrl: EditTextWithOnBack?, text: String?) {
        if (editMode.element)
            SetupEditModeAction(placeholders, etName, editMode, tvName, bOptions, row)()
        // Focus is dropped even when the row was not in edit mode, so a back press always ends
        // typing in the field.
        etName.clearFocus()
    }
}
