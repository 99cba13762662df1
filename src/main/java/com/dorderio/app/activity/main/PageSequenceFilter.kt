/*
 * Accepts a page by its index alone: true when the index is in activity.pages.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Page

class PageSequenceFilter(private val activity: OrderPrintActivity) : Function2<Int, Page, Boolean> {
    override fun invoke(index: Int, page: Page): Boolean = index in activity.pages
}
