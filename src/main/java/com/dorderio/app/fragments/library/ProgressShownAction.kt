/*
 * When run, fades in and shows the holder's progress view, but only if progress is still flagged
 * as shown and the fragment is still alive at that moment.
 */
package com.dorderio.app.fragments.library

import android.view.View

import com.dorderio.app.model.BrandKitAsset
import com.dorderio.core.base.fadeIn
import com.dorderio.core.util.isAlive
import com.dorderio.core.util.setVisibilityWithTint

private class ProgressShownAction(private val holder: BrandKitElementsWithPlaceholders<BrandKitAsset>.FieldsViewHolder, private val placeholders: BrandKitElementsWithPlaceholders<BrandKitAsset>) : () -> Unit {

    override fun invoke() {
        if (holder.isProgressShown && placeholders.isAlive()) {
            holder.progressView.apply {
                fadeIn()
                setVisibilityWithTint(View.VISIBLE, this)
            }
        }
    }

}
