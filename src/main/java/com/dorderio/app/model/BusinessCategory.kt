package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/**
 * A business category of the onboarding (read with Gson from the bundled business_categories.json),
 * with its subcategories. [alias] is the industry value sent to the server.
 */
class BusinessCategory {

    @SerializedName("id")
    var id: Long = 0L

    @SerializedName("key")
    var key: String? = null

    @SerializedName("name")
    var name: String? = null

    @SerializedName("alias")
    var alias: String? = null

    @SerializedName("subcategories")
    var subcategories: List<BusinessCategory> = emptyList()
        get() = field ?: emptyList()

    val title: String? get() = name

    /** The name of the category in [categories] (searched at every depth) this one is a subcategory of. */
    fun parentName(categories: List<BusinessCategory>): String? {
        for (category in categories) {
            if (category.subcategories.any { it === this || it.key != null && it.key == key })
                return category.name
            parentName(category.subcategories)?.let { return it }
        }
        return null
    }

    /** The names of the categories in [categories] above this one, from the top, e.g. "Food > Restaurants"; empty at the top level. */
    fun getBreadcrumbs(categories: List<BusinessCategory>): String {
        fun path(list: List<BusinessCategory>): List<BusinessCategory>? {
            for (category in list) {
                if (category.subcategories.any { it === this || it.key != null && it.key == key })
                    return listOf(category)
                path(category.subcategories)?.let { return listOf(category) + it }
            }
            return null
        }
        return path(categories).orEmpty().mapNotNull { it.name }.joinToString(" > ")
    }

    companion object {
        /** Alphabetical by name, ignoring case; nameless categories last */
        val comparator: Comparator<BusinessCategory> =
            compareBy<BusinessCategory, String?>(nullsLast(String.CASE_INSENSITIVE_ORDER)) { it.name }
    }
}
