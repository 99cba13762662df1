/*
 * Stateless filter that keeps only families not flagged as missing.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.FontFamily

internal object FontPickerPresentFilter : (FontFamily) -> Boolean {
    override fun invoke(item: FontFamily) = !item.isMissing
}
