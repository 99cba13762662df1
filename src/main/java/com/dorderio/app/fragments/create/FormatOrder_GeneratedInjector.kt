package com.dorderio.app.fragments.create

/** Sets the injected fields of a [FormatOrder] (Hilt_FormatOrder). */
interface FormatOrder_GeneratedInjector {
    fun injectFormatOrder(fragment: FormatOrder)
}
