package com.google.android.material.textfield

import android.graphics.drawable.Drawable

/**
 * The background an edit text inside this layout gets in place of [drawable], or null to keep
 * [drawable] as it is. The served Material draws the outline's label cut-out itself and its
 * CutoutDrawable can't be subclassed (private constructors), so RoundedCutoutDrawable, written
 * for an older Material, stays out of the build and the background is kept.
 */
@Suppress("UNUSED_PARAMETER")
fun TextInputLayout.roundCutOut(drawable: Drawable?): Drawable? = null
