/*
 * Shapes the Picasso request for a template thumbnail. It applies a restricted template's
 * print-product transform, sizes the request for the list and sets a broken-image error drawable.
 * The size it computes is stored in a shared reference, so callers can read it once the request
 * has been set up.
 */
package com.dorderio.app.fragments.template

import android.graphics.Point
import com.dorderio.app.model.PrintProduct
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.model.Template
import com.dorderio.app.model.TemplateListEntry
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.resizeForRecycler
import com.dorderio.presentations.R
import com.squareup.picasso.RequestCreator
import kotlin.jvm.internal.Ref

class TemplateModification(
    private val item: Template,
    private val resizeDimensions: Ref.ObjectRef<Point?>
) : (Recycler<TemplateListEntry>, RequestCreator) -> Unit {
    override fun invoke(recycler: Recycler<TemplateListEntry>, rc: RequestCreator) {
        (item as? RestrictedTemplate)?.printProduct?.transformRequest(rc, thumb = true)

        // The height offset is the negative of the list's height minus its top padding, e.g. a 600
        // px list with 40 px padding gives -560.
        resizeDimensions.element = rc.resizeForRecycler(
            recycler,
            recycler.recyclerView,
            widthOffset = dpToPx(10).toInt(),
            heightOffset = -(recycler.recyclerView.height - recycler.recyclerView.paddingTop)
        )
        rc.error(R.drawable.ic_broken_image_gray_24dp)
    }
}
