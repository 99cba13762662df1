package com.dorderio.app.model

/**
 * Selects a group's order when forming custom groups.
 */
internal object FormCustomGroupsByOrder : (TemplateSection) -> Int {
    /**
     * Sorts groups by the "order" value read from settings, which is 0 when a group has no
     * settings.
     */
    override fun invoke(it: TemplateSection) = it.order
}
