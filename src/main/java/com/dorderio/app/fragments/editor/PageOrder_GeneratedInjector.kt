package com.dorderio.app.fragments.editor

/** Sets the injected fields of a [PageOrder] (Hilt_PageOrder). */
interface PageOrder_GeneratedInjector {
    fun injectPageOrder(fragment: PageOrder)
}
