/*
 * Lists the printable products with their type strings and flags for page actions and preview
 * overlays. The T-shirt entry overrides fakePageIndex with a value read from launch data.
 * transformRequest uses the overlay flag to decide whether a Picasso request gets a
 * T_shirtTransformation or passes through unchanged.
 */
package com.dorderio.app.model

import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.T_shirtTransformation
import com.squareup.picasso.RequestCreator

enum class PrintProduct(
    val type: String,
    val disablePageActions: Boolean,
    val overlayPreviewsOverBackground: Boolean,
    open val fakePageIndex: Int? = null
) {
    PACK_OF_CARDS("pack_of_cards", disablePageActions = false, overlayPreviewsOverBackground = false),
    /**
     * Reads templates.t_shirt_fake_page_index from launch data and falls back to 3 when the key is
     * absent or not a number. A negative value, or missing launch data or templates, yields null.
     * For example, -1 gives null and 2 gives 2. Every other entry keeps the constructor's null.
     */
    T_SHIRT("t-shirt", disablePageActions = true, overlayPreviewsOverBackground = true) {
        override val fakePageIndex: Int?
            get() {
                val opts = Dorderio.launchData?.optJSONObject("templates")
                val desiredPageIndex = opts?.optInt("t_shirt_fake_page_index", 3)

                return if (desiredPageIndex == null || desiredPageIndex < 0)
                    null
                else
                    desiredPageIndex
            }
    },
    BAG("bag", disablePageActions = true, overlayPreviewsOverBackground = true),
    MUG("mug", disablePageActions = true, overlayPreviewsOverBackground = false),
    GLUED("glued", disablePageActions = false, overlayPreviewsOverBackground = false),
    BIFOLD("bifold", disablePageActions = true, overlayPreviewsOverBackground = false),
    TRIFOLD("trifold", disablePageActions = true, overlayPreviewsOverBackground = false),
    ACCORDION("accordion", disablePageActions = true, overlayPreviewsOverBackground = false),

    LETTERHEAD("letterhead", disablePageActions = false, overlayPreviewsOverBackground = false),
    BROCHURE("brochure", disablePageActions = false, overlayPreviewsOverBackground = false),
    BUSINESS_CARD("business_card", disablePageActions = false, overlayPreviewsOverBackground = false),
    FLYER("flyer", disablePageActions = false, overlayPreviewsOverBackground = false),
    POSTER("poster", disablePageActions = false, overlayPreviewsOverBackground = false),
    WIRE_O("wire-o", disablePageActions = true, overlayPreviewsOverBackground = false),
    STITCHED("stitched", disablePageActions = true, overlayPreviewsOverBackground = false);

    companion object

    /** Products printed onto an object (shirt, bag, mug): their designs are for printing only - GUESS */
    val isPrintOnly: Boolean get() = this == T_SHIRT || this == BAG || this == MUG

    /**
     * Only T_SHIRT and BAG have overlayPreviewsOverBackground set. Only they get the
     * transformation, built from this product, the page index and the thumb flag. Every other
     * product returns the same requestCreator.
     */
    fun transformRequest(requestCreator: RequestCreator, pageIndex: Int = 0, thumb: Boolean = false) = if (overlayPreviewsOverBackground) requestCreator.transform(
        T_shirtTransformation(
            this,
            pageIndex,
            thumb
        )
    ) else requestCreator
}
