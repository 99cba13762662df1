/*
 * Stores each checked state in the shared flag that SvgStickerConfirmClick reads on OK.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Ref

internal class SvgTermsCheckChanged(
    private val acceptedSvgTerms: Ref.BooleanRef
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        acceptedSvgTerms.element = checked
    }
}
