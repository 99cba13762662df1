/*
 * Callback run once a field edit finishes; it binds the edited field to its view group again
 * through the fields view holder.
 */
package com.dorderio.app.fragments.library

import android.view.ViewGroup

import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitField

internal class FieldEditAction(private val holder: BrandKitElementsWithPlaceholders<BrandKitAsset>.FieldsViewHolder, private val group: ViewGroup, private val field: BrandKitField) : () -> Unit {

    override fun invoke() {
        holder.bindField(group, field)
    }

}
