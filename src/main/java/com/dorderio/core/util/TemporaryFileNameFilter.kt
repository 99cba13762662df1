package com.dorderio.core.util

/**
 * Matches the names of temporary image files, e.g. temp_<uuid>.jpg or temp_<uuid>.png.
 */
internal object TemporaryFileNameFilter : (String) -> Boolean {
    /**
     * The whole name must match, and only lowercase hex is accepted in the uuid part.
     */
    override fun invoke(name: String) = Regex("temp_[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\.(jpg|png)").matches(name)
}
