/*
 * Lists the app sections, each with the format ids it covers and three display flags, and derives
 * readable format names once per entry.
 */
package com.dorderio.app.utilities

import com.dorderio.core.util.snakeToTitle

/**
 * Because formatIds is a vararg first parameter, every flag must be passed by name, and each flag
 * is false when it is left out.
 */
enum class MicroApp(
    vararg val formatIds: String,
    val hasPrintableFormats: Boolean = false,
    val showAllTab: Boolean = false,
    val showcaseAnimation: Boolean = false
) {
    ADVT("ad", "adverts", "web_banners", "advert", hasPrintableFormats = false, showAllTab = true, showcaseAnimation = true),
    BIZC(
        "business_card", "business_cards", "digital_business_card", "digital_business_cards", hasPrintableFormats = true, showcaseAnimation = true
    ),
    CERT("certificate", "certificates", hasPrintableFormats = true),
    COLL("grids", "collage", "photo_collage", hasPrintableFormats = true, showcaseAnimation = true),
    /**
     * Format id lists overlap across entries: greeting_card is in both FLYR and GRTC, and
     * presentation is in both PHBK and PRES, so an id alone does not pick out one entry.
     */
    FLYR("flyer", "poster", "flyers", "posters", "greeting_cards", "greeting_card", "invitations", "invitation", "brochures_1", "event_set", hasPrintableFormats = true, showAllTab = true),
    GRTC("greeting_card", "greeting_cards", "a7", "a8", "certificates", "certificate", hasPrintableFormats = true, showAllTab = true),
    INVT("invitation", "invitations", hasPrintableFormats = true, showAllTab = true),
    LOGO("logo_logo", "logo", hasPrintableFormats = false, showcaseAnimation = true),
    MENU("price_lists", "pricelist", "price_list", "menus", "menu", "digital_price_list", hasPrintableFormats = true, showAllTab = true),
    PHBK("photobook", "photobooks", "presentation", "presentations", hasPrintableFormats = true),
    PRES("presentation", "presentations", hasPrintableFormats = true),
    PSTC("postcard", "postcards", "postcard_4", hasPrintableFormats = true),
    RSME("resume", "resumes", hasPrintableFormats = true),
    SOMP(
        "socialpost",
        "social_posts",
        "social_headers",
        "ad", "adverts", "advert",
        "quote_set_social_media",
        "photo_collage",
        "social_media_set",
        "instagram",
        "facebook",
        "twitter",
        "linkedin",
        hasPrintableFormats = false,
        showAllTab = true,
        showcaseAnimation = true
    ),
    WATT("wattpad-master", hasPrintableFormats = false, showAllTab = true, showcaseAnimation = true);

    private var formatNamesCache: List<String>? = null

    /**
     * On first access each id is mapped through snakeToTitle in order, so BIZC, with four ids,
     * yields four names, and later reads return the cached list.
     */
    val formatNames: List<String> get() = formatNamesCache
        ?: formatIds.map { it.snakeToTitle() }.also {
            // Keeps a list that was already stored instead of replacing it.
            if (formatNamesCache == null)
                formatNamesCache = it
        }

    companion object {
        const val THRESHOLD_FOR_GROUPING_BY_COLLECTION = 8
    }
}
