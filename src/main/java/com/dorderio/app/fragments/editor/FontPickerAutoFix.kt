/*
 * Callback for when an auto-fix upload finishes. For a non-null font it reports success, then
 * either applies a default selection or, when expanding, reloads the items on the default
 * dispatcher and clicks the matching family. The recycler is updated in every case, even for a
 * null font.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.BrandKitFont
import com.dorderio.app.model.FontFamily
import com.dorderio.app.model.GoogleFontFamily
import com.dorderio.app.model.FontSelection
import com.dorderio.app.utilities.toFontStyleName as toVariantName
import com.dorderio.app.utilities.withSpacer
import com.dorderio.core.base.getFragmentColor
import com.dorderio.core.base.getString
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.showFragmentToastRes
import com.dorderio.presentations.R
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class FontPickerAutoFix(
    private val skippedConfirmation: Boolean,
    private val picker: FontPicker,
    private val item: GoogleFontFamily,
    private val expand: Boolean
) : (BrandKitFont?) -> Unit {

    override fun invoke(font: BrandKitFont?) {
        if (font != null) {
            if (skippedConfirmation) {
                // A single-file item shows the family plus the uploaded variant's name; otherwise
                // only the family name is shown.
                picker.toolbarActivity?.showSnackbarText(getString(R.string.successfully_uploaded_s, if (item.files.size == 1) font.family + " " + font.sources.first().variant.toVariantName().withSpacer(" ") else font.family), tint = picker.getFragmentColor(R.color.green))
            } else {
                picker.showFragmentToastRes(com.stripe.android.R.string.done)
            }

            // If the name does not resolve to a known family, the Google item itself is used.
            val family = FontFamily.fromNameOrNull(item.familyName)  ?: item

            if (!expand) {
                // The style is the family's first variant key. With no variants, the default
                // family keeps the picker's chosen style if set, and any other family gets weight
                // 400, non-italic.
                val selection = FontSelection(family, family.variants().keys.firstOrNull() ?: if (family.familyName == picker.defaultFamilyName) picker.chosenStyle ?: family.styleName(400, false) else family.styleName(400, false))
                picker.applySelection(selection, true)
            } else if (family !is GoogleFontFamily) {
                picker.lifecycleScope.launch {
                    picker.scrollToCurrentFont = true

                    val list = withContext(defaultDispatcher) { picker.getItems() }

                    picker.addAllItems(list)

                    delay(10L)

                    // A result of -1 means the family is not in the reloaded list, so nothing is
                    // clicked.
                    val i = list.indexOf(family)

                    if (i > -1)
                        picker.clickFontFamily(i, family)
                }
            }
        }

        picker.updateRecycler()
    }
}
