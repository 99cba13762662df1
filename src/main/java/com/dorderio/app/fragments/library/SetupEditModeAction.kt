/*
 * Leaves edit mode for a palette row. It hides the keyboard for the name field through the
 * fragment, then calls the holder's shared toggleEditMode with the row's views and false.
 */
package com.dorderio.app.fragments.library

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.widget.EditTextWithOnBack
import com.dorderio.core.base.hideKeyboardFromFragment
import kotlin.jvm.internal.Ref

internal class SetupEditModeAction(
    private val placeholders: BrandKitElementsWithPlaceholders<BrandKitAsset>,
    private val etName: EditTextWithOnBack,
    private val editMode: Ref.BooleanRef,
    private val tvName: TextView,
    private val bMore: ImageView,
    private val thisSetup: ViewGroup
) : () -> Unit {
    override fun invoke() {
        placeholders.hideKeyboardFromFragment(etName)
        // editMode is a Ref.BooleanRef, so toggleEditMode can change the flag in place for every
        // holder of the same reference.
        BrandKitElementsWithPlaceholders.PalettesViewHolder.toggleEditMode(
            editMode,
            etName,
            tvName,
            bMore,
            thisSetup,
            placeholders,
            false
        )
    }
}
