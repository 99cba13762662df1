package com.dorderio.app.fragments.tour

import com.dorderio.app.model.BusinessCategory
import com.dorderio.app.model.Cache
import java.util.concurrent.CopyOnWriteArrayList

/*
 * Business categories as the onboarding screens look them up (only the tour screens use these).
 */

private val extraCategories = CopyOnWriteArrayList<BusinessCategory>()

/**
 * Categories known besides the bundled list (Cache.flatBusinessCategories): a stored industry is
 * matched against these too. The app bundles none; the list is empty until one is added.
 */
val BusinessCategory.Companion.extra: MutableList<BusinessCategory>
    get() = extraCategories

/**
 * A category known only by its key or alias (e.g. read back from saved state) gets its name,
 * alias and subcategories from the loaded list; a category with a name is left as it is.
 */
fun BusinessCategory.ensureLoaded() {
    if (name != null) return
    val known = Cache.allBusinessCategories.firstOrNull { key != null && it.key == key || alias != null && it.alias == alias }
        ?: return
    id = known.id
    key = known.key
    name = known.name
    alias = known.alias
    subcategories = known.subcategories
}
